package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.general.message.dev_info;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessage;

/**
 * The device information reply, filled by DevInfoMessageFactory.
 */
public class DevInfoMessage implements MtMessage {
    private String dateCode;
    private long serialNumber;
    private int swRevision;
    private int swVersionMain;
    private int swVersionSub;
    private int swVersionBug;
    private int hwPCBVersion;
    private int hwPCBVariant;
    private int hwPCBBug;

    public void setDateCode(String dateCode) { this.dateCode = dateCode; }

    public void setSerialNumber(long serialNumber) { this.serialNumber = serialNumber; }

    public void setSwRevision(int swRevision) { this.swRevision = swRevision; }

    public void setSwVersionMain(int swVersionMain) { this.swVersionMain = swVersionMain; }

    public void setSwVersionSub(int swVersionSub) { this.swVersionSub = swVersionSub; }

    public void setSwVersionBug(int swVersionBug) { this.swVersionBug = swVersionBug; }

    public void setHwPCBVersion(int hwPCBVersion) { this.hwPCBVersion = hwPCBVersion; }

    public void setHwPCBVariant(int hwPCBVariant) { this.hwPCBVariant = hwPCBVariant; }

    public void setHwPCBBug(int hwPCBBug) { this.hwPCBBug = hwPCBBug; }

    @Override
    public String toString() {
        return String.format("DevInfoMessage: date code %s, serial %d, sw %d.%d.%d rev %d, pcb %d.%d.%d",
                dateCode, serialNumber, swVersionMain, swVersionSub, swVersionBug, swRevision,
                hwPCBVersion, hwPCBVariant, hwPCBBug);
    }
}
