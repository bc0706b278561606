package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol;

/**
 * Interface for the Frame.
 */
public interface MtFrame {
    /**
     * Returns the frame's bytes: header followed by payload.
     */
    public byte[] getRawData();
}
