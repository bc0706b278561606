package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.general.message.dev_info;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.SimpleMessage;

/**
 * Class to send -> get Device Information
 */

public class GetDeviceInfo extends SimpleMessage {

    /**
     * Only the command id 6 is passed to SimpleMessage. No other fields are set here.
     */
    public GetDeviceInfo() {
        //command id of the device information request
        super((byte) 6);
    }
}
