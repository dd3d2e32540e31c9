package org.valtedor.altervista.mysondygo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start, in its host Robolectric. This class stands in for the phone and its user: a
 * phone whose Bluetooth is off and has a bonded ValteDorGO board (the TtgoBoard stand-in, with a
 * sonde on the air), a user who presses OK, grants the permissions and accepts Bluetooth. It starts
 * the launcher, follows each screen it opens and prints what the screens show. No asserts: it is
 * not a test, and the plain test run skips it. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PrintingWebView.class)
public class StartApp {

    /** Prints each page call main makes. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Override
        @Implementation
        protected void loadUrl(String url) {
            System.out.println("  page call: " + url);
            super.loadUrl(url);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private int toasts, dialogs;

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice ttgo = ShadowBluetoothDevice.newInstance("24:0A:C4:00:00:01");
        shadowOf(ttgo).setName("ValteDorGO-0001");
        shadowOf(adapter).setBondedDevices(Collections.singleton(ttgo));
        TtgoBoard board = new TtgoBoard(ttgo);
        board.putOnAir(1, 403.0012, "T1234567", 45.0703, 7.6869, 1234.5);
        board.start();

        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        watch(screen, 500);
        System.out.println("user: OK");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen = open(started(3000));

        System.out.println("user: grants the permissions");
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(19, asked, new int[asked.length]);
        System.out.println("user: turns Bluetooth on");
        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        watch(screen, 1500);
        System.out.println("phone: discovery finds " + ttgo.getName());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ttgo));

        screen = open(started(1000));
        System.out.println("phone: the page has loaded");
        WebView map = screen.findViewById(R.id.map);
        shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/");
        watch(screen, 6000);
        show(screen.getWindow().getDecorView());
    }

    private Intent started(long wait) throws InterruptedException {
        for (long end = System.currentTimeMillis() + wait; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) return next;
        }
    }

    /** Starts the activity the intent names, as the phone does, and prints what it shows. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("screen: " + screen.getSimpleName());
        show(activity.getWindow().getDecorView());
        return activity;
    }

    /** Runs the screen for a while and prints each toast and dialog it shows. */
    private void watch(Activity screen, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app).getShownToasts().size() > toasts) {
                toasts = shadowOf(app).getShownToasts().size();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (ShadowDialog.getShownDialogs().size() > dialogs) {
                Dialog d = ShadowDialog.getShownDialogs().get(dialogs++);
                if (d instanceof AlertDialog) System.out.println("  dialog: " + shadowOf((AlertDialog) d).getTitle()
                        + ": " + shadowOf((AlertDialog) d).getMessage());
            }
        }
    }

    private void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
        }
    }
}
