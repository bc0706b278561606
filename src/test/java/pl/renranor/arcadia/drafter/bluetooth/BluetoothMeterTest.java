/*
 * Drives the app's Bluetooth meter support end to end on Robolectric's Bluetooth shadows. A bonded
 * classic meter is connected through discovery, a UUID fetch and a socket, while an unbonded LE
 * meter is connected through the ch.leica.sdk Device code. The tests play the meter by writing
 * bytes into a socket's input feeder; the app reads them on its own thread and turns them into
 * wall lengths or into text in a focused field. BluetoothTools is read by reflection on
 * MainActivity's btTools field to check the connection state, and startWall sets up a wall that an
 * incoming length can complete.
 */
package pl.renranor.arcadia.drafter.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.renranor.arcadia.drafter.AppFixture.actionItem;
import static pl.renranor.arcadia.drafter.AppFixture.click;
import static pl.renranor.arcadia.drafter.AppFixture.dialogButton;
import static pl.renranor.arcadia.drafter.AppFixture.gridItem;
import static pl.renranor.arcadia.drafter.AppFixture.menu;
import static pl.renranor.arcadia.drafter.AppFixture.nav;
import static pl.renranor.arcadia.drafter.AppFixture.room;
import static pl.renranor.arcadia.drafter.AppFixture.surface;
import static pl.renranor.arcadia.drafter.AppFixture.tap;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.Collections;

import pl.renranor.arcadia.drafter.AppFixture;
import pl.renranor.arcadia.drafter.MainActivity;
import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.bluetooth.bosch_mtprotocol.glm100C.MtProtocolImplTest;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

/**
 * Meters send their bytes through Robolectric's Bluetooth socket shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMeterTest {
    /**
     * The service UUID given to each fake meter from meter() and sent in every broadcast; without
     * it the app's first connection attempt ends Disconnected, as the first test shows.
     */
    private static final String SPP = "00001101-0000-1000-8000-00805f9b34fb";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void enableBluetooth() {
        // Grants the location and Bluetooth permissions and turns the shadow adapter on before the
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice meter(String name, boolean bonded) {
        // Two fixed addresses keep the bonded and unbonded meters apart as separate devices.
        BluetoothDevice device = adapter.getRemoteDevice(bonded ? "00:11:22:33:44:55" : "00:11:22:33:44:66");
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setUuids(new ParcelUuid[]{ParcelUuid.fromString(SPP)});
        // Makes the UUID fetch report success, so the ACTION_UUID broadcast can follow.
        shadow.setFetchUuidsWithSdpResult(true);
        if (bonded) {
            // A bonded meter is also put in the adapter's bonded set; an unbonded one is typed LE,
            // the kind these tests connect through the ch.leica.sdk path.
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        } else {
            shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        }
        return device;
    }

    private void broadcast(String action, BluetoothDevice device) {
        // Each broadcast carries the device and the UUID list; for ACTION_DISCOVERY_FINISHED the
        // device extra is null. Idling afterwards runs the app's receivers.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[]{ParcelUuid.fromString(SPP)}));
        AppFixture.idle();
    }

    private static BluetoothTools tools(MainActivity activity) throws Exception {
        // Reads the private btTools field by reflection; renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("btTools");
        field.setAccessible(true);
        return (BluetoothTools) field.get(activity);
    }

    /** Connects to a paired classic meter as the user does: icon, discovery, SDP, socket. */
    private BluetoothSocket connectClassic(MainActivity activity, BluetoothDevice device,
                                           BluetoothState.BluetoothStateType result) throws Exception {
        // The toolbar icon starts the connection, and the three broadcasts replay the system's
        // sequence: device found, discovery finished, UUIDs fetched.
        menu(activity, R.id.bt_icon);
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        broadcast(BluetoothDevice.ACTION_UUID, device);
        // The lambda cannot throw checked exceptions, so a reflection failure is rethrown as
        // AssertionError and fails the test.
        AppFixture.waitFor(() -> {
            try {
                return tools(activity).getCurrentState() == result;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The socket the app opened, whose input feeder the test then writes into.
        return tools(activity).getFullState().btSocket;
    }

    /** A start node dy below the centre and the arrow to the right, waiting for a length. */
    private static DrawerSurfaceView startWall(MainActivity activity, float dy) {
        DrawerSurfaceView dsv = surface(activity);
        AppFixture.waitFor(() -> dsv.getWidth() > 0);
        // The tap places a start node dy pixels below the centre; later walls use 100 so they do
        // not start on the first wall's node.
        tap(dsv, dsv.getWidth() / 2f, dsv.getHeight() / 2f + dy);
        click(activity, R.id.compass_arrow_right);
        return dsv;
    }

    @Test
    public void olderDistoTextLineBecomesTheLengthOfAWall() throws Exception {
        BluetoothDevice disto = meter("DISTO 123", true);
        MainActivity activity = AppFixture.start();
        // the first attempt fails, as the meter gives no service yet; the next one connects
        shadowOf(disto).setUuids(null);
        // With no UUIDs set, this attempt is expected to end Disconnected; the UUID is restored
        // before the retry.
        connectClassic(activity, disto, BluetoothState.BluetoothStateType.Disconnected);
        shadowOf(disto).setUuids(new ParcelUuid[]{ParcelUuid.fromString(SPP)});
        BluetoothSocket socket = connectClassic(activity, disto, BluetoothState.BluetoothStateType.Connected);
        startWall(activity, 0);

        // Bytes written to the feeder appear on the app's socket input stream; flush, then
        // waitFor, because the reading runs on another thread.
        OutputStream meter = shadowOf(socket).getInputStreamFeeder();
        meter.write("31..00+00002500 \r\n".getBytes("US-ASCII"));
        meter.flush();
        AppFixture.waitFor(() -> room().getWalls().size() == 1);
        // The text line is expected to give a length of 2500 mm.
        assertEquals(2500f, room().getWalls().get(0).getDisplayedLengthMM(), 0.01f);

        android.view.MenuItem icon = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.bt_icon);
        // The icon's title reports the connection; clicking the icon again disconnects.
        assertEquals(activity.getString(R.string.bluetooth_connected), icon.getTitle());
        menu(activity, R.id.bt_icon);
        assertEquals(BluetoothState.BluetoothStateType.Disconnected, tools(activity).getCurrentState());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp") // the contextual bar shows the photo item
    public void boschSyncRepliesBecomeWallsAlsoAfterACameraRoundTrip() throws Exception {
        BluetoothDevice glm = meter("BOSCH GLM 100 C", true);
        MainActivity activity = AppFixture.start();
        BluetoothSocket socket = connectClassic(activity, glm, BluetoothState.BluetoothStateType.Connected);
        startWall(activity, 0);

        OutputStream meter = shadowOf(socket).getInputStreamFeeder();
        // The two replies come from MtProtocolImplTest.syncReply; the test expects them to make a
        // single wall of 1500 mm, so the 1.5f becomes 1500 mm.
        meter.write(MtProtocolImplTest.syncReply(0, 1, 0f));
        meter.write(MtProtocolImplTest.syncReply(1, 0, 1.5f));
        meter.flush();
        AppFixture.waitFor(() -> room().getWalls().size() == 1);
        assertEquals(1500f, room().getWalls().get(0).getDisplayedLengthMM(), 0.01f);

        // a project photo: the camera covers the activity, which comes back without a restart
        nav(activity, R.id.nav_projects);
        gridItem(activity, R.id.projects_recview, 0).findViewById(R.id.item_thumbnail_iv).performLongClick();
        AppFixture.idle();
        actionItem(activity, R.id.context_item_take_photo);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Replays the lifecycle a camera launch causes: pause, stop, restart and start, with the
        // cancelled result delivered before resume, as on a device.
        AppFixture.controller.pause().stop().restart().start();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, new Intent());
        AppFixture.controller.resume();
        AppFixture.idle();

        nav(activity, R.id.nav_drawing);
        startWall(activity, 100);
        // The same feeder still works after the round trip: 2.2f gives 2200 mm on the second wall.
        meter.write(MtProtocolImplTest.syncReply(1, 0, 2.2f));
        meter.flush();
        AppFixture.waitFor(() -> room().getWalls().size() == 2);
        assertEquals(2200f, room().getWalls().get(1).getDisplayedLengthMM(), 0.01f);
    }

    @Test
    public void newerDistoFillsTheFocusedFieldAndConnectsAgainAfterADisconnect() throws Exception {
        BluetoothDevice disto = meter("DISTO X4", false);
        MainActivity activity = AppFixture.start();

        menu(activity, R.id.bt_icon);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        broadcast(BluetoothDevice.ACTION_FOUND, disto);
        BluetoothState state = tools(activity).getFullState();
        // The SDK connects asynchronously; the lambda polls the same BluetoothState object until
        // its LE device is present and connected.
        AppFixture.waitFor(() -> state.activeNewLeica != null
                && state.activeNewLeica.getConnectionState() == ch.leica.sdk.Devices.Device.ConnectionState.connected);

        DrawerSurfaceView dsv = startWall(activity, 0);
        pl.renranor.arcadia.drafter.AppFixture.typeMeasurement(activity, "2");
        AppFixture.doubleTap(dsv, dsv.getWidth() / 2f, dsv.getHeight() / 2f);
        tap(dsv, dsv.getWidth() / 2f + 20, dsv.getHeight() / 2f);
        click(activity, R.id.draw_element_properties_btn);
        // The properties dialog of the element just drawn is opened, and its first field is
        // focused so that the meter's reading goes there.
        android.widget.EditText field = AppFixture.dialogView(activity, "element_properties_fragment_tag")
                .findViewById(R.id.property1_et);
        field.requestFocus();

        // The SDK's Device keeps its socket in a private field named socket; reading it gives the
        // shadow socket to feed.
        java.lang.reflect.Field socketField = ch.leica.sdk.Devices.Device.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        OutputStream meter = shadowOf((BluetoothSocket) socketField.get(state.activeNewLeica)).getInputStreamFeeder();
        meter.write("0.245\n".getBytes("US-ASCII"));
        meter.flush();
        // The reading "0.245" is expected to land in the focused field exactly as sent.
        AppFixture.waitFor(() -> "0.245".equals(field.getText().toString()));

        // the icon disconnects the meter, which can then be connected again
        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("element_properties_fragment_tag")).dismiss();
        AppFixture.idle();
        // The first Device is kept, so that this object itself can be checked as disconnected
        // after the icon click.
        ch.leica.sdk.Devices.Device first = state.activeNewLeica;
        menu(activity, R.id.bt_icon);
        assertEquals(ch.leica.sdk.Devices.Device.ConnectionState.disconnected, first.getConnectionState());
        menu(activity, R.id.bt_icon);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        broadcast(BluetoothDevice.ACTION_FOUND, disto);
        // A new connection can create a new Device, so the state and the socket are looked up
        // again.
        BluetoothState again = tools(activity).getFullState();
        AppFixture.waitFor(() -> again.activeNewLeica != null
                && again.activeNewLeica.getConnectionState() == ch.leica.sdk.Devices.Device.ConnectionState.connected);
        startWall(activity, 100);
        meter = shadowOf((BluetoothSocket) socketField.get(again.activeNewLeica)).getInputStreamFeeder();
        meter.write("1.5\n".getBytes("US-ASCII"));
        meter.flush();
        AppFixture.waitFor(() -> room().getWalls().size() == 2);
        // The value 1.5 gives 1500 mm on the second wall, now through the LE path.
        assertEquals(1500f, room().getWalls().get(1).getDisplayedLengthMM(), 0.01f);
    }

    @Test
    public void newerDistoFoundSecondStaysConnectedPastTheFirstOnesConnectTimeout() throws Exception {
        BluetoothDevice first = meter("DISTO X4", false);
        // Made without meter(): the second device has no UUIDs and is not bonded, only named and
        // typed LE.
        BluetoothDevice second = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(second).setName("DISTO X3");
        shadowOf(second).setType(BluetoothDevice.DEVICE_TYPE_LE);
        MainActivity activity = AppFixture.start();

        menu(activity, R.id.bt_icon);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // the first one found fails to connect, with Bluetooth off for a moment; the second connects
        shadowOf(adapter).setEnabled(false);
        broadcast(BluetoothDevice.ACTION_FOUND, first);
        // The pause gives the first device's connection attempt time to fail while the adapter is
        // off.
        Thread.sleep(500);
        shadowOf(adapter).setEnabled(true);
        broadcast(BluetoothDevice.ACTION_FOUND, second);
        BluetoothState state = tools(activity).getFullState();
        // The wait ends only when the second device's address is the active, connected one, not
        // merely when any device connects.
        AppFixture.waitFor(() -> state.activeNewLeica != null && second.getAddress().equals(state.activeNewLeica.getDeviceID())
                && state.activeNewLeica.getConnectionState() == ch.leica.sdk.Devices.Device.ConnectionState.connected);
        ch.leica.sdk.Devices.Device active = state.activeNewLeica;

        Thread.sleep(16_000); // the SDK's connect timeout is 15 s
        AppFixture.idle();
        // Once the timeout has passed, the second device must still be connected, so the first
        // attempt's timeout does not close the later connection.
        assertEquals(ch.leica.sdk.Devices.Device.ConnectionState.connected, active.getConnectionState());
    }
}
