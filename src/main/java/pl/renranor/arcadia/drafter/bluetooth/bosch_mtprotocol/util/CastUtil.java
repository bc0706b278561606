package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.util;

/**
 * Static conversions between Java's signed types and the protocol's unsigned values.
 */
public final class CastUtil {

    /**
     * The unsigned value of a byte: (byte) 0xFF gives 255.
     */
    public static int uByteToInt(byte b) {
        return b & 0xFF;
    }

    private CastUtil() {
    }
}
