package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol;

/**
 * Interface for the Frame factory
 */
public interface MtFrameFactory {
    /**
     * Converts an outgoing message into a frame. MtMessageFactory does the reverse.
     */
    public MtFrame createFrame(MtMessage mtMessage);
}
