/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk;

import android.content.Context;

/**
 * SDK set-up. The stand-in reads no commands file: it only keeps its name.
 */
public final class LeicaSdk {

    public static class InitObject {
        final String commandsFileName;

        public InitObject(String commandsFileName) {
            this.commandsFileName = commandsFileName;
        }
    }

    public static boolean init(Context context, InitObject initObject) {
        return initObject != null;
    }

    private LeicaSdk() {
    }
}
