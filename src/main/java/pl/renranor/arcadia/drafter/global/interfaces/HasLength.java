/*
 * Contract for objects with a float length that can be read and set.
 */
package pl.renranor.arcadia.drafter.global.interfaces;

public interface HasLength {
    float getLength();
    void setLength(float length);
}
