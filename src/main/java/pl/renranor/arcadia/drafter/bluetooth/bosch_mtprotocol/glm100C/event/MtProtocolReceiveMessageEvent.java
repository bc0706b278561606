package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtProtocol;

/**
 * A message arrived from the device.
 */
public class MtProtocolReceiveMessageEvent implements MtProtocol.MTProtocolEvent {
    private final MtMessage message;

    public MtProtocolReceiveMessageEvent(MtMessage message) {
        this.message = message;
    }

    public MtMessage getMessage() {
        return message;
    }
}
