/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk.Devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.Listeners.ErrorListener;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedDataPacket;

/**
 * A DISTO found by DeviceManager. connect() opens a serial (SPP) link to its Bluetooth device on a
 * thread of its own; each text line that arrives there is a distance in metres, such as "2.345",
 * and is handed on as a ReceivedData packet with dataId 1000.
 */
public class Device {
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public enum ConnectionState {
        connected, disconnected
    }

    public interface ConnectionListener {
        void onConnectionStateChanged(Device device, ConnectionState connectionState);
    }

    private final BluetoothDevice bluetoothDevice;
    private volatile ConnectionState connectionState = ConnectionState.disconnected;
    private volatile BluetoothSocket socket;
    private ConnectionListener connectionListener;
    private ErrorListener errorListener;
    private ReceivedDataListener receivedDataListener;

    Device(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getDeviceName() {
        return bluetoothDevice.getName();
    }

    public String getDeviceID() {
        return bluetoothDevice.getAddress();
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public Types.ConnectionType getConnectionType() {
        return bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC
                ? Types.ConnectionType.classic : Types.ConnectionType.ble;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setReceiveDataListener(ReceivedDataListener receivedDataListener) {
        this.receivedDataListener = receivedDataListener;
    }

    public void connect() {
        new Thread(this::connectAndRead, "DistoLink").start();
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                reportError(e.getMessage());
            }
        }
        changeState(ConnectionState.disconnected);
    }

    /** The stand-in's device registers no receivers of its own. */
    public void unregisterReceivers() {
    }

    private void connectAndRead() {
        BufferedReader reader;
        try {
            BluetoothSocket s = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
            s.connect();
            socket = s;
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        } catch (IOException | SecurityException e) {
            reportError(e.getMessage());
            changeState(ConnectionState.disconnected);
            return;
        }

        changeState(ConnectionState.connected);

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                onLine(line.trim());
            }
        } catch (IOException e) {
            reportError(e.getMessage());
        }

        if (socket != null)
            disconnect();
    }

    private void onLine(String line) {
        if (line.isEmpty())
            return;

        float metres;
        try {
            metres = Float.parseFloat(line);
        } catch (NumberFormatException e) {
            reportError("Not a distance: " + line);
            return;
        }

        ReceivedDataListener l = receivedDataListener;
        if (l != null)
            l.onAsyncDataReceived(new ReceivedData(Collections.singletonList(
                    new ReceivedDataPacket(ReceivedDataPacket.DISTANCE_ID, metres))));
    }

    private void changeState(ConnectionState newState) {
        boolean changed = connectionState != newState;
        connectionState = newState;
        ConnectionListener l = connectionListener;
        if (changed && l != null)
            l.onConnectionStateChanged(this, newState);
    }

    private void reportError(String message) {
        ErrorListener l = errorListener;
        if (l != null)
            l.onError(new ErrorObject(0, String.valueOf(message)));
    }
}
