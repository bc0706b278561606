/*
 * Adapts a BluetoothSocket to the MtAsyncConnection interface used by the Bosch protocol code.
 * Reads and writes go straight to the socket's streams, while open, close and the observer calls
 * do nothing and the state is fixed as open.
 */
package pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.connection.MtAsyncConnection;

import timber.log.Timber;

/**
 * Bluetooth connection backed by a socket; always reports the open state.
 */

public class BluetoothConnection implements MtAsyncConnection {
    private BluetoothSocket bluetoothSocket;

    public BluetoothConnection(BluetoothSocket bluetoothSocket) {
        this.bluetoothSocket = bluetoothSocket;
    }

    @Override
    public void openConnection() { }

    @Override
    public void closeConnection() { }

    @Override
    public int read(byte[] content) throws IOException {
        if(bluetoothSocket != null) {
            Timber.i("Bluetooth connection read");
            // Streams are fetched from the socket on each call. The result is the number of bytes
            // read, or -1 at end of stream.
            return bluetoothSocket.getInputStream().read(content);
        } else {
            Timber.e("Cannot read from null socket");
        }
        // A null socket reads as zero bytes instead of throwing.
        return 0;
    }

    @Override
    public void write(byte[] content) throws IOException {
        if(bluetoothSocket != null) {
            Timber.i("Bluetooth connection write");
            // With a null socket, the content is dropped after the log line.
            bluetoothSocket.getOutputStream().write(content);
        } else {
            Timber.e("Cannot write to null socket");
        }
    }

    @Override
    public boolean isOpen() {
        // Always true, since getState never changes.
        return getState() == 2;
    }

    //2 is the open state
    @Override
    public int getState() {
        return 2;
    }

    @Override
    public void addObserver(MTAsyncConnectionObserver mtAsyncConnectionObserver) {}

    @Override
    public void removeObserver(MTAsyncConnectionObserver mtAsyncConnectionObserver) {}
}
