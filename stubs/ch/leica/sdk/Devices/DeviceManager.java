/*
 * Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no package registry serves. It holds only
 * the members that the app calls, written from those calls; see README.md.
 */
package ch.leica.sdk.Devices;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.ErrorHandling.PermissionException;
import ch.leica.sdk.Listeners.ErrorListener;

/**
 * Finds DISTO devices through Android's Bluetooth discovery: each device whose name holds "DISTO"
 * that the adapter reports while a search runs goes to the found-device listener, as the same
 * Device object every time.
 */
public class DeviceManager {
    private static final String NAME_PATTERN = "DISTO";
    private static DeviceManager instance;

    public interface FoundAvailableDeviceListener {
        void onAvailableDeviceFound(Device device);
    }

    private final Map<String, Device> devices = new HashMap<>();
    private FoundAvailableDeviceListener foundAvailableDeviceListener;
    private ErrorListener errorListener;
    private Context receiverContext;
    private volatile boolean finding = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (!finding || found == null)
                return;

            String name;
            try {
                name = found.getName();
            } catch (SecurityException e) {
                return;
            }
            if (name == null || !name.contains(NAME_PATTERN))
                return;

            Device device;
            synchronized (devices) {
                device = devices.get(found.getAddress());
                if (device == null) {
                    device = new Device(found);
                    devices.put(found.getAddress(), device);
                }
            }

            FoundAvailableDeviceListener l = foundAvailableDeviceListener;
            if (l != null)
                l.onAvailableDeviceFound(device);
        }
    };

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null)
            instance = new DeviceManager();
        return instance;
    }

    public void setFoundAvailableDeviceListener(FoundAvailableDeviceListener listener) {
        this.foundAvailableDeviceListener = listener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void registerReceivers(Context context) {
        unregisterReceivers();
        receiverContext = context;
        context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    public void unregisterReceivers() {
        if (receiverContext != null) {
            receiverContext.unregisterReceiver(receiver);
            receiverContext = null;
        }
    }

    /**
     * permissions[1] asks for a search over Bluetooth, which needs the app's scan permission on
     * Android 12 and later.
     */
    public void findAvailableDevices(boolean[] permissions, Context context) throws PermissionException {
        if (permissions.length < 2 || !permissions[1])
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(
                Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
            throw new PermissionException("BLUETOOTH_SCAN not granted");

        finding = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !(adapter.isDiscovering() || adapter.startDiscovery())) {
            ErrorListener l = errorListener;
            if (l != null)
                l.onError(new ErrorObject(1, "Bluetooth discovery did not start"));
        }
    }

    public void stopFindingDevices() {
        finding = false;
    }
}
