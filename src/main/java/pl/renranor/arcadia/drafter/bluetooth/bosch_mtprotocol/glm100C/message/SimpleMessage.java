package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessage;

/**
 * A request that is only a command id, sent with an empty payload.
 */
public class SimpleMessage implements MtMessage {
    private final byte command;

    public SimpleMessage(byte command) {
        this.command = command;
    }

    public byte getCommand() {
        return command;
    }
}
