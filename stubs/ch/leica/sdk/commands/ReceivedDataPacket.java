/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk.commands;

/** One value from a device; dataId 1000 is a distance in metres. */
public class ReceivedDataPacket {
    public static final int DISTANCE_ID = 1000;

    public int dataId;
    private final float floatValue;

    public ReceivedDataPacket(int dataId, float floatValue) {
        this.dataId = dataId;
        this.floatValue = floatValue;
    }

    public float getFloatValue() {
        return floatValue;
    }
}
