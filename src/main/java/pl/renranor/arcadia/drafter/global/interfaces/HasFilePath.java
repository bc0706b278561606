/*
 * Contract for objects that expose a file path string to read only.
 */
package pl.renranor.arcadia.drafter.global.interfaces;

public interface HasFilePath {
    String getFilePath();
}
