/*
 * Tests of what main does around the page: the settings panel's pickers and buttons, GPS and
 * compass readings read back through the page bridge, and the bridge's helpers that start other
 * apps or show messages. They also cover the exit dialog and the answer to certificate errors.
 * Each test starts main through MainScreen and checks dialogs, toasts, started intents and fields.
 */
package org.valtedor.altervista.mysondygo;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The panel's pickers, position and compass, the page's helpers, exit, certificates. */
public class PageTest extends MainScreen {
    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void pickersFillTheirFieldsAndPanelButtonsWork() throws Exception {
        start();
        page().setting();
        ShadowLooper.idleMainLooper();
        act.findViewById(R.id.mybatcur).performClick();
        answer(AlertDialog.BUTTON_NEUTRAL);
        act.findViewById(R.id.lcd).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        act.findViewById(R.id.aprsName).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Each picker stores its choice in a field as well as in the text: the neutral button
        // gives Type 2 and batcurvy 2, the positive button gives SH1106 and lcdy 1, and the
        // negative button gives APRS and aprsNameType 1.
        assertEquals("Type 2", text(R.id.mybatcur));
        assertEquals("SH1106", text(R.id.lcd));
        assertEquals("APRS", text(R.id.aprsName));
        assertEquals(2, act.batcurvy);
        assertEquals(1, act.lcdy);
        assertEquals(1, act.aprsNameType);

        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(act).setCurrentFocus(act.findViewById(R.id.myCall));
        imm.showSoftInput(act.findViewById(R.id.myCall), 0);
        // A tap on the panel background while a field has focus must hide the soft keyboard.
        act.findViewById(R.id.settinglay).performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        click("Back");
        assertEquals(GONE, shown(R.id.settinglay));
    }

    /**
     * With the GPS provider off, starting main shows the GPS dialog.
     */
    @Test
    public void gpsOffAtStartShowsTheDialog() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertTrue(dialog().startsWith("ValteDor GO needs GPS to connect."));
    }

    @Test
    public void gpsFixAndCompassReachThePage() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetometer);
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.25);
        // A simulated fix reaches the page through getLat and getLon.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(45.5f, page().getLat(), 0);
        assertEquals(9.25f, page().getLon(), 0);

        // The first reading is gravity and goes to the accelerometer; the other three go to the
        // magnetometer, and each event gets a later timestamp.
        float[][] readings = {{0, 0, 9.81f}, {0, 20, -40}, {20, 0, -40}, {20, 1, -40}};
        for (int i = 0; i < readings.length; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(i == 0 ? accelerometer : magnetometer).setValues(readings[i]).setTimestamp(i + 1).build());
        }
        // north (0) is no change, west (270) is, a 3 degree turn is not
        assertEquals("[javascript:receivec(270.0)]", Pages.calls.toString());
        // Main's listener is the first in the sensor manager's list, and its accuracy callback is
        // what ceckQuality reports: 0 for low and 1 for high.
        SensorEventListener listener = shadowOf(sm).getListeners().get(0);
        listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(0, page().ceckQuality());
        listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(1, page().ceckQuality());
    }

    /** The phone has an app for the intent. */
    void handled(Intent intent) {
        // Registers an app for the intent so that the package manager can resolve it; the package
        // and class names are arbitrary.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "maps.app";
        info.activityInfo.name = "maps.app.Map";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void pageHelpersStartTheirIntents() throws Exception {
        start();
        // go builds a navigation intent held to the maps package, with a space after the comma in
        // q, while geo passes its URI through. filterEquals compares the intents but not their
        // extras.
        Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=45.5, 9.25")).setPackage("com.google.android.apps.maps");
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.5,9.25?q=45.5,9.25(ME123)"));
        handled(nav);
        handled(geo);
        page().go("45.5", "9.25");
        assertTrue(nav.filterEquals(started()));
        page().geo("geo:45.5,9.25?q=45.5,9.25(ME123)");
        assertTrue(geo.filterEquals(started()));
        page().sendMail("ME123", "M20", "45.5", "9.25");
        // sendMail starts a chooser, so the share intent and its text sit in the chooser's
        // EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("M20: ME123 (Lat: 45.5 Lon: 9.25)\n\nTracked by ValteDor GO", share.getStringExtra(Intent.EXTRA_TEXT));
        page().browser();
        assertEquals("https://tracker-project.example", started().getDataString());
        page().browsera();
        assertEquals("https://www.openstreetmap.org", started().getDataString());
        page().browserb();
        assertEquals("https://tracker-project.example?topay=1", started().getDataString());

        // The bridge's message helpers: tostino toasts its text, connectFrom1 toasts the
        // connection, and attesaStart and attesaEnd show and hide the wait panel.
        page().tostino("Hello");
        assertEquals("Hello", toast());
        page().connectFrom1();
        assertEquals("TTGO connected!", toast());
        page().attesaStart("Wait");
        ShadowLooper.idleMainLooper();
        assertEquals(VISIBLE, shown(R.id.attesalay));
        assertEquals("Wait", text(R.id.attesamess));
        page().attesaEnd();
        ShadowLooper.idleMainLooper();
        assertEquals(GONE, shown(R.id.attesalay));
        // connectFrom runs on another thread, as page calls through a JavaScript interface do. Its
        // dialog appears once the looper idles, and the positive answer opens serial.
        Thread bridge = new Thread(page()::connectFrom);
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(serial.class.getName(), started().getComponent().getClassName());
    }

    /**
     * blueatt records that Bluetooth was already on at launch. Confirming exit finishes main and
     * turns the adapter off when blueatt is false, but leaves the adapter on when blueatt is true.
     */
    @Test
    public void backAsksToExitAndTurnsBluetoothOffOnlyIfItWasOff() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        start();
        act.onBackPressed();
        assertEquals("Are you sure you want to exit?", dialog());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(adapter.isEnabled());
        assertTrue(act.isFinishing());

        shadowOf(adapter).setEnabled(true);
        global.blueatt = true;
        // Calling start again builds a fresh main on a new socket.
        start();
        act.onBackPressed();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void backWithThePanelOpenClosesIt() throws Exception {
        start();
        settings();
        // With the panel open, back closes the panel and shows no exit dialog.
        act.onBackPressed();
        assertEquals(GONE, shown(R.id.settinglay));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void certificateErrorAsksAndNeverProceeds() throws Exception {
        start();
        final boolean[] proceeded = {false}, cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        WebView map = act.findViewById(R.id.map);
        // An expired certificate is reported with its own message. After the positive answer the
        // handler is cancelled, and proceed is never called.
        shadowOf(map).getWebViewClient().onReceivedSslError(map, handler,
                new SslError(SslError.SSL_EXPIRED, new SslCertificate("map", "CA", "2020", "2021"), "https://unpkg.com"));
        assertEquals("The certificate has expired. Please, update your ValteDor Server!", dialog());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(proceeded[0]);
        assertTrue(cancelled[0]);
    }
}
