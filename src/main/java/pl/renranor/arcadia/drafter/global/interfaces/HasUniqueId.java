package pl.renranor.arcadia.drafter.global.interfaces;

import java.util.UUID;

// Defines access to element unique ID field
public interface HasUniqueId {
    /**
     * Redeclared for emphasis; Object already supplies equals, so implementers need not override
     * it.
     */
    @Override
    boolean equals(Object o);
    UUID getUniqueId();
}
