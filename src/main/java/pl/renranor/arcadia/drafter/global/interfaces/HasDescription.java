/*
 * Contract for objects whose text description can be read and replaced.
 */
package pl.renranor.arcadia.drafter.global.interfaces;

public interface HasDescription {
    String getDescription();
    void setDescription(String description);
}
