/*
 * Tests of main's link to the board, built on MainScreen's fixture. Each test starts main on the
 * shadow socket, feeds it board lines or calls the page bridge, then checks toasts, panels, page
 * calls and the bytes written back. Each command the app writes appears framed as o{...}o. Lines
 * are read on BluetoothSerial's own thread, so results are awaited with until.
 */
package org.valtedor.altervista.mysondygo;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Spinner;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Main and BluetoothSerial talking to the board. */
public class LinkTest extends MainScreen {
    @Test
    public void lostLinkToastsAndClosesThePanels() throws Exception {
        start();
        assertTrue(page().getConnected());
        page().setting();
        ShadowLooper.idleMainLooper();
        assertEquals(VISIBLE, shown(R.id.settinglay));
        // Closing the feeder ends the input stream, so readLines stops and broadcasts the
        // disconnect. Main turns that into a toast and hides both panels.
        shadowOf(socket).getInputStreamFeeder().close();
        until(() -> !act.connected);
        assertEquals("TTGO disconnected!", toast());
        assertEquals(GONE, shown(R.id.settinglay));
        assertEquals(GONE, shown(R.id.attesalay));
    }

    @Test
    public void pauseClosesTheLinkAndAFailedConnectToasts() throws Exception {
        start();
        controller.pause();
        assertFalse(socket.isConnected());
        // After pause BluetoothSerial has no output stream, so write throws and nothing reaches
        // the sink.
        page().setMute(1);
        assertEquals("", sent());
        boolean[] checked = {false};
        BroadcastReceiver silenceCheck = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checked[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(act).registerReceiver(silenceCheck, new IntentFilter(BluetoothSerial.BLUETOOTH_DISCONNECTED));
        controller.resume();
        // The resumed connect fails here, and main reports that as not connected.
        until(() -> "TTGO not connected!".equals(toast()));
        assertFalse(act.connected);
        // The resume's 2 s silence check reports here, not in a later test's screen.
        until(() -> checked[0], 4000);
        LocalBroadcastManager.getInstance(act).unregisterReceiver(silenceCheck);
    }

    @Test
    public void silentLinkOnResumeCountsAsLost() throws Exception {
        start();
        controller.pause();
        // After the shadow is reset the resume is expected to connect, but no line follows, so the
        // link is reported as lost rather than failed.
        ShadowBluetoothDevice.reset();
        controller.resume();
        until(() -> "TTGO disconnected!".equals(toast()), 4000);
    }

    @Test
    public void eachLineReachesThePage() throws Exception {
        start();
        // Only this first line yields two page calls, StopSond then receiveSond; each later line
        // adds one.
        feed("0/RS41/403.000/-118/0/3900/1/2.30/o");
        until(() -> Pages.calls.size() == 2);
        assertEquals("javascript:StopSond()", Pages.calls.get(0));
        // Values are reformatted on the way to the page: 403.000 becomes 403.0 and 2.30 becomes
        // 2.3. The leading 0 stays 0, while the leading 2 and 1 in the lines below reach the page
        // as 1 and 2.
        assertEquals("javascript:receiveSond(0,\"RS41\",403.0,\"\",0.0,0.0,0.0,0.0,-118.0,0,0,0,0,1,0.0,0.0,0.0,2.3)", Pages.calls.get(1));
        assertEquals("BATTERY (3900mV)", text(R.id.batt));
        feed("2/M20/404.500/ME1234/-80/1/-300/3800/2/2.30/o");
        until(() -> Pages.calls.size() == 3);
        assertEquals("javascript:receiveSond(1,\"M20\",404.5,\"ME1234\",0.0,0.0,0.0,0.0,-80.0,1,-300,0,0,2,0.0,0.0,0.0,2.3)", Pages.calls.get(2));
        // The offset keeps its sign, so -300 shows as "(-300Hz)" and 1200 below shows as
        // "(+1200Hz)".
        assertEquals("(-300Hz)", text(R.id.ofsdisp));
        feed("1/RS41/403.001/T1234567/45.07/7.68/1234.5/5.5/-72/0/1200/12/0/3700/1/0/0/0/2.30/o");
        until(() -> Pages.calls.size() == 4);
        assertEquals("javascript:receiveSond(2,\"RS41\",403.001,\"T1234567\",45.07,7.68,1234.5,5.5,-72.0,0,1200,12,0,1,0.0,0.0,0.0,2.3)", Pages.calls.get(3));
        assertEquals("(+1200Hz)", text(R.id.ofsdisp));
        assertEquals("BATTERY (3700mV)", text(R.id.batt));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void oldFirmwareLineReachesThePageWithOneNotice() throws Exception {
        start();
        // These lines have 16 fields against the newer 20. They still reach the page, with 0.0
        // where the newer line has 5.5 and 2.30. Only one update notice is shown for both lines.
        feed("1/RS41/403.001/T1234567/45.07/7.68/1234.5/-72/0/1200/12/0/3700/1/0/o");
        feed("1/RS41/403.001/T1234567/45.07/7.68/1234.5/-72/0/1200/13/0/3700/1/0/o");
        until(() -> Pages.calls.size() == 2);
        assertEquals("javascript:receiveSond(2,\"RS41\",403.001,\"T1234567\",45.07,7.68,1234.5,0.0,-72.0,0,1200,12,0,1,0.0,0.0,0.0,0.0)", Pages.calls.get(0));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog().startsWith("Please, update your TTGO firmware to version 2.3"));
    }

    @Test
    public void radioCommandsReachTheBoard() throws Exception {
        start();
        page().setFreq("404.500");
        page().setType("3");
        page().setBoth("402.000", "5");
        page().setMute(1);
        // setBoth packs the frequency and the type into one frame, while each of the other setters
        // sends its own frame.
        assertEquals("o{f=404.500}oo{tipo=3}oo{f=402.000tipo=5}oo{mute=1}o", sent());
    }

    @Test
    public void settingsPanelAsksAndFillsEveryField() throws Exception {
        start();
        page().setting();
        ShadowLooper.idleMainLooper();
        assertEquals("Receiving from TTGO", text(R.id.attesamess));
        assertEquals(VISIBLE, shown(R.id.settinglay));
        assertEquals("o{?}o", sent());
        feed(SETTINGS);
        until(() -> shown(R.id.attesalay) == GONE);
        // The fields follow SETTINGS in order: 21, 22, 16 and 25, then the five spinner positions
        // 3, 7, 8, 9 and 10, the call sign, 500, 35, 2950 and 4180. Its three 1 fields show as
        // Type 1, SH1106 and APRS, and its version shows in the title as (2.3).
        int[] ids = {R.id.oledsda, R.id.oledscl, R.id.oledrst, R.id.myled, R.id.mybat, R.id.mybatmin, R.id.mybatmax,
                R.id.myCall, R.id.ofs, R.id.mybuz, R.id.mybatcur, R.id.lcd, R.id.aprsName, R.id.oledtitle};
        String[] values = {"21", "22", "16", "25", "35", "2950", "4180", "IU1ABC", "500", "4", "Type 1", "SH1106", "APRS",
                "SETTINGS (2.3)"};
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(ids[i]));
        int[] spinners = {R.id.rs41rx, R.id.m20rx, R.id.m10rx, R.id.pilotrx, R.id.dfmrx};
        int[] selected = {3, 7, 8, 9, 10};
        for (int i = 0; i < 5; i++) assertEquals(selected[i], ((Spinner) act.findViewById(spinners[i])).getSelectedItemPosition());
        // A line that starts with 3 but is too short to be a settings reply is expected to make
        // the app send the query again.
        feed("3/403.000/1/21/o");
        until(() -> sent().equals("o{?}oo{?}o"));
    }

    @Test
    public void settingsPanelClosesWithoutReply() throws Exception {
        start();
        page().setting();
        // A reply that comes 5 s late still closes the wait panel. With no reply at all, the panel
        // is still open at 9 s of looper time and closed by 11 s.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        feed(SETTINGS);
        until(() -> shown(R.id.attesalay) == GONE);
        page().setting();
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(VISIBLE, shown(R.id.settinglay));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(GONE, shown(R.id.settinglay));
    }

    @Test
    public void saveSendsOnlyChangedValuesAndStoresTheCallSign() throws Exception {
        start();
        settings();
        click("Save");
        assertEquals("Saved on TTGO", toast());
        ((android.widget.EditText) act.findViewById(R.id.mybatmin)).setText("3000");
        ((android.widget.EditText) act.findViewById(R.id.myCall)).setText(" iu1/abc ");
        click("Save");
        // The save with nothing changed sent nothing. Now only the two edited values go out,
        // joined by a slash. The call sign is trimmed, upper-cased and has its slash turned into a
        // dash before it is sent and stored.
        assertEquals("o{?}oo{vBatMin=3000/myCall=IU1-ABC}o", sent());
        assertEquals(GONE, shown(R.id.settinglay));
        assertEquals("IU1-ABC", RuntimeEnvironment.getApplication().getSharedPreferences("org.valtedor.altervista.mysondygo", 0)
                .getString("org.valtedor.altervista.mysondygo.myCall", null));
    }

    @Test
    public void savePinChangeAsksRestartAndBadNumberErrs() throws Exception {
        start();
        settings();
        ((android.widget.EditText) act.findViewById(R.id.oledsda)).setText("4");
        click("Save");
        // Changing oledsda asks for confirmation, and nothing is sent before the positive answer.
        // A value that is not a number is refused with a toast and sends nothing.
        assertEquals("Some values requires a restart, are you sure?", dialog());
        assertEquals("o{?}o", sent());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("o{?}oo{oled_sda=4}o", sent());
        ((android.widget.EditText) act.findViewById(R.id.oledsda)).setText("x");
        click("Save");
        assertEquals("Errors, check the values", toast());
        assertEquals("o{?}oo{oled_sda=4}o", sent());
    }

    @Test
    public void resetSendsReStoresMycallAndReopensSerial() throws Exception {
        start();
        global.myCall = "IU1ABC";
        click("Reset");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Reset sends Re and puts MYCALL back both in global and in preferences; a later loss of
        // the link is expected to reopen serial.
        assertEquals("o{Re}o", sent());
        assertEquals("MYCALL", global.myCall);
        assertEquals("MYCALL", RuntimeEnvironment.getApplication().getSharedPreferences("org.valtedor.altervista.mysondygo", 0)
                .getString("org.valtedor.altervista.mysondygo.myCall", null));
        shadowOf(socket).getInputStreamFeeder().close();
        until(() -> {
            Intent next = started();
            return next != null && next.getComponent().getClassName().equals(serial.class.getName());
        }, 4000);
    }

    @Test
    public void tuneWithASignalGivesItsOffset() throws Exception {
        start();
        feed("1/RS41/403.001/T1234567/45.07/7.68/1234.5/5.5/-72/0/1200/12/0/3700/1/0/0/0/2.30/o");
        // This line makes main report receiving. Tuning then sends tune=1 with offset 0, and
        // within 7 s it reports the line's 1200 Hz offset and sends it back with tune=0.
        until(() -> act.receiving);
        click("Tune");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("o{tune=1/freqofs=0}o", sent());
        until(() -> dialog().startsWith("Tuned!"), 7000);
        assertEquals("Tuned! The Offset now is  1200Hz.", dialog());
        assertEquals("o{tune=1/freqofs=0}oo{tune=0/freqofs=1200}o", sent());
    }

    @Test
    public void tuneWithoutSignalTriesBothSidesAndSaysSo() throws Exception {
        start();
        feed("0/RS41/403.000/-118/0/3900/1/2.30/o");
        until(() -> Pages.calls.size() == 2);
        click("Tune");
        answer(AlertDialog.BUTTON_POSITIVE);
        // With no signal the frequency is stepped to 402.8, 403.4 and 402.8 around 403.000. Tuning
        // then ends with offset 0 and a no-signal message; up to 25 s of real time is allowed.
        until(() -> dialog().startsWith("No signal found at 403.000MHz"), 25000);
        assertEquals("o{tune=1/freqofs=0}oo{f=402.8}oo{f=403.4}oo{f=402.8}oo{tune=0/freqofs=0}o", sent());
    }
}
