package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtProtocol;

/**
 * A sent request got no reply within the protocol's timeout.
 */
public class MtProtocolRequestTimeoutEvent implements MtProtocol.MTProtocolEvent {
}
