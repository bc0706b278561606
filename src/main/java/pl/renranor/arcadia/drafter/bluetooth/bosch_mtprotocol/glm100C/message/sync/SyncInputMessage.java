package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.sync;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessage;

/**
 * The sync reply: the measuring mode, the laser state, the units setting and the result in
 * metres.
 */
public class SyncInputMessage implements MtMessage {
    private final int mode;
    private final int laserOn;
    private final int configUnits;
    private final float result;

    public SyncInputMessage(int mode, int laserOn, int configUnits, float result) {
        this.mode = mode;
        this.laserOn = laserOn;
        this.configUnits = configUnits;
        this.result = result;
    }

    public int getMode() {
        return mode;
    }

    public int getLaserOn() {
        return laserOn;
    }

    public int getConfigUnits() {
        return configUnits;
    }

    public float getResult() {
        return result;
    }
}
