/*
 * Robolectric tests of the launch activity mainmain, ClosingService and the serial search screen.
 * Each test drives one of them, then checks what Robolectric recorded as started, the static
 * global fields and shared preferences. resetGlobals runs first so that one test's values cannot
 * steer the next. search and found drive the Bluetooth side of the search.
 */
package org.valtedor.altervista.mysondygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The launch screen, the closing service and the device search. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The four permissions the search screen asks for. They are compared as a set, so the order of
     * the request does not matter.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void resetGlobals() {
        global.device.clear();
        global.thisdevice = null;
        global.blueatt = false;
        global.myCall = "MYCALL";
    }

    /**
     * Polls for about ms real milliseconds for the next started activity and returns its class
     * name, or null if none starts. Idling on each pass runs what other threads posted to the main
     * looper. The check comes before the deadline test, so ms = 0 still makes one pass.
     */
    String opened(long ms) {
        for (long end = System.currentTimeMillis() + ms; ; ) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next.getComponent().getClassName();
            if (System.currentTimeMillis() > end) return null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A first launch with Bluetooth off starts the closing service and shows a notice that cannot
     * be cancelled. Nothing opens until the notice is accepted, which stores "si" under the letto
     * key. A second launch with Bluetooth on sets blueatt and skips both the service and the
     * notice.
     */
    @Test
    public void firstLaunchShowsTheNoticeOnceThenOpensSerial() {
        shadowOf(adapter).setEnabled(false);
        Activity first = Robolectric.buildActivity(mainmain.class).setup().get();
        assertEquals(ClosingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(global.blueatt);
        assertEquals("MYCALL", ((TextView) first.findViewById(R.id.myCallt)).getText().toString());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(notice).isCancelable());
        assertNull(opened(2500));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("si", app.getSharedPreferences("org.valtedor.altervista.mysondygo", 0)
                .getString("org.valtedor.altervista.mysondygo.letto", null));
        assertEquals(serial.class.getName(), opened(3000));

        shadowOf(adapter).setEnabled(true);
        Robolectric.buildActivity(mainmain.class).setup();
        assertTrue(global.blueatt);
        // The first launch's service was already taken off the queue above, so null means the
        // second launch started none.
        assertNull(shadowOf(app).getNextStartedService());
        // The count spans the whole test, so 1 is the first launch's notice and the second launch
        // showed no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(serial.class.getName(), opened(3000));
    }

    @Test
    public void removingTheTaskTurnsBluetoothOff() {
        shadowOf(adapter).setEnabled(true);
        // The service must turn the adapter off when the app's task is removed; the callback is
        // called by hand here.
        Robolectric.buildService(ClosingService.class).create().get().onTaskRemoved(new Intent());
        assertFalse(adapter.isEnabled());
    }

    /**
     * Builds a named shadow device; devices built without this helper stay unnamed.
     */
    BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Bluetooth on, the permissions granted and these devices bonded. */
    serial search(BluetoothDevice... bonded) {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        shadowOf(app).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(serial.class).setup().get();
    }

    /**
     * Delivers one discovery result, then idles so that the search screen's receiver has run
     * before the test asserts.
     */
    void found(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Refusing the permissions still leads to the request to enable Bluetooth, and cancelling that
     * request still opens main with no board chosen.
     */
    @Test
    public void refusedPermissionsAndBluetoothStillOpenMain() {
        shadowOf(adapter).setEnabled(false);
        serial screen = Robolectric.buildActivity(serial.class).setup().get();
        assertEquals(new HashSet<>(Arrays.asList(PERMISSIONS)),
                new HashSet<>(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)));
        screen.onRequestPermissionsResult(19, PERMISSIONS, new int[] {-1, -1, -1, -1});
        Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(screen).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(main.class.getName(), opened(0));
        assertNull(global.thisdevice);
    }

    /**
     * Only the bonded device with the board prefix enters global.device. A headset or unnamed
     * device found later opens nothing, while finding the board opens main. The prefix match
     * ignores case: this lower-case name and the mixed-case names in the later tests both pass.
     */
    @Test
    public void foundBondedDeviceOpensMain() {
        BluetoothDevice ttgo = device("valtedorgo-0001", "24:0A:C4:00:00:01");
        search(ttgo, device("Headset", "00:11:22:33:44:55"), ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"));
        assertEquals(Arrays.asList(ttgo), global.device);
        assertTrue(adapter.isDiscovering());
        found(device("Headset", "00:11:22:33:44:55"));
        found(ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"));
        assertNull(opened(0));
        found(ttgo);
        assertEquals(main.class.getName(), opened(0));
        assertEquals(ttgo, global.thisdevice);
        assertTrue(global.height.endsWith("px"));
    }

    /**
     * The shadow's createBond succeeds and the device reads as bonded at once, yet main opens only
     * when the bond-state broadcast reports BOND_BONDED.
     */
    @Test
    public void foundUnbondedDeviceIsBondedThenOpensMain() {
        BluetoothDevice ttgo = device("ValteDorGO-0002", "24:0A:C4:00:00:02");
        shadowOf(ttgo).setCreatedBond(true);
        search();
        found(ttgo);
        assertEquals(BluetoothDevice.BOND_BONDED, ttgo.getBondState());
        assertNull(opened(0));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, ttgo)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals(main.class.getName(), opened(0));
        assertEquals(ttgo, global.thisdevice);
    }

    /**
     * Without setCreatedBond the shadow's createBond fails and main opens at once. In the second
     * search a BOND_NONE broadcast also opens main, with no board chosen.
     */
    @Test
    public void bondThatFailsToStartOrIsRefusedOpensMain() {
        search();
        found(device("ValteDorGO-0003", "24:0A:C4:00:00:03"));
        assertEquals(main.class.getName(), opened(0));

        BluetoothDevice ttgo = device("ValteDorGO-0004", "24:0A:C4:00:00:04");
        shadowOf(ttgo).setCreatedBond(true);
        search();
        found(ttgo);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, ttgo)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertEquals(main.class.getName(), opened(0));
        assertNull(global.thisdevice);
    }

    /**
     * Passing a duration moves the looper clock, so the search timeout is reached without real
     * waiting: nothing has opened at 10 s, and main is open by 11 s.
     */
    @Test
    public void nothingFoundOpensMainAfterElevenSeconds() {
        search();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(opened(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(main.class.getName(), opened(0));
        assertNull(global.thisdevice);
    }
}
