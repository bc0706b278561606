package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.sync;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessage;

/**
 * The sync request; sync control 1 wakes the device up.
 */
public class SyncOutputMessage implements MtMessage {
    private int syncControl;

    public int getSyncControl() {
        return syncControl;
    }

    public void setSyncControl(int syncControl) {
        this.syncControl = syncControl;
    }
}
