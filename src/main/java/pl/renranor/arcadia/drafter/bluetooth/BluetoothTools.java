/*
 * Connects the app to a laser rangefinder over Bluetooth and turns its readings into listener
 * callbacks. Two paths run side by side: the Leica SDK's DeviceManager finds and connects BLE
 * devices and hands over data packets, while classic discovery picks a paired rangefinder, fetches
 * its UUIDs by SDP, opens an RFCOMM socket on a background thread and then either drives an
 * MtProtocol session or reads the raw text stream. All connection data lives in one BluetoothState
 * object, whose curState moves between Disconnected, Searching, Connecting and Connected and is
 * reported through onBluetoothChanged when it changes. The call order is init, then
 * tryLoadBluetooth, after which the broadcast and SDK callbacks drive the connection until clear
 * or disconnectBluetooth tears it down.
 */
package pl.renranor.arcadia.drafter.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.ErrorHandling.PermissionException;
import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Listeners.ErrorListener;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedDataPacket;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.bluetooth.actions.BluetoothAction;
import pl.renranor.arcadia.drafter.bluetooth.actions.DirectionAction;
import pl.renranor.arcadia.drafter.bluetooth.actions.MeasurementAction;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.BluetoothConnection;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.MtProtocol;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.MtProtocolImpl;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.sync.SyncInputMessage;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.message.sync.SyncOutputMessage;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.utility.StringUtil;

import timber.log.Timber;

/**
 * The five interfaces let this one object be handed to the SDK and to the MtProtocol as their
 * listener, so their callbacks all work on the shared state field.
 */
public class BluetoothTools
        implements DeviceManager.FoundAvailableDeviceListener,
        Device.ConnectionListener, ErrorListener, ReceivedDataListener, MtProtocol.MTProtocolEventObserver {
    /**
     * Receives every state change and reading; onBluetoothChanged is also called from the
     * background connect thread, not only from the main thread.
     */
    private final OnBluetoothInteractionListener listener;
    /**
     * Holds all connection data; replaced outright by setFullState and handed out live, not
     * copied, by getFullState.
     */
    private BluetoothState state = new BluetoothState();
    /**
     * One receiver instance is registered for six filters, so the single unregisterReceiver call
     * in tryUnregisterReceivers removes them all.
     */
    private BroadcastReceiver receiver;
    /**
     * Guards tryRegisterReceivers and tryUnregisterReceivers against doing their work twice.
     */
    private boolean receiversRegistered = false;
    /**
     * Set once the no-paired-rangefinders dialog has been requested; nothing in this class resets
     * it, so later tryLoadBluetooth calls skip that gate and go on to discovery even with no
     * paired rangefinder.
     */
    private boolean pairedRangefindersDialogRequested = false;
    private Context appContext;
    /**
     * A single Timer thread is kept for the object's life; each SDK connect attempt gets a fresh
     * TimerTask because a cancelled TimerTask cannot be scheduled again.
     */
    private Timer connectionTimeoutTimer = new Timer();
    /**
     * The pending timeout for the current SDK connect attempt, cancelled once the device reports
     * connected.
     */
    private TimerTask connectionTimeoutTask;
    /**
     * The background task reading the socket for the LeicaA6, LeicaD3a and LeicaOld types; a new
     * one is made only when this one is absent or finished.
     */
    private OldLeicaStreamReaderTask oldLeicaStreamReaderTask;
    /**
     * The last lone measurement from the stream, kept so that a later lone direction message can
     * be combined with it in performOldLeicaActions; only clearCachedMeasurementAction resets it.
     */
    private MeasurementAction cachedMeasurementAction;

    public interface OnBluetoothInteractionListener
    {
        /**
         * rangefinderFound is true when an unpaired device whose name matches a rangefinder
         * pattern turned up during discovery, and false when tryLoadBluetooth finds no paired
         * rangefinder.
         */
        void onShowPairingDialogRequested(boolean rangefinderFound);
        void onBluetoothChanged();
        void onBluetoothNotEnabled();
        void onBluetoothPermissionNotGranted();
        void onStartDiscoveryFailed();
        void onBluetoothStreamError();
        boolean onDirectionAngleReceived(float angle);
        boolean onMeasurementReceived(float lengthMM);
    }

    /**
     * Only stores its arguments; init must run before tryLoadBluetooth, because init is where
     * btAdapter is assigned and without it the load reports Bluetooth as unsupported.
     */
    public BluetoothTools(Context context, OnBluetoothInteractionListener listener)
    {
        appContext = context;
        this.listener = listener;
    }

    public void init()
    {
        Timber.i("Init called");

        // getDefaultAdapter returns null on hardware without Bluetooth, which isBluetoothSupported
        // later reports.
        state.btAdapter = BluetoothAdapter.getDefaultAdapter();
        // The SDK is set up before tryRegisterReceivers so the device manager already exists when
        // the receivers hook this object into it; in the other order the SDK path would get no
        // listeners.
        initLeicaSdk();
        tryRegisterReceivers();
    }

    private void initLeicaSdk()
    {
        // The SDK reads its command definitions from a JSON file whose name comes from a string
        // resource.
        String commandsPath = appContext.getString(R.string.new_leica_commands_json_file_name);
        LeicaSdk.InitObject initObject = new LeicaSdk.InitObject(commandsPath);

        // A failing init is only logged; the device manager is still requested below.
        try {
            LeicaSdk.init(appContext, initObject);
        } catch (Exception ex) {
            Timber.e(ex, "Bad commands json file");
        }

        state.newLeicaDeviceManager = DeviceManager.getInstance(appContext);

        // A null manager leaves the SDK path off, since each caller checks newLeicaDeviceManager
        // for null before using it.
        if(state.newLeicaDeviceManager == null)
        {
            Timber.e("Failed to obtain Leica device manager");
            return;
        }

        Timber.i("Leica SDK initialized");
    }

    public void tryRegisterReceivers()
    {
        // Without this guard a second call would register the same receiver for the filters again
        // and hook the SDK listeners twice.
        if(receiversRegistered)
        {
            Timber.w("Receiver already registered, ignoring request");
            return;
        }

        //Receive a broadcast from the bt driver
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if(listener == null)
                {
                    Timber.e("Event received but there is no listener to act on it");
                    return;
                }

                // Broadcasts are dropped until tryLoadBluetooth has passed all its gates and set
                // isBluetoothLoaded, so discovery results cannot pick an active rangefinder before
                // the paired list is refreshed.
                if(!state.isBluetoothLoaded)
                {
                    Timber.w("Ignoring receiver callback since Bluetooth is not loaded (e.g., paired devices have not been refreshed yet)");
                    return;
                }

                // The discovery started and finished broadcasts carry no device extra, so device
                // is null for them; each device handler checks for null itself.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String action = intent.getAction();

                if(action == null)
                {
                    Timber.e("No action passed to broadcast receiver");
                    return;
                }

                switch (action)
                {
                    case BluetoothDevice.ACTION_FOUND:
                        onActionFound(device);
                        break;

                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        onActionAclConnected(device);
                        break;

                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        onActionAclDisconnected(device);
                        break;

                    case BluetoothDevice.ACTION_UUID:
                        // The UUIDs from the SDP fetch arrive as a Parcelable array that may be
                        // null; onActionUuid uses them only for logging.
                        Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                        onActionUuid(device, uuidExtra);
                        break;

                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        onActionDiscoveryFinished();
                        break;

                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        onActionDiscoveryStarted();
                        break;

                    default:
                        Timber.e("Bluetooth event occurred with bad action = %s", action);
                        break;
                }
            }
        };

        IntentFilter filterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter filterUUID = new IntentFilter(BluetoothDevice.ACTION_UUID);
        IntentFilter filterDiscoveryFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        IntentFilter filterDiscoveryStarted = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        // Receivers registered without a Handler get onReceive on the main thread, so the
        // broadcast handlers below run one at a time.
        appContext.registerReceiver(receiver, filterConnected);
        appContext.registerReceiver(receiver, filterDisconnected);
        appContext.registerReceiver(receiver, filterFound);
        appContext.registerReceiver(receiver, filterUUID);
        appContext.registerReceiver(receiver, filterDiscoveryFinished);
        appContext.registerReceiver(receiver, filterDiscoveryStarted);

        // The SDK manager reports found devices and errors to this object, and its own receivers
        // are bound to the same app context.
        if(state.newLeicaDeviceManager != null)
        {
            state.newLeicaDeviceManager.setFoundAvailableDeviceListener(this);
            state.newLeicaDeviceManager.setErrorListener(this);
            state.newLeicaDeviceManager.registerReceivers(appContext);

            Timber.i("Registered new Leica receivers");
        }

        // The mirror of tryUnregisterReceivers, which removes this observer
        if(state.boschProtocol != null)
            state.boschProtocol.addObserver(this);

        Timber.i("Registered all receivers");
        // Set last, after every registration, so tryUnregisterReceivers only undoes a finished
        // registration.
        receiversRegistered = true;
    }

    public BluetoothState getFullState()
    {
        // Returns the live object, so callers see and can change the data this class works on.
        return state;
    }
    public BluetoothState.BluetoothStateType getCurrentState()
    {
        return state.curState;
    }


    public boolean isBluetoothSupported()
    {
        // False when the adapter stored by init is null, as on devices without Bluetooth.
        return state.btAdapter != null;
    }

    private boolean isBluetoothEnabled()
    {
        return isBluetoothSupported() && state.btAdapter.isEnabled();
    }

    public boolean isBluetoothDisconnected()
    {
        // Checks only curState; unlike isBluetoothConnected it looks neither at the adapter nor at
        // any socket.
        return state.curState == BluetoothState.BluetoothStateType.Disconnected;
    }

    public boolean isBluetoothConnected()
    {
        // Checks run from the adapter down to the link; any failing one means not connected, even
        // if curState says Connected.
        if(!isBluetoothEnabled()) return false;

        if(state.curState != BluetoothState.BluetoothStateType.Connected ||
            state.activeRangefinderType == BluetoothState.RangefinderType.None)
        {
            return false;
        }

        // Without coarse location the connection counts as down, matching the gate in
        // tryLoadBluetooth.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        //For new Leica rangefinders
        if(state.activeNewLeica != null && state.activeNewLeica.getConnectionState() == Device.ConnectionState.connected)
        {
            // An SDK device counts only in its connected state, and it is checked before the
            // socket, so the socket is not looked at while such a device is connected.
            return true;
        }
        //For socket based rangefinders
        else if(state.activeRangefinder != null && state.btSocket != null && state.btSocket.isConnected())
        {
            // The socket path needs both the active device and a socket whose isConnected is true.
            return true;
        }

        return false;
    }

    private UUID getUuidForActiveRangefinder()
    {
        // Returns null with no active device or with type None; the connect then gives up.
        if(state.activeRangefinder == null || state.activeRangefinderType == BluetoothState.RangefinderType.None)
        {
            Timber.e("There is no active rangefinder");
            return null;
        }

        // getUuids returns the adapter's cached list; the connect is started from the ACTION_UUID
        // broadcast that follows fetchUuidsWithSdp, by which point that cache has been refreshed.
        ParcelUuid[] devicesUuids = state.activeRangefinder.getUuids();

        if(devicesUuids != null && devicesUuids.length != 0)
        {
            Timber.i("From active rangefinder: %s, #uuids = %d", state.activeRangefinder.getName(), devicesUuids.length);

            //If there is only one uuid advertised by the rangefinder - great
            if(devicesUuids.length == 1)
            {
                // A single advertised UUID is used whatever the rangefinder type.
                return devicesUuids[0].getUuid();
            }

            //Otherwise do the debug stuff
            Timber.w("Device reported more than 1 uuid");

            // With several UUIDs they are only logged; the UUID then comes from Constants by type,
            // the LeicaA6, LeicaD3a and LeicaOld types sharing one and BoschGLM100 having its own,
            // while LeicaNew has none and gets null.
            for(ParcelUuid id : devicesUuids)
            {
                Timber.d("Device uuid = \"%s\"", id);
            }

            //Otherwise choose by rangefinder type
            if(state.activeRangefinderType == BluetoothState.RangefinderType.LeicaA6 ||
                    state.activeRangefinderType == BluetoothState.RangefinderType.LeicaD3a ||
                    state.activeRangefinderType == BluetoothState.RangefinderType.LeicaOld)
                return UUID.fromString(Constants.oldLeicaUuid);
            else if(state.activeRangefinderType == BluetoothState.RangefinderType.BoschGLM100)
                return UUID.fromString(Constants.boschGLM100Uuid);
            else
            {
                Timber.e("No known UUID for this rangefinder type");
                return null;
            }
        }
        else    //This is a bad device or unpaired device
        {
            // A null or empty list also covers a device whose UUIDs were never fetched.
            Timber.e("Failed to obtain UUIDs from device: %s", state.activeRangefinder.getName());
            return null;
        }
    }

    private BluetoothState.RangefinderType getRangefinderType(BluetoothDevice device)
    {
        // Pattern sets are tried in a fixed order and the first full match wins, so a name
        // matching both the set at index 0 and the one at index 1 is typed LeicaA6.
        String deviceName = device.getName();
        Timber.d("Getting rangefinder type for: \"%s\"", deviceName);
        String[] patterns;

        patterns = Constants.rangefinderNamePatterns[0];        //Leica A6
        if(StringUtil.stringContainsAllPatterns(deviceName, patterns))
        {
            return BluetoothState.RangefinderType.LeicaA6;
        }

        patterns = Constants.rangefinderNamePatterns[1];        //Leica D3a
        if(StringUtil.stringContainsAllPatterns(deviceName, patterns))
        {
            return BluetoothState.RangefinderType.LeicaD3a;
        }

        //Bosch GLM 100C
        patterns = Constants.rangefinderNamePatterns[2];
        if(StringUtil.stringContainsAllPatterns(deviceName, patterns))
        {
            return BluetoothState.RangefinderType.BoschGLM100;
        }

        //Last resort rule for old devices
        String deviceNameParts[] = deviceName.split(" ");

        // The name has just been split on single spaces; for a name such as "<base> 5", part 0
        // must equal oldLeicaBaseNamePattern exactly and part 1 must be all digits, and further
        // words are allowed since only the first two are read.
        Timber.d("Split the device name: %s", StringUtil.arrayToString(deviceNameParts));

        //"DISTO" followed by a digits-only word
        if(deviceNameParts.length >= 2 && deviceNameParts[0].equals(Constants.oldLeicaBaseNamePattern) &&
                StringUtil.hasOnlyDigits(deviceNameParts[1]))
        {
            return BluetoothState.RangefinderType.LeicaOld;
        }

        // None keeps a bonded device out of pairedRangefinders.
        return BluetoothState.RangefinderType.None;
    }

    public void setFullState(BluetoothState newState) {
        // The new object replaces the current one outright; only a Connected state gets anything
        // reattached below, other states are taken as they are.
        state = newState;

        if(state.curState == BluetoothState.BluetoothStateType.Connected)
        {
            Timber.w("Bluetooth is already connected after setting full state!");

            if(state.activeRangefinder != null)
            {
                // A Connected state brings a live protocol or socket with it, so the reading side
                // must be reattached: the MtProtocol needs this object as observer again, while
                // the stream types need a reader task.
                if(state.activeRangefinderType == BluetoothState.RangefinderType.BoschGLM100)
                {
                    if(state.boschProtocol != null)
                    {
                        state.boschProtocol.addObserver(this);
                        Timber.i("Added observer for Bosch protocol");
                    }
                }
                else if(state.activeRangefinderType == BluetoothState.RangefinderType.LeicaA6 ||
                        state.activeRangefinderType == BluetoothState.RangefinderType.LeicaD3a ||
                        state.activeRangefinderType == BluetoothState.RangefinderType.LeicaOld)
                {
                    Timber.i("Active rangefinder is old Leica -> starting to read from stream");

                    // A reader task still running is left alone by
                    // tryStartOldLeicaStreamReaderTask.
                    tryStartOldLeicaStreamReaderTask();
                }
            }
            else
            {
                Timber.e("State is connected but active rangefinder is null");
            }
        }

        Timber.i("Set full Bluetooth state");
    }

    public void clear(boolean clearReceivers)
    {
        // State is cleared first; receivers, the reader task and the timeout are stopped next, and
        // the listener is told last so it sees the cleared state.
        state.clear();

        // Keeping the receivers lets a later tryLoadBluetooth run on them, since
        // tryRegisterReceivers ignores a repeated call.
        if(clearReceivers)
            tryUnregisterReceivers();

        tryClearOldLeicaStreamReaderTask();
        stopNewLeicaConnectionTimeOutTimer();

        listener.onBluetoothChanged();

        Timber.w("Bluetooth tools cleared");
    }

    /**
     * Locks this, the same monitor onAvailableDeviceFound holds while it picks an active device.
     */
    public synchronized void clearCachedMeasurementAction()
    {
        cachedMeasurementAction = null;
        Timber.i("Cleared cached measurement action");
    }

    public void tryUnregisterReceivers()
    {
        if(receiversRegistered)
        {
            // One call removes every filter this receiver was registered with.
            appContext.unregisterReceiver(receiver);

            // The observer is removed so MtProtocol events stop reaching this object.
            if(state.boschProtocol != null)
                state.boschProtocol.removeObserver(this);

            // The SDK receivers and its device search are both stopped, mirroring
            // tryRegisterReceivers and findAvailableNewLeicas.
            if(state.newLeicaDeviceManager != null)
            {
                state.newLeicaDeviceManager.unregisterReceivers();
                state.newLeicaDeviceManager.stopFindingDevices();
            }

            receiversRegistered = false;

            Timber.w("Bluetooth receivers unregistered");
        }
    }


    public void tryClearOldLeicaStreamReaderTask()
    {
        // cancel(true) marks the task cancelled and interrupts its thread; a task that has already
        // finished is skipped.
        if(oldLeicaStreamReaderTask != null && oldLeicaStreamReaderTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            oldLeicaStreamReaderTask.cancel(true);
            Timber.w("Cancelled an active stream reader task");
        }

        // Dropping the reference lets tryStartOldLeicaStreamReaderTask create a new task next
        // time.
        oldLeicaStreamReaderTask = null;
    }

    /**
     * Gates run in order: support, enabled, coarse location, on API 31+ connect and scan
     * permissions, paired rangefinders, then discovery. Any failure returns false with
     * isBluetoothLoaded still false. The state is cleared first so a retry starts from scratch.
     */
    public boolean tryLoadBluetooth()
    {
        Timber.i("Trying to load Bluetooth");
        state.clear();

        //Bluetooth supported?
        if(!isBluetoothSupported())
        {
            Timber.e("Bluetooth not supported (did you init BluetoothTools before?)");

            // Disconnected is set only for the two adapter failures; the permission and pairing
            // gates return without touching curState.
            state.curState = BluetoothState.BluetoothStateType.Disconnected;
            listener.onBluetoothChanged();

            return false;
        }

        //Bluetooth enabled?
        if(!isBluetoothEnabled())
        {
            Timber.w("Bluetooth not enabled, requesting callback");

            state.curState = BluetoothState.BluetoothStateType.Disconnected;
            listener.onBluetoothChanged();

            // onBluetoothChanged comes first, so the listener already has the Disconnected state
            // when it is told the adapter is off.
            listener.onBluetoothNotEnabled();
            return false;
        }

        //Coarse location permission needed to use Bluetooth
        Timber.w("Android %d >= 6.0, checking coarse location permission", android.os.Build.VERSION.SDK_INT);

        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            Timber.w("Coarse location permission is not granted, requesting");
            // The toast is shown in addition to the callback.
            listener.onBluetoothPermissionNotGranted();

            Toast.makeText(appContext, appContext.getString(R.string.bt_enable_failed), Toast.LENGTH_LONG).show();

            return false;
        }

        // On S (API 31) and later both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are required. A
        // missing one only shows a toast; no listener callback is made.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(appContext, appContext.getString(R.string.bt_enable_failed), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        else
        {
            Timber.w("Coarse location permission is granted");
        }

        //At least one paired rangefinder?
        if(!refreshPairedRangefinders() && !pairedRangefindersDialogRequested)
        {
            // Example: a first call with nothing paired returns false after asking for the dialog;
            // a second call with still nothing paired goes on to discovery, where only unpaired
            // rangefinders can be found and answered with onShowPairingDialogRequested(true).
            Timber.w("There are no paired rangefinders, requesting callback for pairing dialog");

            listener.onShowPairingDialogRequested(false);
            pairedRangefindersDialogRequested = true;

            return false;
        }

        //Try to find active rangefinder
        state.isBluetoothLoaded = true;
        // isBluetoothLoaded is set before discovery starts so the receiver does not drop the
        // discovery broadcasts that follow.
        return scanForActiveRangefinder();
    }

    private boolean refreshPairedRangefinders()
    {
        Set<BluetoothDevice> pairedDevices = state.btAdapter.getBondedDevices();

        Timber.i("Refreshing from #paired devices = %d", pairedDevices.size());

        // The list is rebuilt from scratch on each call, so a device unpaired since the last call
        // drops out.
        state.pairedRangefinders.clear();

        for(BluetoothDevice device : pairedDevices)
        {
            Timber.d("Device name = %s, device address = %s", device.getName(), device.getAddress());
            //TODO: Do some checking/adding based on uuid here. If It is not possible perhaps just do the check before binding
            BluetoothState.RangefinderType type = getRangefinderType(device);

            if(type != BluetoothState.RangefinderType.None)
            {
                state.pairedRangefinders.add(device);
                Timber.i("Added paired device, name = \"%s\", type = %s", device.getName(), type);
            }
        }

        Timber.i("Refreshed #paired rangefinders = %d", state.pairedRangefinders.size());
        // True when at least one bonded device was typed as a rangefinder.
        return state.pairedRangefinders.size() > 0;
    }

    private boolean scanForActiveRangefinder()
    {
        Timber.i("Scanning for active rangefinder");

        // The SDK search and classic discovery run side by side, and each sets curState to
        // Connecting on its own when it finds a device.
        if(state.newLeicaDeviceManager != null)
        {
             findAvailableNewLeicas();
        }

        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION);

        // A running discovery is cancelled so startDiscovery begins a fresh one against the
        // refreshed paired list.
        if(state.btAdapter.isDiscovering())
        {
            state.btAdapter.cancelDiscovery();
        }

        // On failure the listener is told and curState is left as it was.
        if(!state.btAdapter.startDiscovery())
        {
            listener.onStartDiscoveryFailed();
            return false;
        }

        Timber.i("Requested adapter discovery");

        // Only Disconnected moves to Searching; onActionDiscoveryStarted makes the same move, so
        // whichever of the two runs second changes nothing.
        if(state.curState == BluetoothState.BluetoothStateType.Disconnected)
        {
            state.curState = BluetoothState.BluetoothStateType.Searching;
            listener.onBluetoothChanged();
        }

        return true;
    }

    //Connects on a background thread; only one connect thread runs at a time
    Thread m_connectThread;
    private void tryConnectToRangefinder()
    {
        // A connect already in progress makes this a no-op; the calls come from the receiver on
        // the main thread, so two calls do not interleave here.
        if(m_connectThread != null && m_connectThread.isAlive()) {
            return;
        }

        // BluetoothSocket.connect blocks, so the whole attempt runs off the main thread; the state
        // changes and listener calls below happen on this worker thread.
        m_connectThread = new Thread(new Runnable() {

            @Override
            public void run() {
                //Try connect, if failed returns the state to disconnected
                if(connectToActiveRangefinderSocket())
                {
                    state.curState = BluetoothState.BluetoothStateType.Connected;
                    listener.onBluetoothChanged();

                    Timber.i("Rangefinder successfully connected");
                    // Streams are set up only after Connected has been published.
                    startReadingFromStream();
                }
                else
                {
                    Timber.w("Failed to connect to rangefinder");
                    // Any failure, including a null UUID or a refused socket, ends in
                    // Disconnected; no retry is made here.
                    state.curState = BluetoothState.BluetoothStateType.Disconnected;
                    listener.onBluetoothChanged();
                }

            }
        });

        m_connectThread.start();
    }

    //Side effect: new socket
    private boolean connectToActiveRangefinderSocket()
    {
        if(state.activeRangefinder == null)
        {
            Timber.e("Cannot connect to a null device");
            return false;
        }
        // An already Connected state counts as success without touching the socket, and the caller
        // still runs its success branch.
        if(state.curState == BluetoothState.BluetoothStateType.Connected)
        {
            Timber.i("Bluetooth connected. Connect to rangefinder not required");
            return true;
        }

        Timber.i("Trying to connect to the active rangefinder");

        // The UUID choice lives in getUuidForActiveRangefinder; a null result stops the attempt
        // here.
        UUID uuid = getUuidForActiveRangefinder();

        if(uuid == null)
        {
            Timber.e("Failed to get any UUIDs from device: %s", state.activeRangefinder.getName());
            return false;
        }

        Timber.i("Got single UUID = \"%s\"", uuid);

        //Clear an old socket/streams, if any
        state.clearSocketAndStreams();

        try
        {
            //Create and connect socket
            Timber.i("Connecting (rfcomm) to socket at uuid = \"%s\", device = %s", uuid, state.activeRangefinder.getName());
            // The insecure RFCOMM socket does not require an authenticated, encrypted link.
            state.btSocket = state.activeRangefinder.createInsecureRfcommSocketToServiceRecord(uuid);

            if(state.btSocket == null)
            {
                Timber.e("Failed to create insecure rfcomm socket");
                return false;
            }

            // Blocks until the link is up, or throws IOException on failure or timeout.
            state.btSocket.connect();
            Timber.i("Blocking connection finished to socket = %s", state.btSocket);

            if(!state.btSocket.isConnected())
            {
                Timber.e("Connecting to socket finished, no exception, but socket is not connected");
                return false;
            }
            else
            {
                return true;
            }
        }
        catch(IOException e)
        {
            // The first attempt's IOException leads to a second try on a socket made by
            // reflection.
            Timber.e("Connect to socket failed");

            try {
                Timber.i("Trying to fallback");
                state.clearSocketAndStreams();

                // createRfcommSocket is a hidden BluetoothDevice method, reached by reflection,
                // that connects straight to RFCOMM channel 1 and so needs no UUID or SDP record.
                state.btSocket = (BluetoothSocket) state.activeRangefinder.getClass().getMethod("createRfcommSocket", new Class[]
                        {int.class}).invoke(state.activeRangefinder, 1);

                state.btSocket.connect();

                if(!state.btSocket.isConnected())
                {
                    Timber.e("Connecting to socket finished, no exception, but socket is not connected");
                    return false;
                }
                else
                {
                    Timber.i("Socket Connected");
                    return true;
                }
            }
            catch(Exception e2)
            {
                // Every exception of the fallback, reflective or IO, is caught here and reported
                // as a failed connect.
                Timber.e("Can't establish Bluetooth connection");
                return false;
            }
        }
    }

    private void sendOldLeicaConfirmCommand()
    {
        // The out stream exists only after startReadingFromStream, so a confirm before that is
        // skipped.
        if(state.socketOutStream == null)
        {
            Timber.e("Socket not initialized for writing to stream");
            return;
        }

        Timber.i("Sending confirm command to Leica");

        // The command ends with the same end-of-message marker the parser looks for in incoming
        // data.
        String command = Constants.leicaConfirmCmd + Constants.leicaEOM;
        byte[] buffer = command.getBytes(Charset.forName(Constants.leicaCharsetId));

        // A failed write is only logged; the caller still returns the action for the message.
        try {
            state.socketOutStream.write(buffer);
        } catch (IOException e) {
            Timber.e(e, "Sending confirm command failed");
        }
    }

    private void findAvailableNewLeicas()
    {
        try {
            // A PermissionException from the search is only logged, and scanForActiveRangefinder
            // still starts classic discovery.
            state.newLeicaDeviceManager.findAvailableDevices(Constants.newLeicaBluetoothPermissions,
                    appContext);

            Timber.i("Started new Leica device manager search");
        } catch (PermissionException e) {
            Timber.e(e, "New Leica permission error");
        }

    }

    private void tryConnectToNewLeica(Device newLeica)
    {
        // Listeners are set before connect so the connected or disconnected callback cannot be
        // missed.
        newLeica.setConnectionListener(this);
        newLeica.setErrorListener(this);

        // The outcome arrives through onConnectionStateChanged, watched by the timeout started
        // just before.
        newLeica.connect();
    }

    //Disconnect the active device, if any
    private void stopNewLeicaConnectionAttempt()
    {
        if(state.activeNewLeica == null)
            return;

        state.activeNewLeica.disconnect();
    }


    /**
     * The task runs on the Timer's own thread and disconnects the active device if it is still
     * set. A task left by an earlier find is cancelled first.
     */
    private void startNewLeicaConnectionTimeOutTimer()
    {
        // Any earlier timeout is cancelled first so that only one is pending at a time.
        stopNewLeicaConnectionTimeOutTimer();
        long millis = Constants.newLeicaTimeoutMs;
        Timber.i("Starting connection time out time for %d s", millis);

        connectionTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                Timber.i("Stopping connection attempt");
                stopNewLeicaConnectionAttempt();

                if(state.activeNewLeica != null)
                    state.activeNewLeica.disconnect();
            }
        };

        // The task fires once after newLeicaTimeoutMs; if the device reports connected first,
        // onConnectionStateChanged cancels it.
        connectionTimeoutTimer.schedule(connectionTimeoutTask, millis);
    }

    private void stopNewLeicaConnectionTimeOutTimer()
    {
        // Nothing to do when no timeout was ever started; cancelling a task that already ran is
        // harmless.
        if(connectionTimeoutTask == null)
            return;

        connectionTimeoutTask.cancel();
        // purge drops cancelled tasks from the Timer's queue so they are not kept until their due
        // time.
        connectionTimeoutTimer.purge();
        Timber.i("Stopped new Leica connection timeout timer");
    }

    private void onActionFound(BluetoothDevice device)
    {
        // Unnamed devices are ignored, so a rangefinder must report a name to be found.
        if(device == null || device.getName() == null)
        {
            Timber.w("Found null device or device without name, ignoring");
            return;
        }

        Timber.i("*ACTION* device found: %s", device.getName());

        // Once connected, further discovery results are ignored.
        if(isBluetoothConnected())
        {
            Timber.w("Bluetooth is already connected, ignoring");
            return;
        }

        // Membership uses BluetoothDevice.equals, which compares hardware addresses, so the found
        // device matches the bonded one though it is a different object.
        if(state.pairedRangefinders.contains(device))
        {
            Timber.i("Paired rangefinder discovered in range: (%s, %s), setting to active rangefinder", device, device.getName());

            state.activeRangefinder = device;
            // The type is worked out again from the name, since pairedRangefinders keeps only the
            // devices.
            state.activeRangefinderType = getRangefinderType(device);
            Timber.i("Current active rangefinder type = %s", state.activeRangefinderType);

            // Connecting makes onActionDiscoveryFinished start the UUID fetch, which leads to
            // ACTION_UUID and then to the socket connect.
            state.curState = BluetoothState.BluetoothStateType.Connecting;
            listener.onBluetoothChanged();

            // The SDK search is halted so it cannot claim a second device while this one connects.
            if(state.newLeicaDeviceManager != null)
            {
                state.newLeicaDeviceManager.unregisterReceivers();
                state.newLeicaDeviceManager.stopFindingDevices();
            }

            // Cancelling discovery sends ACTION_DISCOVERY_FINISHED and so continues the connect
            // chain; it also frees the radio, as an ongoing discovery slows RFCOMM connects.
            state.btAdapter.cancelDiscovery();

            Timber.i("Discovery cancel requested");
        }
        else
        {
            String deviceName = device.getName();
            String[] patterns;

            // Only the pattern sets are checked here, not the name-split rule, so an unpaired
            // device caught only by that rule is ignored; each discovery report of a matching
            // device requests the dialog again.
            for(int i = 0; i < Constants.rangefinderNamePatterns.length; i++)
            {
                patterns = Constants.rangefinderNamePatterns[i];
                if(StringUtil.stringContainsAllPatterns(deviceName, patterns))
                {
                    Timber.w("Rangefinder found but it is not paired: %s", device.getName());
                    listener.onShowPairingDialogRequested(true);

                    return;
                }
            }

            Timber.d("Ignoring found device: %s", device.getName());
        }

    }

    private void onActionAclConnected(BluetoothDevice device)
    {
        if(device == null || device.getName() == null)
        {
            Timber.w("Connected null device or device without name, ignoring");
            return;
        }

        // Only logged; Connected is set by the connect thread, not by this broadcast.
        Timber.i("*ACTION* device connected = %s", device.getName());
    }

    private void onActionAclDisconnected(BluetoothDevice device)
    {
        if(device == null || device.getName() == null)
        {
            Timber.w("Action disconnected for null device or device without name, ignoring");
            return;
        }

        Timber.i("*ACTION* device disconnected = %s", device.getName());

        // equals compares addresses, so other devices dropping their link leave the state
        // untouched.
        if(!device.equals(state.activeRangefinder))
        {
            Timber.i("Not our active rangefinder (action disconnected), ignoring, device = %s", device.getName());
            return;
        }

        Timber.w("Rangefinder disconnected, name = %s", device.getName());

        // A null socket is logged, but the state is still reset below.
        if(state.btSocket != null)
        {
            state.clearSocketAndStreams();
            Timber.i("Cleared socket and streams");
        }
        else
        {
            Timber.w("Rangefinder was connected but BT socket is null");
        }

        // Clearing the active device and its type makes isBluetoothConnected false and lets a
        // later discovery pick any paired rangefinder.
        state.activeRangefinder = null;
        state.activeRangefinderType = BluetoothState.RangefinderType.None;

        state.curState = BluetoothState.BluetoothStateType.Disconnected;
        listener.onBluetoothChanged();
    }

    private void onActionUuid(BluetoothDevice device, Parcelable[] uuidExtras)
    {
        if(device == null || device.getName() == null)
        {
            Timber.w("Action uuid for null device or device without name, ignoring");
            return;
        }

        Timber.i("*ACTION* uuid for device = %s", device.getName());

        //This is for a BT target different from the one we're interested in
        if(!device.equals(state.activeRangefinder))
        {
            Timber.w("Not our active rangefinder (action uuid), ignoring, device = %s", device.getName());
            return;
        }

        // An ACTION_UUID arriving after the connect must not start another one.
        if(state.curState == BluetoothState.BluetoothStateType.Connected)
        {
            Timber.i("Bluetooth is already connected, ignoring uuid action");
            return;
        }

        // The counts are for logging only; the UUID for the socket is chosen by
        // getUuidForActiveRangefinder from the device's cached list.
        int nSdpUuids = uuidExtras != null ? uuidExtras.length : 0;
        int nDeviceUuids = device.getUuids() != null ? device.getUuids().length : 0;

        Timber.w("Action uuid for: %s, #uuids from SDP = %d, #uuids from device = %d",
                device.getName(), nSdpUuids, nDeviceUuids);

        // tryConnectToRangefinder ignores the call while an earlier connect thread is alive.
        tryConnectToRangefinder();

    }

    private void onActionDiscoveryStarted()
    {
        Timber.i("*ACTION* discovery started, state = %s", state.curState);

        // Only Disconnected becomes Searching, so a discovery started while Connecting or
        // Connected leaves the state alone.
        if(state.curState == BluetoothState.BluetoothStateType.Disconnected)
        {
            state.curState = BluetoothState.BluetoothStateType.Searching;
            listener.onBluetoothChanged();
        }
    }

    private void onActionDiscoveryFinished()
    {
        Timber.i("*ACTION* discovery finished, state = %s", state.curState);

        // A discovery that ends while still Searching found no paired rangefinder in range, so the
        // state goes back to Disconnected.
        if(state.curState == BluetoothState.BluetoothStateType.Searching)
        {
            state.curState = BluetoothState.BluetoothStateType.Disconnected;
            listener.onBluetoothChanged();
        }
        else if(state.curState == BluetoothState.BluetoothStateType.Connecting &&
                state.activeRangefinder != null &&
                state.activeRangefinderType != BluetoothState.RangefinderType.None &&
                state.activeRangefinderType != BluetoothState.RangefinderType.LeicaNew)
        {
            //TODO: Polish this, SDP should probably be tried and a fallback to GetBtUuids() introduced. Changes in BluetoothState.RangefinderType
            if(state.activeRangefinder.fetchUuidsWithSdp())
            {
                // fetchUuidsWithSdp returns at once; the UUIDs come back later as ACTION_UUID,
                // which onActionUuid turns into the socket connect, and LeicaNew is left out of
                // this branch because the SDK connects it.
                Timber.w("Called uuid fetch with SDP on active rangefinder: %s", state.activeRangefinder.getName());
            }
            else
            {
                Timber.e("Failed to initialize uuid fetching for: %s", state.activeRangefinder.getName());
                // If the fetch cannot start, nothing else would move the state on, so it is reset
                // to Disconnected.
                state.curState = BluetoothState.BluetoothStateType.Disconnected;
                listener.onBluetoothChanged();
            }

        }
    }

    public void disconnectBluetooth() {
        // The SDK's device stays linked unless it is disconnected before the state is cleared
        stopNewLeicaConnectionAttempt();

        //Disable all receivers
        clear(true);

        // Disconnected is set after clear, which already notified the listener, so the listener
        // hears about the change twice.
        state.curState = BluetoothState.BluetoothStateType.Disconnected;
        listener.onBluetoothChanged();
    }

    /**
     * Called by the SDK manager for each device its search turns up.
     */
    @Override
    public void onAvailableDeviceFound(Device device) {
        Timber.i("*ACTION* Leica device found: (%s, %s)", device.getDeviceName(), device.getDeviceID());

        // Locks this, shared with clearCachedMeasurementAction, so two found callbacks cannot both
        // pick an active device at once.
        synchronized (this)
        {
            // Every reported device is kept in availableNewLeicas, even ones skipped below; no
            // check for duplicates is made here.
            state.availableNewLeicas.add(device);

            //If there is an active leica connected
            if(state.activeNewLeica != null && state.activeNewLeica.getConnectionState() == Device.ConnectionState.connected)
            {
                // Only a connected device blocks the switch; a device still connecting is replaced
                // as activeNewLeica by the next BLE device found, and the timeout restarts.
                Timber.i("Leica is already connected, not connecting");
                return;
            }

            // Non-BLE SDK devices are recorded above but never connected.
            if(device.getConnectionType() != Types.ConnectionType.ble)
            {
                Timber.i("Not a ble device, ignoring");
                return;
            }

            // The found device becomes active and curState Connecting before the connect starts.
            state.activeNewLeica = device;
            state.curState = BluetoothState.BluetoothStateType.Connecting;
            listener.onBluetoothChanged();

            // The timeout starts before connect so a connect callback that arrives at once still
            // finds a task to cancel.
            startNewLeicaConnectionTimeOutTimer();
            tryConnectToNewLeica(state.activeNewLeica);
        }
    }

    @Override
    public void onConnectionStateChanged(Device device, Device.ConnectionState connectionState) {
        Timber.i("*ACTION* new Leica state changed: %s, state = %d",
                device.getDeviceName(), connectionState.ordinal());

        // The SDK's connected and disconnected states are handled; any other state is logged as
        // bad.
        switch (connectionState)
        {
            case disconnected:
                Timber.i("New Leica device disconnected: (%s, %s)",
                        device.getDeviceName(), device.getDeviceID());
                // The device's own receivers are released on every disconnect.
                device.unregisterReceivers();

                // While an active device is set, a disconnect resets the state; the listener is
                // told before the fields are cleared.
                if(state.activeNewLeica != null)
                {
                    state.curState = BluetoothState.BluetoothStateType.Disconnected;
                    listener.onBluetoothChanged();

                    state.activeNewLeica = null;
                    state.activeRangefinderType = BluetoothState.RangefinderType.None;

                }
                break;

            case connected:
                Timber.i("New Leica device connected: (%s, %s)",
                        device.getDeviceName(), device.getDeviceID());

                // A connect from a device that is not the active one, such as one replaced in
                // onAvailableDeviceFound, is ignored.
                if(!device.equals(state.activeNewLeica))
                {
                    Timber.e("Connected device is not active");
                    return;
                }


                //Start reading from this device
                device.setReceiveDataListener(this);
                // Data and errors from the device now arrive at onAsyncDataReceived and onError.
                device.setErrorListener(this);

                // The connect made it in time, so the pending timeout must not disconnect it.
                stopNewLeicaConnectionTimeOutTimer();

                //Further actions
                state.curState = BluetoothState.BluetoothStateType.Connected;
                listener.onBluetoothChanged();
                state.activeRangefinderType = BluetoothState.RangefinderType.LeicaNew;

                break;

            default:
                Timber.e("Bad new Leica connection state");
        }
    }

    @Override
    public void onAsyncDataReceived(ReceivedData receivedData) {
        if(receivedData == null || receivedData.dataPackets == null)
        {
            Timber.w("Null async data received");
            return;
        }

        Timber.i("New Leica received #packets = %d", receivedData.dataPackets.size());

        // An exception from any packet or from the listener ends the loop, and the packets after
        // it in the same batch are dropped.
        try {
            for (ReceivedDataPacket packet : receivedData.dataPackets) {
                //This is a measurement
                if (packet.dataId == 1000) {
                    // Only packets with this id are used; the float is scaled by 1000 for
                    // lengthMM, so 2.345 gives 2345.
                    float measuredValue = packet.getFloatValue();
                    float measuredMM = measuredValue * 1000;

                    Timber.i("Received new Leica distance message value = %f, length = %f mm",
                            measuredValue, measuredMM);
                    // Readings from this path go straight to performAction and are never cached.
                    performAction(new MeasurementAction(listener, measuredMM));
                }
            }
        }
        catch (Exception e)
        {
            Timber.w(e, "Bad async data received");
        }
    }


    @Override
    public void onError(ErrorObject errorObject) {
        // SDK errors are only logged; connection changes come through onConnectionStateChanged
        // instead.
        Timber.w("Leica error: %s (code = %d)",
                errorObject.getErrorMessage(), errorObject.getErrorCode());
    }

    @Override
    public void onEvent(MtProtocol.MTProtocolEvent event) {
        // Fatal errors and timeouts are only logged; curState stays as it was.
        if(event instanceof MtProtocolFatalErrorEvent)
        {
            Timber.e("Bad MtProtocol event: %s", event);
        }
        else if(event instanceof MtProtocolReceiveMessageEvent)
        {
            MtProtocolReceiveMessageEvent receiveEvent = (MtProtocolReceiveMessageEvent)event;
            MtMessage receivedMessage = receiveEvent.getMessage();

            if(receivedMessage instanceof SyncInputMessage)
            {
                SyncInputMessage syncMessage = (SyncInputMessage)receivedMessage;

                // The first SyncInputMessage is taken as the reply to the sync sent by
                // startReadingFromBosch and dropped once.
                if(!state.boschInitSyncReceived)
                {
                    state.boschInitSyncReceived = true;
                    Timber.i("Ignored MtProtocol init sync response");
                    return;
                }

                if(syncMessage.getMode() != 1 || syncMessage.getLaserOn() != 0)   //Press trigger on the GLM 100C
                {
                    return;
                }

                // Example: a result of 1.5 becomes 1500 mm below.
                float value = syncMessage.getResult();
                int units = syncMessage.getConfigUnits();

                // A nonzero unit code is only logged; the value is still scaled by 1000 as is.
                if(units != 0)
                {
                    Timber.e("Unexpected Bosch measurement unit");
                }

                float valueMM = value * 1000;

                Timber.i("Received Bosch sync message result = %f, length = %fmm",
                        value, valueMM);

                // Passed to performAction directly, without the caching used for the stream types.
                performAction(new MeasurementAction(listener, valueMM));
            }
            else
            {
                Timber.w("Received message of unsupported type: %s", receivedMessage);
            }
        }
        else if(event instanceof MtProtocolRequestTimeoutEvent)
        {
            Timber.w("MtProtocol timed out");
        }
        else
        {
            Timber.e("Bad (unrecognized) MtProtocol event");
        }
    }

    //Depending on active rangefinder type, set up streams and send initiation command
    private void startReadingFromStream()
    {
        if(state.btSocket == null)
        {
            Timber.e("Cannot read from a null socket");
            return;
        }

        // Both streams are kept in state so the reader and sendOldLeicaConfirmCommand share them.
        try {
            state.socketInStream = state.btSocket.getInputStream();
            state.socketOutStream = state.btSocket.getOutputStream();
        } catch (IOException e) {
            Timber.e(e, "IO exception when obtaining Bluetooth streams");
            return;
        }

        // For any type without a branch here only the streams are fetched and nothing reads them.
        if(state.activeRangefinderType == BluetoothState.RangefinderType.BoschGLM100)
        {
            startReadingFromBosch();
        }
        else if(state.activeRangefinderType == BluetoothState.RangefinderType.LeicaA6 ||
                state.activeRangefinderType == BluetoothState.RangefinderType.LeicaD3a ||
                state.activeRangefinderType == BluetoothState.RangefinderType.LeicaOld)
        {
            startReadingFromOldLeica();
        }

        Timber.i("Started reading from stream");
    }

    private void startReadingFromBosch()
    {
        //Set up the Bosch protocol
        state.boschProtocol = new MtProtocolImpl();
        // This object observes the new protocol at once, so the reply to the sync below reaches
        // onEvent.
        state.boschProtocol.addObserver(this);
        state.boschProtocol.setTimeout(Constants.boschTimeoutMs);

        //Initialize the protocol over the socket
        try {
            // The protocol talks through a connection wrapping the already connected socket.
            BluetoothConnection boschConnection = new BluetoothConnection(state.btSocket);
            state.boschProtocol.initialize(boschConnection);

            //Wake up the Bosch GLM 100C
            SyncOutputMessage syncMessage = new SyncOutputMessage();
            // onEvent treats the first SyncInputMessage that comes back as the reply to this
            // message.
            syncMessage.setSyncControl(1);

            state.boschProtocol.sendMessage(syncMessage);
        }
        catch (RuntimeException e)
        {
            // Only RuntimeException is caught, and the state stays Connected when setup fails.
            Timber.e(e, "Failed to initialize MtProtocol and send sync message");
        }

        Timber.i("Sent sync to GLM 100");
    }

    private void startReadingFromOldLeica()
    {
        // Emptied so bytes left from an earlier connection cannot join the first new message.
        state.msgBuffer.setLength(0);
        tryStartOldLeicaStreamReaderTask();
    }

    public void tryStartOldLeicaStreamReaderTask()
    {
        // A new task is made only when none exists or the last one has finished; an AsyncTask
        // instance runs only once, so a finished one cannot be restarted.
        if(oldLeicaStreamReaderTask == null || oldLeicaStreamReaderTask.isFinished())
        {
            oldLeicaStreamReaderTask = new OldLeicaStreamReaderTask(this);
            // THREAD_POOL_EXECUTOR lets the blocking read run beside other AsyncTasks instead of
            // holding up the serial default executor.
            oldLeicaStreamReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            Timber.w("Stream reader task is not finished, ignoring the request to start");
            return;
        }
    }

    /**
     * Returns false when the socket or stream is missing, the socket belongs to another device or
     * the read failed, and true after a read was handled, even one that held no whole message.
     */
    boolean readFromOldLeicaStream()
    {
        Timber.i("Started reading from stream");

        try
        {
            if(state.btSocket == null || state.socketInStream == null)
            {
                Timber.e("Socket and stream not initialized for reading");
                return false;
            }

            //Read something
            Timber.i("Calling blocking read on a socket");
            // read blocks until bytes arrive and may return only part of a message; the rest comes
            // with later calls, which is why bytes collect in msgBuffer.
            int nRead = state.socketInStream.read(state.socketBuffer);
            Timber.i("Read #bytes = %d", nRead);

            //Sanity check: we're reading from the right device
            if (!state.btSocket.getRemoteDevice().equals(state.activeRangefinder))
            {
                // The remote device is compared by address with activeRangefinder, so a read that
                // finishes after activeRangefinder was reset to null also fails this check.
                Timber.e("Bad remote device/active rangefinder reference for the Bluetooth socket");
                return false;
            }

            // Bytes are decoded with the platform default charset and appended, so msgBuffer can
            // hold several messages or the start of one.
            String readString = new String(state.socketBuffer, 0, nRead);
            state.msgBuffer.append(readString);

            if(state.activeRangefinderType == BluetoothState.RangefinderType.LeicaA6 ||
                    state.activeRangefinderType == BluetoothState.RangefinderType.LeicaD3a ||
                    state.activeRangefinderType == BluetoothState.RangefinderType.LeicaOld)
            {
                parseOldLeicaBuffer();
            }
            else {
                Timber.e("Reading data from stream but Leica rangefinder type is not set");
            }

            return true;
        }
        catch(IOException e)
        {
            // The error goes to the listener; the socket and state are left as they are.
            Timber.w(e, "Reading from stream failed");
            //TODO: REDO Bluetooth connection FLOW
            listener.onBluetoothStreamError();

            return false;
        }
    }

    //TODO: fix this flow, needs a long refactoring
    //The rangefinder, etc. and messages should be abstracted and treated differently than the way the
    //connecting flow goes
    private void parseOldLeicaBuffer()
    {
        // Must equal the length of Constants.leicaEOM, since it is used to skip past the marker.
        int MSG_DELIMITER_LENGTH = 2;
        int messageEnd;

        //Delete as many whole messages as there are
        while(true)
        {
            // Example: with a two-character marker at index 16 in a 20-character buffer, the first
            // 18 characters are deleted and the two left are the start of the next message.
            messageEnd = tryParseOldLeicaMsg();

            if(messageEnd == -1)
                break;

            // The message was parsed and its actions performed inside tryParseOldLeicaMsg before
            // it is deleted here.
            state.msgBuffer.delete(0, messageEnd + MSG_DELIMITER_LENGTH);

            Timber.i("Deleted the current message from the buffer, #chars left = %d",
                    state.msgBuffer.length());
        }

        //The buffer may contain parts of a message
        Timber.i("No more messages in the buffer, #chars left = %d", state.msgBuffer.length());
    }

    //Returns the index of the end-of-message delimiter if successful or -1
    private int tryParseOldLeicaMsg()
    {
        // The buffer is copied to a String on each pass; parsing always starts at index 0 because
        // handled messages are deleted from the front.
        String msgBufferStr = state.msgBuffer.toString();
        Timber.i("Trying to parse, buffer: \"%s\" (length = %d)",
                StringUtil.replaceNewlineAndCRWithLiterals(msgBufferStr), msgBufferStr.length());

        // The marker is searched from the start, so the oldest complete message is handled first.
        int eomIndex = findEndOfMessageIndex(msgBufferStr, Constants.leicaEOM);

        if(eomIndex == -1)
            return -1;

        Timber.i("Found EOM at: %d", eomIndex);
        // Only the text before the marker is passed on, without the marker itself.
        doParseOldLeicaMsg(msgBufferStr.substring(0, eomIndex));

        // The returned index is where the marker starts; the caller adds its length to delete it
        // too.
        return eomIndex;
    }

    //Returns the index of next CRLF or -1
    private int findEndOfMessageIndex(String str, String eomPattern)
    {
        // indexOf returns -1 when the marker is absent, the value callers take as no whole message
        // yet.
        return str.indexOf(eomPattern);
    }

    //A message consists of 16-character word identifiers
    private void doParseOldLeicaMsg(String msg)
    {
        Timber.i("PARSING MESSAGE: \"%s\" (length = %d)",
                StringUtil.replaceNewlineAndCRWithLiterals(msg), msg.length()    );

        // The standard response is matched as a whole and produces no action.
        if(msg.equals(Constants.leicaStandardResponse))
        {
            Timber.i("Received standard response from Leica");
            return;
        }
        else if(msg.length() < Constants.leicaWordMsgSize)
        {
            //TODO: Look if some action needs to be performed here
            Timber.w("Message eom-ed but shorter than specified");
            return;
        }
        else if(msg.length() % Constants.leicaWordMsgSize != 0)
        {
            Timber.w("Message does not contain word identifiers of equal length");
            return;
        }

        // The length checks above ensure a whole number of words, so each substring below stays in
        // range; a message of 2 × leicaWordMsgSize characters yields words at 0 and at
        // leicaWordMsgSize.
        int wordIdentifierStart = 0;

        // Actions from one message are collected and handed over together, since
        // performOldLeicaActions treats a lone action differently from several.
        List<BluetoothAction> actions = new ArrayList<>();

        while(wordIdentifierStart < msg.length())
        {
            Timber.i("Parsing word identifier start = %d", wordIdentifierStart);

            int word_identifier_end = wordIdentifierStart + Constants.leicaWordMsgSize;
            String word_identifier = msg.substring(wordIdentifierStart, word_identifier_end);

            // Unrecognised or unparsable words give null and are left out, so a message can yield
            // fewer actions than words, or none.
            BluetoothAction action = parseOldLeicaWordIdentifier(word_identifier);

            if(action != null)
                actions.add(action);

            wordIdentifierStart += Constants.leicaWordMsgSize;
        }

        Timber.i("Received #actions = %d", actions.size());

        // An empty list is passed on as well, and performOldLeicaActions does nothing with it.
        performOldLeicaActions(actions);
    }

    //Returns a bluetooth action or null
    private BluetoothAction parseOldLeicaWordIdentifier(String word_identifier_string)
    {
        if(word_identifier_string.length() != Constants.leicaWordMsgSize)
        {
            Timber.e("Bad word identifier length = %d", word_identifier_string.length());
            return null;
        }

        //Depending on message_id, parse the message in different ways
        String messageId = word_identifier_string.substring(0, 4);

        // The first four characters pick the parser; the helpers below read the rest of the word
        // at fixed positions.
        switch (messageId)
        {
            //Distance measured
            case Constants.leicaDistanceMsgId:
                Timber.i("Received a distance message");

                // -1 is the helper's failure value, not a distance.
                float distanceMM = parseOldLeicaDistanceMsgToMM(word_identifier_string);

                if(distanceMM != -1)
                {
                    // Each recognised word is confirmed to the device by a write on the socket,
                    // from the reader's thread, before its action is returned; a failed parse
                    // sends no confirm.
                    sendOldLeicaConfirmCommand();
                    return new MeasurementAction(listener, distanceMM);
                }

                break;

            //key pressed
            case Constants.leicaKeyMsgId:
                Timber.i("Received a key message");

                float directionAngle = parseOldLeicaKeyMsgDirectionAngle(word_identifier_string);

                // The same -1 failure value; a key word with an unknown direction code is dropped
                // without a confirm.
                if(directionAngle != -1)
                {
                    sendOldLeicaConfirmCommand();
                    return new DirectionAction(listener, directionAngle);
                }
                break;

            default:
                Timber.w("Message ID not recognized");
        }

        return null;
    }

    private float parseOldLeicaDistanceMsgToMM(String word_identifier)
    {
        // The payload below needs characters up to index 14.
        if(word_identifier.length() < 15)
        {
            Timber.e("Bad distance msg length = %d", word_identifier.length());
            return -1;
        }

        // Characters 4 and 5 hold the unit code and 7 to 14 the eight-character payload; character
        // 6 is not read.
        String unitCode = word_identifier.substring(4, 6);
        String payload = word_identifier.substring(7, 15);

        int distanceInUnit = 0;

        try
        {
            // A payload that is not a number ends the parse with -1.
            distanceInUnit = Integer.parseInt(payload);
        }
        catch (NumberFormatException ex)
        {
            Timber.e(ex, "Bad distance msg formatting");
            return -1;
        }

        float distanceMillimeters = 0;
        //TODO: Look up cases
        switch (unitCode)
        {
            // Each case scales the integer into millimetres; the factors are applied in double and
            // the result cast to float.
            case "..":
                Timber.w("Unit unspecified");
                Timber.e("Format undocumented");
                return -1;

            case "01":
                // Example: payload "00001000" gives 1000 × 3.048 = 3048.
                distanceMillimeters = (float) (distanceInUnit * 3.048);
                Timber.i("Parsed msg \"%s\" to value (mm) = %f", word_identifier, distanceMillimeters);
                break;

            case "02":
                // Example: 1000 × 2.54 = 2540.
                distanceMillimeters = (float) (distanceInUnit * 2.54);
                Timber.i("Parsed msg \"%s\" to value (mm) = %f", word_identifier, distanceMillimeters);
                break;

            case "03":
                // Example: 1000 × 0.79375 = 793.75.
                distanceMillimeters = (float) (distanceInUnit * 0.79375);
                Timber.i("Parsed msg \"%s\" to value (mm) = %f", word_identifier, distanceMillimeters);
                break;
            // Codes 04 and 00 take the integer unchanged as millimetres.
            case "04":
            case "00":  //TODO: Recheck in the docs
                distanceMillimeters = distanceInUnit;
                Timber.i("Parsed msg \"%s\" to value (mm) = %f", word_identifier, distanceMillimeters);
                break;

            case "05":
                // Example: 123 × 10.0 = 1230.
                distanceMillimeters = (float) (distanceInUnit * 10.0);
                Timber.i("Parsed msg \"%s\" to value (mm) = %f", word_identifier, distanceMillimeters);
                break;

            case "06":
                // Example: 12345 / 10.0 = 1234.5.
                distanceMillimeters = (float) (distanceInUnit / 10.0);
                Timber.i("Parsed msg \"%s\" to value (mm) = %f", word_identifier, distanceMillimeters);
                break;

            // Any other code is refused with -1, the same as "..".
            default:
                Timber.e("Format undocumented");
                return -1;
        }

        return distanceMillimeters;
    }

    private float parseOldLeicaKeyMsgDirectionAngle(String word_identifier)
    {
        if(word_identifier.length() < 15)
        {
            Timber.e("Bad key msg length = %d", word_identifier.length());
            return -1;
        }

        // The direction comes from characters 13 and 14 only; the rest of the key word is not
        // read.
        String angleCode = word_identifier.substring(13, 15);
        // -1 stays for codes missing from the table below, which the caller drops.
        float angle = -1;

        //herein the direction where the button has been pressed is ultimately transmitted
        switch (angleCode)
        {
            //0 degrees
            case "02":
                angle = 0;
                break;

            //45 degrees
            case "08":
                angle = 45;
                break;

            //90 degrees
            case "06":
                angle = 90;
                break;

            //135 degrees
            case "15":
                angle = 135;
                break;

            //180 degrees
            case "01":
                angle = 180;
                break;

            //225 degrees
            case "10":
                angle = 225;
                break;

            //270 degrees
            case "03":
                angle = 270;
                break;

            //315 degrees
            case "04":
                angle = 315;
                break;

            default:
                Timber.w("Received unrecognized key = \"%s\"", angleCode);
                break;

        }

        return angle;
    }


    //Methods for performing the relevant actions
    private void performAction(BluetoothAction action)
    {
        // The action was built with the listener and carries itself out; the rest only logs its
        // value by type.
        action.perform();

        if(action instanceof DirectionAction)
        {
            Timber.i("Performed direction action, angle = %f", ((DirectionAction) action).getAngle());
        }
        else if(action instanceof MeasurementAction)
        {
            Timber.i("Performed measurement action, lengthMM = %f", ((MeasurementAction) action).getLengthMM());
        }

    }

    private void performOldLeicaActions(List<BluetoothAction> actions)
    {
        // Traced by case: an empty list does nothing; a lone measurement is cached and then also
        // performed by the loop below; a lone direction is dropped when nothing is cached,
        // otherwise it is performed followed by the cached measurement; two or more actions
        // perform the first direction, then the first measurement, and leave the cache as it is.
        Timber.i("Performing #actions = %d", actions.size());

        //A single measurement is cached; a single direction action is then combined
        //with the cached measurement

        if(actions.size() == 1)
        {
            BluetoothAction action = actions.get(0);
            if(action instanceof DirectionAction)
            {
                if(cachedMeasurementAction == null)
                {
                    Timber.i("Ignored single direction action");
                    return;
                }else
                {
                    // The direction goes before the cached measurement, and the cache is kept, so
                    // the next lone direction reuses the same measurement.
                    action.perform();
                    cachedMeasurementAction.perform();

                    Timber.i("Combined single direction action with cached measurement action");
                    return;
                }
            }
            else if(action instanceof MeasurementAction)
            {
                //Cache it
                cachedMeasurementAction = (MeasurementAction)action;
                // Caching does not return, so the loops below perform this measurement at once as
                // well.
                Timber.i("Cached single measurement action");
            }
        }

        //Assume the list has arbitrary order, perform max 1 of each action
        for(BluetoothAction action : actions)
        {
            // Directions are performed before measurements, whatever their order in the message.
            if(action instanceof DirectionAction)
            {
                action.perform();
                Timber.i("Performed 1st direction action, angle = %f", ((DirectionAction) action).getAngle());
                break;
            }
        }

        // At most one measurement is performed per message; later ones in the same list are
        // dropped.
        for(BluetoothAction action : actions)
        {
            if(action instanceof MeasurementAction)
            {
                action.perform();
                Timber.i("Performed 1st measurement action, lengthMM = %f", ((MeasurementAction) action).getLengthMM());
                break;
            }
        }
    }
}
