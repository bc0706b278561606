/*
 * Contract for objects with a name that can be read and changed.
 */
package pl.renranor.arcadia.drafter.global.interfaces;

public interface Nameable {
    String getName();
    void setName(String name);
}
