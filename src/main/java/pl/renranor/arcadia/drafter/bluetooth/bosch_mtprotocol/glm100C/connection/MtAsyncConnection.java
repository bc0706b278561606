package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.connection;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtConnection;

/**
 * A connection that reports its state (2 is the open state) to observers.
 */
public interface MtAsyncConnection extends MtConnection {

    /**
     * Listener of the connection state.
     */
    interface MTAsyncConnectionObserver {
    }

    int getState();

    void addObserver(MTAsyncConnectionObserver mtAsyncConnectionObserver);

    void removeObserver(MTAsyncConnectionObserver mtAsyncConnectionObserver);
}
