/*
 * Shared fixture for LinkTest and PageTest. Pages records the page calls, and resetGlobals points
 * global.thisdevice at a shadow device. start creates an RFCOMM socket for that device with the
 * UUID that BluetoothSerial uses. The tests rely on the shadow handing BluetoothSerial this same
 * socket, so feed writes into what main reads and sent reads what main writes. The remaining
 * members are polling and lookup helpers.
 */
package org.valtedor.altervista.mysondygo;

import static android.view.View.GONE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The main screen connected to a bonded board whose lines the tests feed through the socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.Pages.class)
public abstract class MainScreen {

    /** Keeps every page call, where the plain shadow keeps the last. */
    @Implements(WebView.class)
    public static class Pages extends ShadowWebView {
        /**
         * The list is static so that the shadow and the tests share it, and resetGlobals clears it
         * before each test. It is copy-on-write because the until loops read it while page calls
         * may be added elsewhere.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void loadUrl(String url) {
            calls.add(url);
            super.loadUrl(url);
        }
    }

    ActivityController<main> controller;
    main act;
    BluetoothDevice ttgo = ShadowBluetoothDevice.newInstance("24:0A:C4:00:00:01");
    BluetoothSocket socket;
    /**
     * Holds the bytes already drained from the sink, so sent returns the whole history rather than
     * only the new bytes.
     */
    private final StringBuilder written = new StringBuilder();

    @Before
    public void resetGlobals() {
        Pages.calls.clear();
        global.device.clear();
        global.thisdevice = ttgo;
        global.blueatt = false;
        global.firmwareVersion = 0;
        global.firmwareUpdated = true;
        global.myCall = "MYCALL";
    }

    void start() throws IOException {
        socket = ttgo.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        controller = Robolectric.buildActivity(main.class).setup();
        act = controller.get();
        // Waits for the connected broadcast from BluetoothSerial's thread, then fires the
        // page-finished callback by hand so that main goes on as though the map page had loaded.
        until(() -> act.connected);
        WebView map = act.findViewById(R.id.map);
        shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/");
    }

    /**
     * The settings reply as the board would send it; LinkTest checks each of its fields.
     */
    static final String SETTINGS = "3/403.000/1/21/22/16/25/3/7/8/9/10/IU1ABC/500/35/2950/4180/1/1/1/4/2.30/o";

    /** Opens the settings panel and answers it as the board does. */
    void settings() throws IOException {
        page().setting();
        ShadowLooper.idleMainLooper();
        feed(SETTINGS);
        until(() -> shown(R.id.attesalay) == GONE);
    }

    main.WebAppInterface page() {
        // Returns the object that main registered as the page's "Android" JavaScript interface.
        return (main.WebAppInterface) shadowOf((WebView) act.findViewById(R.id.map)).getJavascriptInterface("Android");
    }

    /** A line from the board. */
    void feed(String line) throws IOException {
        // BluetoothSerial cuts lines at '\n' and passes on the bytes up to and including it, so
        // the handler gets this line together with its "\r\n".
        shadowOf(socket).getInputStreamFeeder().write((line + "\r\n").getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** All the app has written to the board so far. */
    String sent() {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        try {
            while (sink.available() > 0) written.append((char) sink.read());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return written.toString();
    }

    static void until(BooleanSupplier done) {
        until(done, 5000);
    }

    /**
     * Polls in real time, idling the main looper on each pass so that work posted by
     * BluetoothSerial's thread runs. Once ms have passed, the assertion fails the test.
     */
    static void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return act.findViewById(id).getVisibility();
    }

    void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        // Looks only inside the settings panel and clicks the first view whose text contains
        // label; if none is found, the get throws.
        act.findViewById(R.id.settinglay).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static String toast() {
        // Idling first lets a toast that was only just posted be shown.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling after the click runs what the button's listener posted.
        ShadowLooper.idleMainLooper();
    }

    static Intent started() {
        // Takes the activity off Robolectric's queue, so each started activity is seen only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
