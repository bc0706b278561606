package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol;

/**
 * Interface for the Message factory
 */
public interface MtMessageFactory {
    /**
     * Implementations may reject frames they cannot parse. DevInfoMessageFactory throws
     * IllegalArgumentException.
     */
    public MtMessage createMessage(MtFrame mtFrame);
}
