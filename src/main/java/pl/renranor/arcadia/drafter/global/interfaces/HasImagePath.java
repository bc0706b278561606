/*
 * Contract for objects holding an image path that can be read and replaced.
 */
package pl.renranor.arcadia.drafter.global.interfaces;

public interface HasImagePath {
    String getImgPath();
    void setImgPath(String imgPath);
}
