package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.frame;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtFrame;

/**
 * One MT frame. Its bytes, both ways:
 * <pre>
 *   0xC0 | length N | command | payload (N bytes) | checksum
 * </pre>
 * The checksum is the low byte of the sum of the length, command and payload bytes. Multi-byte
 * payload values are little-endian. The pop methods read the payload from a cursor that reset()
 * puts back to its start.
 */
public class MtBaseFrame implements MtFrame {
    public static final byte START_BYTE = (byte) 0xC0;
    public static final int HEADER_LENGTH = 3;

    private final byte command;
    private final byte[] payload;
    private int index = 0;

    public MtBaseFrame(byte command, byte[] payload) {
        this.command = command;
        this.payload = payload;
    }

    public byte getCommand() {
        return command;
    }

    @Override
    public byte[] getRawData() {
        byte[] raw = new byte[HEADER_LENGTH + payload.length + 1];
        raw[0] = START_BYTE;
        raw[1] = (byte) payload.length;
        raw[2] = command;
        System.arraycopy(payload, 0, raw, HEADER_LENGTH, payload.length);
        raw[raw.length - 1] = checksum(raw, 1, raw.length - 1);
        return raw;
    }

    /**
     * The low byte of the sum of data[from] to data[to - 1].
     */
    public static byte checksum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    public void reset() {
        index = 0;
    }

    public byte popUint8FromPayloadData() {
        return payload[index++];
    }

    public int popUint16FromPayloadData() {
        return (popUint8FromPayloadData() & 0xFF) | (popUint8FromPayloadData() & 0xFF) << 8;
    }

    public long popUint32FromPayloadData() {
        return (popUint16FromPayloadData() & 0xFFFFL) | (popUint16FromPayloadData() & 0xFFFFL) << 16;
    }
}
