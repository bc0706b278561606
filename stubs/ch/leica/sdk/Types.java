/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk;

public final class Types {

    /** How a device is reached: Bluetooth low energy or classic Bluetooth. */
    public enum ConnectionType {
        ble, classic
    }

    private Types() {
    }
}
