package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol;

/**
 * Common Interface for the protocol Message
 */

public interface MtMessage {
}
