/*
 * Holds the mutable Bluetooth state shared within the package: the adapter, the connection phase,
 * the known and active rangefinders of several makes, the socket with its streams and buffers, and
 * the Bosch protocol instance. Fields are package-private, so other classes in the package read
 * and write them directly. clear() puts them all back to a disconnected state and releases the
 * socket and the protocol.
 */
package pl.renranor.arcadia.drafter.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.MtProtocolImpl;
import pl.renranor.arcadia.drafter.global.Constants;

import timber.log.Timber;

/**
 * Represents the state of bluetooth connection with devices
 */

public class BluetoothState {
    boolean isBluetoothLoaded = false;
    BluetoothAdapter btAdapter;
    /**
     * Starts as Disconnected, and clear() puts it back there.
     */
    BluetoothStateType curState = BluetoothStateType.Disconnected;
    public enum BluetoothStateType {
        Disconnected, Searching, Connecting, Connected;

        @Override
        public String toString() {
            // values()[ordinal()] gives back this same constant, so the switch maps each phase to
            // its lowercase label.
            switch (BluetoothStateType.values()[this.ordinal()]) {
                case Disconnected:
                    return "disconnected";
                case Searching:
                    return "searching";
                case Connecting:
                    return "connecting";
                case Connected:
                    return "connected";

                default:
                    return "";
            }
        }

    }
    /**
     * Sets keep each device once, and clear() empties both.
     */
    final Set<BluetoothDevice> pairedRangefinders = new HashSet<>();
    final Set<Device> availableNewLeicas = new HashSet<>();

    BluetoothDevice activeRangefinder;
    Device activeNewLeica;
    DeviceManager newLeicaDeviceManager;

    public enum RangefinderType {
        BoschGLM100, LeicaA6, LeicaD3a, LeicaOld,  LeicaNew, None;

        @Override
        public String toString() {
            switch (RangefinderType.values()[this.ordinal()]) {
                case BoschGLM100:
                    return "Bosch GLM 100";
                case LeicaD3a:
                    return "Leica D3a";
                case LeicaA6:
                    return "Leica A6";
                case LeicaOld:
                    return "Leica Old";
                case LeicaNew:
                    return "Leica New";
                case None:
                    return "none";
            }
            // Reached only if a constant has no case above.
            return "";
        }
    }
    RangefinderType activeRangefinderType = RangefinderType.None;

    BluetoothSocket btSocket;
    InputStream socketInStream;
    OutputStream socketOutStream;

    /**
     * Fixed-size byte buffer whose contents clear() leaves alone, unlike msgBuffer.
     */
    final byte[] socketBuffer = new byte[Constants.bluetoothBufSize];
    final StringBuilder msgBuffer = new StringBuilder();

    MtProtocolImpl boschProtocol;
    boolean boschInitSyncReceived = false;

    /**
     * Clears bluetooth connection and state
     */
    public void clear() {
        isBluetoothLoaded = false;
        curState = BluetoothStateType.Disconnected;
        pairedRangefinders.clear();
        availableNewLeicas.clear();
        activeRangefinder = null;
        activeNewLeica = null;
        activeRangefinderType = RangefinderType.None;

        // Buffers are flushed before clearSocketAndStreams closes the output stream and sets it to
        // null. In the other order the flush would find null and only log a warning.
        clearBuffers();
        clearSocketAndStreams();

        // The protocol is destroyed before the reference is dropped so that it can release what it
        // holds. btAdapter and newLeicaDeviceManager are not touched here.
        if (boschProtocol != null) {
            boschProtocol.destroy();
            boschProtocol = null;
        }
        boschInitSyncReceived = false;
    }

    /**
     * Clears buffers
     */
    public void clearBuffers() {
        // setLength(0) empties the text but keeps its allocated capacity.
        msgBuffer.setLength(0);
        try {
            if (socketOutStream != null)
                socketOutStream.flush(); //try to clear socket buffer
            else
                Timber.w("Socket output stream is null, not flushing");
        }
        catch (IOException e) {
            Timber.e(e, "Failed to flush the output stream for the Bluetooth socket");
        }
    }

    /**
     * Clears bluetooth sockets and input/output streams
     */
    void clearSocketAndStreams() {
        // Each close sits in its own try, so a failure on one still lets the later ones run. Each
        // field is set to null even after a failed close.
        if (socketInStream != null) {
            try {
                socketInStream.close();
            }
            catch (IOException e) {
                Timber.e(e, "Input stream closing failed");
            }
            socketInStream = null;
        }

        if (socketOutStream != null) {
            try {
                socketOutStream.close();
            }
            catch (IOException e) {
                Timber.e(e, "Output stream closing failed");
            }
            socketOutStream = null;
        }

        if (btSocket != null) {
            try {
                btSocket.close();
            }
            catch (IOException e) {
                Timber.e(e, "Socket closing failed");
            }
            btSocket = null;
        }

        // Logged whether or not anything was open.
        Timber.w("Bluetooth sockets and streams cleared");
    }
}
