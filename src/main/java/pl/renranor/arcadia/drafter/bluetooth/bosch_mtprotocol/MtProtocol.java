package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol;

/**
 * Call initialize with a connection before sending messages. Events reach registered observers.
 * BluetoothState drops its instance after destroy().
 */
public interface MtProtocol {
    /**
     * Protocol Event which will be sent to client.
     */
    interface MTProtocolEvent {
    }

    /**
     * Listener.
     */
    interface MTProtocolEventObserver {
        public void onEvent(MTProtocolEvent mtProtocolEvent);
    }

    /**
     * Method for the adding new observer
     */
    void addObserver(MTProtocolEventObserver mtProtocolEventObserver);

    /**
     * Method for the removing observer
     */
    void removeObserver(MTProtocolEventObserver mtProtocolEventObserver);

    /**
     * Library initializer
     *
     * @param mtConnection Connection to work with device.
     */
    void initialize(MtConnection mtConnection);

    /**
     * Allows to send message to device.
     *
     * @param mtMessage Message which should be sent to device
     */
    void sendMessage(MtMessage mtMessage);

    /**
     * Library destroyer
     */
    void destroy();
}
