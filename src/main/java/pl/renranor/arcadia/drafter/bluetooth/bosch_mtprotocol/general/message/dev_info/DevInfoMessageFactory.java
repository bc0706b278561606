package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.general.message.dev_info;

import java.io.UnsupportedEncodingException;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtFrame;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessageFactory;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.frame.MtBaseFrame;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util.CastUtil;

/**
 * Factory for the device information message
 */

public class DevInfoMessageFactory implements MtMessageFactory {

    /**
     * creates a message based on a frame. Currently only a DevInfoMessage is returned.
     *
     * @param frame the frame consisting of the header bytes and payload.
     * @return returns a not null reference of a message.
     * @throws IllegalArgumentException if something else than a MtBaseFrame is delivered.
     */
    @Override
    public MtMessage createMessage(MtFrame frame) {
        // The pop methods exist only on MtBaseFrame, so other frame types are rejected instead of
        // being parsed.
        if (!(frame instanceof MtBaseFrame))
            throw new IllegalArgumentException("Can't create DevInfoMessage from " + frame);

        MtBaseFrame baseFrame = (MtBaseFrame) frame;

        //reset index to beginning
        baseFrame.reset();

        // The payload is consumed strictly in order: date code at 0–3, serial 4–7, revision 8–9,
        // version 10–12, PCB 13–15, then 16–19, 20 bytes in total. Moving any pop shifts every
        // later field.
        DevInfoMessage devInfoMessage = new DevInfoMessage();
        byte dateCodeBytes[] = new byte[4];

        //get first 4 bytes of payload as date code (ASCII)
        for (int i = 0; i < 4; i++) {
            dateCodeBytes[i] = baseFrame.popUint8FromPayloadData();
        }
        try {
            // ISO-8859-1 maps each byte to one char, so 4 bytes give 4 chars. Java platforms must
            // support this charset, so the catch is not reached.
            devInfoMessage.setDateCode(new String(dateCodeBytes, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //get next 4 bytes as serial number
        devInfoMessage.setSerialNumber(baseFrame.popUint32FromPayloadData());

        //get next 2 bytes as sw revision
        devInfoMessage.setSwRevision(baseFrame.popUint16FromPayloadData());

        //get next 3 bytes as revision string
        devInfoMessage.setSwVersionMain(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));
        devInfoMessage.setSwVersionSub(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));
        devInfoMessage.setSwVersionBug(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));

        //get next 3 bytes as hardware PCB code
        devInfoMessage.setHwPCBVersion(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));
        devInfoMessage.setHwPCBVariant(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));
        devInfoMessage.setHwPCBBug(CastUtil.uByteToInt(baseFrame.popUint8FromPayloadData()));

        //read the last 4 bytes; the date code stays the one from the first 4
        for (int i = 0; i < 4; i++) {
            baseFrame.popUint8FromPayloadData();
        }

        return devInfoMessage;
    }
}
