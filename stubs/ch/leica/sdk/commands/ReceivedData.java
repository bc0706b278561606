/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk.commands;

import java.util.List;

/** The packets that arrived together from a device. */
public class ReceivedData {
    public List<ReceivedDataPacket> dataPackets;

    public ReceivedData(List<ReceivedDataPacket> dataPackets) {
        this.dataPackets = dataPackets;
    }
}
