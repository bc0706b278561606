package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtProtocol;

/**
 * The connection failed or closed; the protocol reads no more.
 */
public class MtProtocolFatalErrorEvent implements MtProtocol.MTProtocolEvent {
    private final String reason;

    public MtProtocolFatalErrorEvent(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "MtProtocolFatalErrorEvent: " + reason;
    }
}
