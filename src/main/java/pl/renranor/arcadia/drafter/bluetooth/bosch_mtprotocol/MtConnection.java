package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol;

import java.io.IOException;

/**
 * Simple interface for connection.
 */
public interface MtConnection {
    /**
     * Only read and write declare IOException. Implementations must handle failures while opening
     * or closing internally.
     */
    public void openConnection();
    public void closeConnection();
    public int read(byte[] content) throws IOException;
    public void write(byte[] content) throws IOException;

    /**
     * @return whether the connection is open
     */
    public boolean isOpen();
}
