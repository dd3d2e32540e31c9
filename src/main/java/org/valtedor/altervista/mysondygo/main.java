/*
 * Runs the main screen of a radiosonde tracker: a full-screen WebView map page plus a settings
 * panel for a receiver device reached over Bluetooth serial. Text lines from the device arrive in
 * doRead and go to printRec, which splits them by their leading type digit. Status frames are
 * forwarded to the page's JavaScript, and a settings reply fills the panel. Commands go back
 * through sendBlue, framed as o{...}o. The page calls back through WebAppInterface for GPS
 * position, compass quality, link state, toasts, sharing and the same device commands. Link state
 * lives in shared flags (connected, receiving, requestres, requestres1), which the broadcast
 * receivers, the restart and reset dialogs and the tuning threads all read and write.
 */
package org.valtedor.altervista.mysondygo;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class main extends AppCompatActivity {
    TextView fw;
    ProgressBar attesa, barraprinc;
    LocationListener locationListener;
    /**
     * Owns the Bluetooth serial link; its message handler passes each received chunk to doRead,
     * and this activity's onResume and onPause are forwarded to it.
     */
    BluetoothSerial bluetoothSerial;
    BroadcastReceiver broadcastReceiverCona, broadcastReceiverDisCona, broadcastReceiverFaila;
    RelativeLayout mySetting;
    /**
     * Settings-panel inputs; saveSetting parses sda through mybatmax as integers, so an empty or
     * non-numeric entry in any of them makes the whole save fail, while mybatcur, mylcd and
     * aprsNamet are only labels set by the choice dialogs.
     */
    EditText sda, scl, rst, myled, mybuz, mybat, mybatmin, mybatmax, mybatcur, mylcd, aprsNamet, myCallt, ofs;
    /**
     * Receive-bandwidth choosers, one per sonde type; the selected position itself is the value
     * compared with the stored index fields and sent to the device.
     */
    Spinner rs41rx, m20rx, m10rx, pilrx, dfmrx;
    LinearLayout attesalay, m10layout;
    TextView batcor, ofsdisp, myCallt1, attesamess;
    LocationManager locationManager;
    SensorManager sensorManager;
    SensorEventListener sensorListener;
    ImageView titoloLucx, titoloLuc2;
    Runnable runnable;
    /**
     * Latest GPS fix, written by MyLocationListener and read by the page through getLat and
     * getLon; both stay 0 until the first fix arrives.
     */
    float myLat = 0, myLon = 0;
    float scale;//density
    /**
     * Static reference to this activity, used as the context for dialogs built inside listeners,
     * background threads and the JavaScript bridge.
     */
    static Activity CurrentActivitiy;
    private Sensor mAccelerometer, mMagnetometer;
    /**
     * Last accelerometer and magnetometer readings; the compass only computes a heading once both
     * Set flags are true, so at least one event from each sensor is needed first.
     */
    private float[] mLastAccelerometer = new float[3], mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false, mLastMagnetometerSet = false;
    private float[] mR = new float[9], mOrientation = new float[3];
    /**
     * Heading last pushed to the page, in degrees from 0 to 360; it is the reference for the
     * change threshold in onSensorChanged.
     */
    float azimuthInDegressPrec = 0;
    /**
     * Compass quality returned to the page by ceckQuality: 1 for medium or high magnetometer
     * accuracy, 0 for low accuracy or an accuracy event from another sensor; it starts at 1.
     */
    int quality = 1;
    WebView mWebView;
    /**
     * javascriptOk and pageFinish become true in onPageFinished; connected follows the Bluetooth
     * broadcasts and is cleared by restart, reset, failure and disconnection.
     */
    boolean javascriptOk = false, connected = false, pageFinish = false;
    int batcurvy = 0, lcdy = 0;
    /**
     * Time of the last received chunk or of the page load, in milliseconds; onResume treats two
     * seconds without an update as a lost link.
     */
    long mil;
    /**
     * True after a status frame of type 1 or 2, false after a type 0 frame or a restart or reset
     * request; the tuning sequence polls it to decide whether a step found the signal.
     */
    boolean  receiving=false;
    /**
     * Offset in Hz from the latest type 1 or 2 frame, reset to 0 by type 0 and type 3 frames; tune
     * reads it as the measured offset.
     */
    int ofsAtt = 0;
    /**
     * Call sign as last reported by the device in a settings reply; saveSetting sends myCall= only
     * when the edited value differs from it.
     */
    String myCall = "MYCALL";
    String received, htmlText;
    /**
     * Created on the main thread with the activity, so the attesachk countdown runs there even
     * when attesachk is called from the bridge thread.
     */
    Handler handler1 = new Handler();
    /**
     * Ticks counted by attesachk; reset to 0 when the countdown ends or a settings reply arrives.
     */
    int cont = 0;
    int attTipo = 1;
    /**
     * Value taken from field 2 of each status frame and treated as MHz; tune shows it in its
     * dialog and offsets every retune command from it.
     */
    double attFreq = 404.6;

    /**
     * Mirrors of the device's pin settings, overwritten by a type 3 settings reply; saveSetting
     * compares the edited values with these and sends only the differences.
     */
    int oled_sda = 21, oled_scl = 22, oled_rst = 16, led_pout = 25, buz_pin = 0, battery = 35;
    /**
     * Bandwidth indexes per sonde type, stored as spinner positions.
     */
    int rs41rxbw = 1, m20rxbw = 7, m10rxbw = 7, pilrxbw = 7, dfmrxbw = 6;
    /**
     * vBatType, lcd and aprsName hold the device's values, while batcurvy, lcdy and aprsNameType
     * hold the user's current dialog choice; a difference between a pair is what saveSetting
     * sends.
     */
    int aprsName = 0, freqofs = 0, vBat = 0, vBatMin = 2950, vBatMax = 4180, vBatType = 0, aprsNameType = 0, lcd = 0;

    /**
     * requestres and requestres1 record that a restart or reset was requested, so the next
     * disconnect reopens the serial screen and a connect event is not taken as connected;
     * avvFirmwareMostrato stops the firmware notice from repeating until a disconnect or an
     * outdated settings reply clears it.
     */
    boolean requestres = false, requestres1 = false, avvFirmwareMostrato = false;
    /**
     * Firmware version from which the device counts as current; lower versions trigger
     * avvisoFirmware and, for type 1 frames, the older field layout in printRec.
     */
    double CURRENT_FIRMWARE = 2.3;

    /**
     * Binds the views, starts GPS, sensors and Bluetooth, registers the link receivers and loads
     * the map page. The page load starts last, and calls into its JavaScript only begin once
     * onPageFinished sets javascriptOk.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new KeyboardUtil(this, findViewById(R.id.settinglay));
        scale = this.getResources().getDisplayMetrics().density;
        mySetting = findViewById(R.id.settinglay);
        attesalay = findViewById(R.id.attesalay);
        m10layout = findViewById(R.id.rad2);
        titoloLucx = findViewById(R.id.titolotopLuce);
        sda = findViewById(R.id.oledsda);
        scl = findViewById(R.id.oledscl);
        rst = findViewById(R.id.oledrst);
        myled = findViewById(R.id.myled);
        mybuz = findViewById(R.id.mybuz);
        mybat = findViewById(R.id.mybat);
        mybatmin = findViewById(R.id.mybatmin);
        mybatmax = findViewById(R.id.mybatmax);
        mybatcur = findViewById(R.id.mybatcur);
        mylcd = findViewById(R.id.lcd);
        rs41rx = findViewById(R.id.rs41rx);
        m20rx = findViewById(R.id.m20rx);
        m10rx = findViewById(R.id.m10rx);
        pilrx = findViewById(R.id.pilotrx);
        dfmrx = findViewById(R.id.dfmrx);
        aprsNamet = findViewById(R.id.aprsName);
        myCallt = findViewById(R.id.myCall);
        ofs = findViewById(R.id.ofs);

        batcor = findViewById(R.id.batt);
        ofsdisp = findViewById(R.id.ofsdisp);
        fw = findViewById(R.id.oledtitle);

        // A 1 ms alpha change, repeated without end and reversed each time, makes the title light
        // switch between visible and invisible instead of fading.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setStartOffset(500);
        anim.setDuration(1);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        titoloLucx.startAnimation(anim);

        myCallt1 = findViewById(R.id.myCallt);
        // Shows the call sign held in global when one is set; an empty value leaves the layout's
        // default text.
        if (!global.myCall.equals("")) myCallt1.setText(global.myCall);

        CurrentActivitiy = main.this;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();

        // Without GPS the dialog only informs the user and no updates are requested here; onResume
        // still tries to request them on every resume.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(main.this);
            builder.setCancelable(false);
            builder.setTitle("GPS Disabled");
            builder.setMessage("ValteDor GO needs GPS to connect. Please enable GPS first in your smartphone settings then reconnect.");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            try {
                // Asks for updates no more often than every 1000 ms or 1 m of movement; a missing
                // location permission raises SecurityException, which is only logged, leaving
                // myLat and myLon at 0.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new MyCompasslistener();

        // Both sensors are needed for a heading; the listener is registered in onResume and
        // removed in onPause, so it only runs while this screen is in front.
        mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Each chunk the serial link delivers is passed to doRead, and its return value goes back
        // to the link.
        bluetoothSerial = new BluetoothSerial(this, new BluetoothSerial.MessageHandler() {
            @Override
            public int read(int bytes, byte[] buffer) {
                return doRead(bytes, buffer);
            }
        });

        broadcastReceiverCona = new main.broadcastReceiverCon();
        broadcastReceiverDisCona = new main.broadcastReceiverDisCon();
        broadcastReceiverFaila = new main.broadcastReceiverFail();

        // Local broadcasts announce connect, disconnect and failure of the link; onResume can also
        // send the disconnect one itself. All three receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(main.this).registerReceiver(broadcastReceiverCona, new IntentFilter(BluetoothSerial.BLUETOOTH_CONNECTED));
        LocalBroadcastManager.getInstance(main.this).registerReceiver(broadcastReceiverDisCona, new IntentFilter(BluetoothSerial.BLUETOOTH_DISCONNECTED));
        LocalBroadcastManager.getInstance(main.this).registerReceiver(broadcastReceiverFaila, new IntentFilter(BluetoothSerial.BLUETOOTH_FAILED));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        attesa = findViewById(R.id.attesa);
        barraprinc = findViewById(R.id.barra);
        attesamess = findViewById(R.id.attesamess);

        attesa.getIndeterminateDrawable().setColorFilter(android.graphics.Color.GRAY, PorterDuff.Mode.MULTIPLY);
        barraprinc.getIndeterminateDrawable().setColorFilter(android.graphics.Color.GRAY, PorterDuff.Mode.MULTIPLY);

        titoloLuc2 = findViewById(R.id.imageView6);
        Animation anim2 = new AlphaAnimation(1.0f, 0.0f);
        anim2.setStartOffset(500);
        anim2.setDuration(1);
        anim2.setInterpolator(new LinearInterpolator());
        anim2.setRepeatCount(Animation.INFINITE);
        anim2.setRepeatMode(Animation.REVERSE);
        titoloLuc2.startAnimation(anim2);


        mWebView = findViewById(R.id.map);
        // The page is loaded against a file base URL; this setting lets its scripts make requests
        // to other origins, such as the https resources named in the page head.
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        // Cookies, including those on file-scheme pages, are accepted so values the page stores
        // are kept; they are written out in onPause, onBackPressed and onDestroy.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();

        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager
                .getInstance()
                .setAcceptCookie(true);

        // Cached copies are used before the network, so remote scripts and styles fetched once can
        // load again without connectivity.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Exposes WebAppInterface to the page's scripts as the global object Android; only its
        // @JavascriptInterface methods can be called from there.
        mWebView.addJavascriptInterface(new WebAppInterface(), "Android");

        webSettings.setUserAgentString("Android WebView");
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSaveFormData(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically (true);

        // Before Lollipop cookies are persisted through CookieSyncManager; from Lollipop on,
        // third-party cookies are allowed for this WebView and flush writes them out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this).sync();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(mWebView);
            cookieManager.flush();
        }

        CookieManager.getInstance().getCookie("file://");

        // The page is built in code: relative res/ paths load the map script and styles from the
        // app's assets, the hidden mydata div carries global.version in a data attribute, and
        // global.height sets the container height while the width is fixed at 480 px to match the
        // viewport tag.
        htmlText = "<html><head>" +
                "<meta name=\"viewport\" content=\"width=480, user-scalable=0, user-scalable=no\"/>" +
                "<link rel=\"stylesheet\" href=\"https://unpkg.com/leaflet@1.5.1/dist/leaflet.css\" integrity=\"sha512-xwE/Az9zrjBIphAcBb3F6JVqxf46+CDLwfLMHloNu6KEQCAWi6HcDUbeOfBIptF7tcCzusKFjFw2yuvEpDL9wQ==\" crossorigin=\"\"/>" +
                "<script src=\"https://unpkg.com/leaflet@1.5.1/dist/leaflet.js\" integrity=\"sha512-GffPMF3RvMeYyc1LWMHtK8EbPv0iNZ8/oTtHPx9/cc2ILxQ+u905qIwdpULaqDkyBKgOaB57QTMg7ztg8Jm2Og==\" crossorigin=\"\"></script>" +
                "<link href=\"res/color-picker.min.css\" rel=\"stylesheet\" type=\"text/css\">" +
                "<link href=\"res/icono.min.css\" rel=\"stylesheet\" type=\"text/css\">" +
                 "<script type=\"text/javascript\" src=\"res/valteDorGo.min.js\"></script>" +
                "<script type=\"text/javascript\" src=\"res/color-picker.min.js\"></script>" +
                "</head>" +
                "<body style=\"overflow: hidden;\">" +
                "<div style=\"display: none;\" id= \"mydata\" data-myVer=\"" + global.version + "\">" +
                "</div>" +
                "<div id=\"main\" style=\"overflow: hidden; position: absolute; top:0; left:0; padding: 0; border: 0; width:480px; height:" + global.height + ";\">" +
                "<div id=\"map\" style=\"position: absolute; top: 0px; left: 0px; right: 0px; bottom: 180px; padding: 0; border: 0; overflow: hidden; \"></div>" +
                "</div>" +
                "</body>" +
                "</html>";

        // The asset base URL is what resolves the relative res/ paths. Loading runs
        // asynchronously, so the clients set just below still receive onPageFinished.
        mWebView.loadDataWithBaseURL("file:///android_asset/", htmlText, "text/html", "utf-8", null);

        mWebView.setWebViewClient(new WebViewClienta());
        mWebView.setWebChromeClient(new WebChromeClient());

    }

    /**
     * Frames a command and writes it to the link, e.g. f=404.6 becomes o{f=404.6}o. The bytes use
     * the platform default charset, and a write error is only logged, so callers get no signal
     * that the command was lost.
     */
    public void sendBlue(String setter) {
        String mess = "o{" + setter + "}o";
        byte[] mandare = mess.getBytes();
        try {
            bluetoothSerial.write(mandare);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridge called by the page's scripts. These methods run on a WebView background thread, so
     * each one that touches views or dialogs posts that work to the UI thread; the getters just
     * return the current shared field values.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void tostino(final String tost) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mostraToast(tost, Gravity.BOTTOM, 0, 230);
                }
            });
        }

        @JavascriptInterface
        public boolean getConnected() {
            return connected;
        }

        @JavascriptInterface
        public void connectFrom() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
            builder.setTitle("TTGO Disconnected!");
            builder.setMessage("Please turn ON your TTGO then press \"CONNECT\".");
            builder.setPositiveButton("Connect",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent a = new Intent(main.this, serial.class);
                            a.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(a);
                            finish();
                        }
                    });
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            });
        }

        @JavascriptInterface
        public void connectFrom1() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mostraToast("TTGO connected!", Gravity.BOTTOM, 0, 230);
                }
            });
        }

        @JavascriptInterface
        public float getLat() {

            return myLat;
        }

        @JavascriptInterface
        public float getLon() {

            return myLon;
        }

        @JavascriptInterface
        public void setting() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (javascriptOk) {
                        sda.setText("");
                        scl.setText("");
                        rst.setText("");
                        myled.setText("");
                        mybuz.setText("");
                        mybat.setText("");
                        mybatmin.setText("");
                        mybatmax.setText("");
                        aprsNamet.setText("");
                        myCallt.setText("");
                        ofs.setText("");
                        ofsdisp.setText("(" + 0 + "Hz)");
                        batcor.setText("BATTERY" + " (" + 0 + "mV)");
                        fw.setText("SETTINGS");

                        mybatcur.setText("");
                        mylcd.setText("");
                        lcdy = 0;
                        vBatType = 0;
                        batcurvy = 0;

                        attesamess.setText("Receiving from TTGO");
                        attesalay.setVisibility(View.VISIBLE);
                        mySetting.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Both run on the bridge thread after the UI work is posted; because that post is
            // queued first, a reply posted later by printRec lands after the clearing, not before
            // it.
            attesachk();
            sendBlue("?");
        }

        //from html
        @JavascriptInterface
        public void go(String lat, String lon) {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + ", " + lon);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        }

        //from html
        @JavascriptInterface
        public void browser() {
            Uri uri = Uri.parse("https://tracker-project.example");
            Intent intentt = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentt);
        }

        //from html
        @JavascriptInterface
        public void browsera() {
            Uri uri = Uri.parse("https://www.openstreetmap.org");
            Intent intentt = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentt);
        }

        @JavascriptInterface
        public void browserb() {
            Uri uri = Uri.parse("https://tracker-project.example?topay=1");
            Intent intentt = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentt);
        }


        @JavascriptInterface
        public void attesaStart(final String mess) {
            CurrentActivitiy.runOnUiThread(new Runnable() {
                public void run() {

                    attesamess.setText(mess);
                    attesalay.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void attesaEnd() {
            CurrentActivitiy.runOnUiThread(new Runnable() {
                public void run() {
                    attesalay.setVisibility(View.GONE);

                }
            });
        }

        @JavascriptInterface
        public int ceckQuality() {

            return quality;
        }

        @JavascriptInterface
        public void geo(String geoUri) {
            Uri gmmIntentUri = Uri.parse(geoUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW);
            mapIntent.setData(gmmIntentUri);

            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }

        }

        @JavascriptInterface
        public void setMute(int m) {
            sendBlue("mute="+m);
        }

        @JavascriptInterface
        public void setFreq(String fr) {
            sendBlue("f="+fr);
        }

        @JavascriptInterface
        public void setType(String ti) {
            sendBlue("tipo="+ti);
        }

        @JavascriptInterface
        public void setBoth(String fr, String ti) {
            sendBlue("f="+fr+"tipo="+ti);
        }

        @JavascriptInterface
        public void sendMail(String id,String name, String lat, String lon) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, name + ": " + id + " (Lat: " + lat + " Lon: " + lon + ")\n\nTracked by ValteDor GO");
            sendIntent.setType("text/plain");
            Intent shareIntent = Intent.createChooser(sendIntent, null);
            startActivity(shareIntent);

        }

        }

    /**
     * Shows a long toast at the given gravity. The offsets are multiplied by global.resol, so y
     * 230 with resol 2 places it 460 px from the edge.
     */
    public void mostraToast(String messaggio, int pos, int x, int y) {
        Toast toast = Toast.makeText(this, messaggio, Toast.LENGTH_LONG);
        toast.setGravity(pos, x * global.resol, y * global.resol);
        toast.show();

    }

    /**
     * Sends only the settings that differ from the device's last reported values, as key=value
     * pairs joined by slashes. Pin and display changes set soft and go through a restart
     * confirmation; the others are sent at once. A parse failure jumps to the catch, which closes
     * the panel with an error toast and sends nothing.
     */
    public void saveSetting(View view) {
        try {
            KeyboardUtil.hideKeyboard(main.this);
            // Becomes 1 when a pin or the display type changes; these are the values that need a
            // device restart.
            int soft = 0;
            String myvalue = "";
            // Integer.parseInt throws on an empty or non-numeric field, which skips every later
            // step.
            int sdaty = Integer.parseInt(sda.getText().toString());
            if (sdaty != oled_sda) {
                myvalue += "oled_sda=" + sdaty + "/";
                soft = 1;
            }

            sdaty = Integer.parseInt(scl.getText().toString());
            if (sdaty != oled_scl) {
                myvalue += "oled_scl=" + sdaty + "/";
                soft = 1;
            }

            sdaty = Integer.parseInt(rst.getText().toString());
            if (sdaty != oled_rst) {
                myvalue += "oled_rst=" + sdaty + "/";
                soft = 1;
            }


            sdaty = Integer.parseInt(myled.getText().toString());
            if (sdaty != led_pout) {
                myvalue += "led_pout=" + sdaty + "/";
                soft = 1;
            }

            sdaty = Integer.parseInt(mybuz.getText().toString());
            if (sdaty != buz_pin) {
                myvalue += "buz_pin=" + sdaty + "/";
                soft = 1;
            }

            sdaty = Integer.parseInt(mybat.getText().toString());
            if (sdaty != battery) {
                myvalue += "battery=" + sdaty + "/";
                soft = 1;
            }

            // The battery range and curve, bandwidths, name mode, call sign and offset do not set
            // soft, so changing only these sends without the restart dialog.
            sdaty = Integer.parseInt(mybatmin.getText().toString());
            if (sdaty != vBatMin) {
                myvalue += "vBatMin=" + sdaty + "/";
            }

            sdaty = Integer.parseInt(mybatmax.getText().toString());
            if (sdaty != vBatMax) {
                myvalue += "vBatMax=" + sdaty + "/";

            }

            // The battery curve is not read from a text field: batcurvy holds the choice made in
            // selectbat and is compared with vBatType from the device.
            sdaty=batcurvy;
            if (sdaty!= vBatType) {
                myvalue += "vBatType=" + sdaty + "/";
            }

            sdaty = lcdy;
            if (sdaty!= lcd) {
                myvalue += "lcd=" + sdaty + "/";
                soft = 1;
            }

            // Spinner positions are the bandwidth indexes themselves, so position 3 is sent as
            // rxbw=3.
            sdaty = rs41rx.getSelectedItemPosition();
            if (sdaty != rs41rxbw) {
                myvalue += "rs41.rxbw=" + sdaty + "/";
            }
            sdaty = m20rx.getSelectedItemPosition();
            if (sdaty != m20rxbw) {
                myvalue += "m20.rxbw=" + sdaty + "/";
            }

            sdaty = m10rx.getSelectedItemPosition();
            if (sdaty != m10rxbw) {
                myvalue += "m10.rxbw=" + sdaty + "/";
            }

            sdaty = pilrx.getSelectedItemPosition();
            if (sdaty != pilrxbw) {
                myvalue += "pilot.rxbw=" + sdaty + "/";
            }

            sdaty = dfmrx.getSelectedItemPosition();
            if (sdaty != dfmrxbw) {
                myvalue += "dfm.rxbw=" + sdaty + "/";
            }

            // aprsNameType is the choice from selectname, 0 for SERIAL and 1 for APRS.
            sdaty =aprsNameType;
            if (sdaty != aprsName) {
                myvalue += "aprsName=" + sdaty + "/";
            }

            // Normalized before comparing and sending: trimmed, upper-cased, with slashes turned
            // into dashes because slash separates the pairs in the command. Example: " ab1cd/p "
            // becomes AB1CD-P.
            String mycalln =myCallt.getText().toString().trim().toUpperCase().replace('/', '-');

            if (!mycalln.equals(myCall)) {
                myvalue += "myCall=" + mycalln + "/";
            }
            //save salls

            SharedPreferences defaultValues = this.getSharedPreferences("org.valtedor.altervista.mysondygo", MODE_PRIVATE);
            // The call sign is stored in global and in shared preferences whether or not it
            // changed, before anything is sent.
            global.myCall = mycalln;

            defaultValues.edit().putString("org.valtedor.altervista.mysondygo.myCall", global.myCall).apply();

            int freqt = 0;

            // An empty offset counts as 0; anything else must parse as an integer or the save
            // fails.
            if (ofs.getText().toString().equals("")) {
                freqt = 0;
            } else freqt = Integer.parseInt(ofs.getText().toString());

            if (freqt != freqofs) {
                myvalue += "freqofs=" + freqt + "/";
            }

            // Example: with only scl changed from 22 to 15 and vBatMin from 2950 to 3000, myvalue
            // is oled_scl=15/vBatMin=3000/. The trailing slash is cut, and since scl set soft, the
            // restart dialog sends oled_scl=15/vBatMin=3000 on YES.
            if (!myvalue.equals("")) {

                final String mycom1 = myvalue.substring(0, myvalue.length() - 1);
                if (soft == 0) {
                    mySetting.setVisibility(View.GONE);
                    sendBlue(myvalue.substring(0, myvalue.length() - 1));
                    mostraToast("Saved on TTGO", Gravity.BOTTOM, 0, 230);

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
                    builder.setTitle("TTGO Restart");
                    builder.setMessage("Some values requires a restart, are you sure?");
                    builder.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The flags prepare for the device dropping the link:
                                    // requestres makes the coming disconnect reopen the serial
                                    // screen, requestres1 stops a connect event from setting
                                    // connected, and receiving is cleared for the tuning logic.
                                    attesamess.setText("Restart, please wait...");
                                    attesalay.setVisibility(View.VISIBLE);
                                    connected=false;
                                    requestres = true; requestres1 = true;
                                    receiving=false;
                                    sendBlue(mycom1);
                                }
                            });
                    builder.setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else {
                // No value changed, so nothing is sent; the panel closes with the same toast as a
                // real save.
                mySetting.setVisibility(View.GONE);
                mostraToast("Saved on TTGO", Gravity.BOTTOM, 0, 230);
            }
        }
        catch (Exception e) {

            mySetting.setVisibility(View.GONE);
            mostraToast("Errors, check the values", Gravity.BOTTOM, 0, 230);
        }

    }

    /**
     * Asks for confirmation, then sends Re and also resets the locally stored call sign to MYCALL.
     * The same restart flags as in saveSetting are set first, so the disconnect that follows
     * reopens the serial screen.
     */
    public void resett(View view) {
        KeyboardUtil.hideKeyboard(main.this);
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
        builder.setTitle("TTGO Reset");
        String s = "All configuration data will be restored to default values. Are you sure?";
        builder.setMessage(s);
        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        attesamess.setText("Reset, please wait...");
                        attesalay.setVisibility(View.VISIBLE);
                        connected=false;
                        requestres1=true;
                        requestres = true;
                        receiving=false;
                        SharedPreferences defaultValues = main.this.getSharedPreferences("org.valtedor.altervista.mysondygo", MODE_PRIVATE);
                        global.myCall = "MYCALL";

                        defaultValues.edit().putString("org.valtedor.altervista.mysondygo.myCall", global.myCall).apply();
                        sendBlue("Re");
                    }
                });
        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Closes the settings panel without sending anything; the mirror fields keep the device's
     * values.
     */
    public void backtoa(View view) {
        KeyboardUtil.hideKeyboard(main.this);
        mySetting.setVisibility(View.GONE);

    }

    /**
     * Calibrates the frequency offset in up to three listening steps, each a background thread
     * that sleeps 5 s. First it sends tune=1 with a zero offset; if receiving is then true, ofsAtt
     * becomes the offset. Otherwise it retunes 0.2 MHz lower, then 0.4 MHz above that, correcting
     * the measured offset by the 200000 Hz step. When no step finds a signal, it moves back and
     * restores the offset held before tuning.
     */
    public void tune(View view) {
        KeyboardUtil.hideKeyboard(main.this);
        // Formatted once for both dialogs, e.g. 404.6 becomes 404.600MHz.
        final String freq=String.format("%.3f",attFreq  )+"MHz";
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
        builder.setTitle("TTGO Tuning");
        String s = "It will try to calibrate your TTGO to the selected frequency "+ freq +" (+-300KHz) and selected radiosonde. Make sure you have a valid and strong signal on this frequency. If you don't know what you are doing, please leave this value at 0. Are you sure?";
        builder.setMessage(s);
        builder.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        attesamess.setText("Tuning, please wait...");
                        attesalay.setVisibility(View.VISIBLE);
                        ofs.setText("Tuning");
                        // Sends o{tune=1/freqofs=0}o; the offset field shows Tuning until a result
                        // or the old offset replaces it.
                        String what="tune="+1+"/"+"freqofs="+0;
                        sendBlue(what);

                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(5000);

                                    // receiving is refreshed by printRec from the frames that
                                    // arrived during the wait; true means the latest frame was
                                    // type 1 or 2.
                                    if(receiving) {

                                        // Copied before posting, so the dialog, the field and the
                                        // command all use the same value even if a newer frame
                                        // changes ofsAtt.
                                        final int ofss = ofsAtt;
                                        main.this.runOnUiThread(new Runnable() {

                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
                                                String s = "Tuned! The Offset now is  " + Integer.toString(ofss) + "Hz.";
                                                builder.setTitle("TTGO Tuning");
                                                builder.setMessage(s);
                                                builder.setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {

                                                            }
                                                        });

                                                AlertDialog alert = builder.create();
                                                alert.show();

                                                ofs.setText(Integer.toString(ofss));
                                                attesalay.setVisibility(View.GONE);
                                            }
                                        });
                                        // Kept in freqofs so a later saveSetting sees no change,
                                        // then tune=0 sends it, e.g. o{tune=0/freqofs=-1500}o.
                                        freqofs=ofss;
                                        String what = "tune=" + 0 + "/" + "freqofs=" + Integer.toString(ofss);
                                        sendBlue(what);

                                    } else {
                                        // Second attempt, 0.2 MHz below attFreq; Double.toString
                                        // prints the raw difference, which can carry extra
                                        // rounding digits.
                                        String what1 = "f=" + Double.toString(attFreq-0.2) + "";
                                        sendBlue(what1);
                                        new Thread() {
                                            public void run() {
                                                try {
                                                    Thread.sleep(5000);
                                                    if (receiving) {

                                                        final int ofsAtt1 = ofsAtt;
                                                        main.this.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
                                                                // The 200000 Hz removed matches the 0.2 MHz step
                                                                // down, e.g. ofsAtt 201200 is reported and stored as
                                                                // 1200.
                                                                String s = "Tuned! The Offset now is  " + Integer.toString(ofsAtt1 - 200000) + "Hz.";
                                                                builder.setTitle("TTGO Tuning");
                                                                builder.setMessage(s);
                                                                builder.setPositiveButton("OK",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {

                                                                            }
                                                                        });

                                                                AlertDialog alert = builder.create();
                                                                alert.show();
                                                                ofs.setText(Integer.toString(ofsAtt1 - 200000));
                                                            }
                                                        });

                                                        freqofs=ofsAtt1-200000;
                                                        // Moves up 0.2 MHz from attFreq, which printRec
                                                        // refreshes from field 2 of every status frame
                                                        // received meanwhile; after 4 s, tune=0 sends the
                                                        // corrected offset and the overlay closes.
                                                        String what1 = "f=" + Double.toString(attFreq + 0.2) + "";

                                                        sendBlue(what1);

                                                        new Thread() {
                                                            public void run() {
                                                                try {
                                                                    Thread.sleep(4000);

                                                                    String what = "tune=" + 0 + "/" + "freqofs=" + Integer.toString(ofsAtt1 - 200000);
                                                                    sendBlue(what);
                                                                    main.this.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            attesalay.setVisibility(View.GONE);

                                                                        }
                                                                    });

                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }.start();

                                                    } else {
                                                        // Third attempt, 0.4 MHz above attFreq as refreshed
                                                        // by the latest frames.
                                                        String what1 = "f=" + Double.toString(attFreq + 0.4) + "";
                                                        sendBlue(what1);
                                                        new Thread() {
                                                            public void run() {
                                                                try {
                                                                    Thread.sleep(5000);
                                                                    if (receiving) {
                                                                        final int ofsAtt2 = ofsAtt;
                                                                        main.this.runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
                                                                                String s = "Tuned! The Offset now is  " + Integer.toString(ofsAtt2 + 200000) + "Hz.";
                                                                                builder.setTitle("TTGO Tuning");
                                                                                builder.setMessage(s);
                                                                                builder.setPositiveButton("OK",
                                                                                        new DialogInterface.OnClickListener() {
                                                                                            public void onClick(DialogInterface dialog, int id) {

                                                                                            }
                                                                                        });

                                                                                AlertDialog alert = builder.create();
                                                                                alert.show();
                                                                                ofs.setText(Integer.toString(ofsAtt2 + 200000));
                                                                            }
                                                                        });
                                                                        // Listening above, the step is added back, e.g.
                                                                        // ofsAtt -199000 gives 1000 Hz.
                                                                        freqofs=200000+ofsAtt2;
                                                                        // Moves 0.2 MHz down from attFreq before tune mode
                                                                        // ends 4 s later.
                                                                        String what1 = "f=" + Double.toString(attFreq - 0.2) + "";

                                                                        sendBlue(what1);

                                                                        new Thread() {
                                                                            public void run() {
                                                                                try {
                                                                                    Thread.sleep(4000);

                                                                                    String what = "tune=" + 0 + "/" + "freqofs=" + Integer.toString(ofsAtt2 + 200000);
                                                                                    sendBlue(what);
                                                                                    main.this.runOnUiThread(new Runnable() {
                                                                                        public void run() {
                                                                                            attesalay.setVisibility(View.GONE);

                                                                                        }
                                                                                    });

                                                                                } catch (InterruptedException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        }.start();

                                                                    }
                                                                    else
                                                                    {
                                                                        // No attempt found a signal: moves 0.2 MHz down from
                                                                        // attFreq, then after 4 s ends tune mode with the
                                                                        // freqofs held before tuning and reports that
                                                                        // nothing was found.
                                                                        String what1 = "f=" + Double.toString(attFreq - 0.2) + "";
                                                                        sendBlue(what1);

                                                                        new Thread() {
                                                                            public void run() {
                                                                                try {
                                                                                    Thread.sleep(4000);

                                                                                    String what = "tune=" + 0 + "/" + "freqofs=" + Integer.toString(freqofs);
                                                                                    sendBlue(what);
                                                                                    main.this.runOnUiThread(new Runnable() {
                                                                                        public void run() {
                                                                                     attesalay.setVisibility(View.GONE);
                                                                                     ofs.setText(Integer.toString(freqofs));

                                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
                                                                                        String s = "No signal found at "+freq+" (+-300KHz). Make sure you have a valid and strong signal on this frequency.";
                                                                                        builder.setTitle("TTGO Tuning");
                                                                                        builder.setMessage(s);
                                                                                        builder.setPositiveButton("OK",
                                                                                        new DialogInterface.OnClickListener() {
                                                                                        public void onClick(DialogInterface dialog, int id) {

                                                                                 }
                                                        });

                                                        AlertDialog alert=builder.create();
                                                                alert.show();

                                                            }
                                                        });

                                                                                } catch (InterruptedException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        }.start();


                                                                    }

                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }.start();

                                                    }

                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();

                                    }

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();

                    }
                });
        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Only records the chosen curve in batcurvy and its label; nothing is sent until saveSetting
     * compares it with vBatType.
     */
    public void selectbat(View view){
        KeyboardUtil.hideKeyboard(main.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
                builder.setTitle("TTGO Battery");
                builder.setMessage("Select the battery discarge curve: this parameter depends on the type of battery used. Please try the best type for your battery.");
                builder.setPositiveButton("0 - Linear Discarge",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mybatcur.setText("Type 0");
                                batcurvy = 0;

                            }
                        });
                builder.setNegativeButton("1 - Sigmoidal",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mybatcur.setText("Type 1");
                                batcurvy = 1;
                            }
                        });

                builder.setNeutralButton("2 - Asymmetric Sigmoidal",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mybatcur.setText("Type 2");
                                batcurvy = 2;
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

    /**
     * lcdy 1 means SH1106 and 0 SSD1306, the same coding the type 3 reply uses for lcd; a change
     * triggers the restart dialog in saveSetting.
     */
    public void selectlcd(View view) {
        KeyboardUtil.hideKeyboard(main.this);
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
        builder.setTitle("TTGO display");
        builder.setMessage("Select the display controller type: usually SSD1306 for 0.96\", SH1106 for 1.3\".");
        builder.setPositiveButton("SH1106",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mylcd.setText("SH1106");
                        lcdy = 1;

                    }
                });
        builder.setNegativeButton("SSD1306",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mylcd.setText("SSD1306");
                        lcdy = 0;
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }



    /**
     * aprsNameType 0 is SERIAL and 1 is APRS, matching how the type 3 reply is displayed.
     */
    public void selectname(View view) {
        KeyboardUtil.hideKeyboard(main.this);
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
        builder.setTitle("Names");
        builder.setMessage("Select names.");
        builder.setPositiveButton("SERIAL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        aprsNamet.setText("SERIAL");
                        aprsNameType = 0;

                    }
                });
        builder.setNegativeButton("APRS",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        aprsNamet.setText("APRS");
                        aprsNameType = 1;
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();


    }

    public void hidek(View view) {
        KeyboardUtil.hideKeyboard(main.this);
    }


    /**
     * Time limit for the settings request, one tick per second on handler1. The ticks at 1 s
     * through 10 s raise cont from 0 to 10, and the tick at about 11 s hides the overlay and
     * panel. A type 3 reply removes the pending tick and resets cont, so the panel stays open.
     */
    public void attesachk() {
        handler1.postDelayed(runnable = new Runnable() {
            public void run() {

                if (cont >= 10) {
                    attesalay.setVisibility(View.GONE);
                    mySetting.setVisibility(View.GONE);
                    handler1.removeCallbacks(runnable);
                    cont = 0;

                } else {
                    cont++;
                    handler1.postDelayed(runnable, 1000);
                }
            }
        }, 1000);
    }

    /**
     * WebView callbacks: reports certificate errors in a dialog and marks the page as ready.
     */
    private class WebViewClienta extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
            String message = "SSL Certificate error.";

            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Please, update your ValteDor Server!";
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);

            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {

                @Override

                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }

            });

            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.show();
        }

      @Override
        public void onPageFinished(WebView view, String url) {
            pageFinish = true;
            javascriptOk = true;
            mil = System.currentTimeMillis();

            mWebView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Receives one chunk from the link and returns its byte count, or 0 when the count is
     * negative. mil is updated first, so even a bare line ending counts as activity for onResume's
     * check. Chunks starting with CR or LF are ignored; the others are trimmed and handed to
     * printRec, and any error is logged.
     */
    public int doRead(int bytes, byte[] buffer) {
        String rec;
        mil = System.currentTimeMillis();
        try {
            if (buffer[0] != '\n' && buffer[0] != '\r') {
                try {
                    for (int i = 0; i < buffer.length; i++) {
                        // Line endings anywhere in the buffer become NUL before decoding.
                        if (buffer[i] == '\n' || buffer[i] == '\r') buffer[i] = 0;
                    }
                    rec = new String(buffer, "UTF-8");

                    // Drops the last two characters, where a trailing CR LF pair sits, e.g.
                    // 0/ABC/1.0 followed by CR LF with bytes 11 keeps 0/ABC/1.0. This counts one
                    // byte per character; fewer than 2 bytes make substring throw, which the outer
                    // catch logs.
                    rec = rec.substring(0, bytes - 2);

                    received = rec;
                    printRec();

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bytes >= 0) return bytes;
        else return 0;

    }

    /**
     * Marks the link connected unless a restart or reset was requested; in that case the
     * disconnect path that reopens the serial screen takes over.
     */
    public class broadcastReceiverCon extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!requestres1) {
                connected = true;
            }
        }
    }

    /**
     * Handles both real disconnects and the one onResume sends after 2 s without data.
     */
    public class broadcastReceiverDisCon extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a restart or reset request, the first disconnect clears requestres and, 2 s
            // later on a background thread, opens the serial activity and finishes this one.
            if(requestres){ requestres=false;


                new Thread() {
                    public void run() {

                        try {
                            Thread.sleep(2000);
                            Intent a = new Intent(main.this, serial.class);
                            a.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(a);
                            finish();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
             }
            else
            {

                // An ordinary disconnect acts only once: clearing connected makes repeated
                // broadcasts do nothing, and clearing avvFirmwareMostrato lets the firmware notice
                // show again after reconnecting.
                if(connected) {
                    connected = false;
                    receiving=false;
                    avvFirmwareMostrato=false;
                    attesalay.setVisibility(View.GONE);
                    mySetting.setVisibility(View.GONE);
                    mostraToast("TTGO disconnected!", Gravity.BOTTOM, 0, 230);
                }
            }
        }
    }


    /**
     * On a connection failure, clears connected, makes sure the map is visible and tells the user.
     */
    public class broadcastReceiverFail extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            connected = false;
            mWebView.setVisibility(View.VISIBLE);
            mostraToast("TTGO not connected!", Gravity.BOTTOM, 0, 230);
        }
    }

    @Override
    public void onBackPressed() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this).sync();
        } else {
            CookieManager.getInstance().flush();
        }

               if (mySetting.getVisibility() == View.GONE && attesalay.getVisibility() == View.GONE) {
            new AlertDialog.Builder(this)
                    .setTitle("Really Exit?")
                    .setMessage("Are you sure you want to exit?")
                    .setNegativeButton("NO", null)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface arg0, int arg1) {

                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter.isEnabled()) {
                                // On exit, Bluetooth is switched off unless global.blueatt is set.
                                if (!global.blueatt) bluetoothAdapter.disable();
                            }
                            main.super.onBackPressed();
                        }
                    }).create().show();
        }
        else if (mySetting.getVisibility() == View.VISIBLE && attesalay.getVisibility() == View.GONE) {
            mySetting.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(main.this).unregisterReceiver(broadcastReceiverCona);
        LocalBroadcastManager.getInstance(main.this).unregisterReceiver(broadcastReceiverDisCona);
        LocalBroadcastManager.getInstance(main.this).unregisterReceiver(broadcastReceiverFaila);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this).sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Reattaches Bluetooth, both sensors and GPS, which onPause released.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bluetoothSerial.onResume();

        sensorManager.registerListener(sensorListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(sensorListener, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // If the link was up, waits 2 s and, when no chunk arrived in the last 2 s, broadcasts
        // BLUETOOTH_DISCONNECTED so broadcastReceiverDisCon treats the link as lost. Example: last
        // data at 0 s and resume at 5 s means a check at 7 s finds 7000 ms and fires; data at 6.5
        // s would leave only 500 ms and nothing happens.
        if(connected&&pageFinish) {

            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                        if (System.currentTimeMillis() - mil >= 2000) {
                            Intent a = new Intent(BluetoothSerial.BLUETOOTH_DISCONNECTED);
                            LocalBroadcastManager.getInstance(main.this).sendBroadcast(a);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        bluetoothSerial.onPause();

        sensorManager.unregisterListener(sensorListener, mAccelerometer);
        sensorManager.unregisterListener(sensorListener, mMagnetometer);

        locationManager.removeUpdates(locationListener);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this).sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(newBase);
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale=1;
        //Apply override config
        applyOverrideConfiguration(configuration);
    }

    /**
     * Parses the latest line from the device, held in received, split on slashes. The first field
     * picks the frame: types 0, 1 and 2 are status frames passed to the page's receiveSond with a
     * first argument of 0, 2 and 1, and type 3 is the settings reply. Each frame needs a field
     * starting with o at its type's position; other lines are ignored, and a failed settings line
     * is requested again.
     */
    public void printRec() {


        try {
            // Four padding fields keep short lines safe to index for the length checks; they are
            // 0, not o, so they never satisfy a marker test. Example: 0/A/404.6 pads to 7 fields
            // and is ignored.
            received = received + "/0/0/0/0";
            String[] fields = received.split("/");
            // Type 0 needs at least 9 fields with the marker at index 8; field 7 carries the
            // firmware version.
            if (fields[0].equals("0") && fields.length >= 9 && fields[8].trim().startsWith("o")) {
                final String[] from0 = fields;
                global.firmwareVersion=Double.parseDouble(fields[7].trim());
                if(global.firmwareVersion>=CURRENT_FIRMWARE) global.firmwareUpdated=true;
                else global.firmwareUpdated=false;
                runOnUiThread(new Runnable() {

                    public void run() {

                        // The firmware notice appears once, until avvFirmwareMostrato is cleared.
                        if(!global.firmwareUpdated&&!avvFirmwareMostrato) avvisoFirmware();

                        int tipo = Integer.parseInt(from0[6].trim());

                        if (javascriptOk) {
                            mWebView.loadUrl("javascript:StopSond()");
                            // StopSond is called before receiveSond. The sonde name in field 1 is
                            // escaped by jsString, while the numbers are parsed, so only valid
                            // numerals reach the script.
                            mWebView.loadUrl("javascript:receiveSond(0," + jsString(from0[1]) + "," + Float.parseFloat(from0[2]) + ",\"\",0.0,0.0,0.0,0.0," + Float.parseFloat(from0[3]) + "," + Integer.parseInt(from0[4]) + ",0,0,0," + tipo + ",0.0,0.0,0.0," + global.firmwareVersion + ")");
                            batcor.setText("BATTERY" + " (" + from0[5] + "mV)");
                         }
                    }
                });
                // Clears receiving for the tuning logic, follows field 2 in attFreq and clears the
                // offset.
                receiving = false;
                attFreq = Double.parseDouble(fields[2]);
                ofsAtt=0;
            }
            else if (fields[0].equals("1") && fields.length >= 16 && (fields[15].trim().startsWith("o") || fields[19].trim().startsWith("o"))) {

                // There are two type 1 layouts: a marker at index 15 is the older frame with no
                // version and is marked outdated; a marker at index 19 carries the version at
                // index 18.
                if(fields[15].trim().startsWith("o")) global.firmwareUpdated=false;
                else
                if(fields[19].trim().startsWith("o")){
                        global.firmwareVersion=Double.parseDouble(fields[18].trim());
                        if(global.firmwareVersion>=CURRENT_FIRMWARE) global.firmwareUpdated=true;
                        else global.firmwareUpdated=false;
                }

                final String[] from1 = fields;


                runOnUiThread(new Runnable() {

                    public void run() {

                        if(!global.firmwareUpdated&&!avvFirmwareMostrato) avvisoFirmware();

                        // The newer frame has an extra value at index 8, so tipo, battery and
                        // offset sit at 14, 13 and 10. The older frame has them at 13, 12 and 9
                        // and sends 0.0 in place of the missing value.
                        if(global.firmwareUpdated||global.firmwareVersion>=CURRENT_FIRMWARE)
                        {
                            int tipo1 = Integer.parseInt(from1[14].trim());

                            if (javascriptOk) {
                                mWebView.loadUrl("javascript:receiveSond(2," + jsString(from1[1]) +
                                        "," + Float.parseFloat(from1[2]) +
                                        "," + jsString(from1[3]) +
                                        "," + Float.parseFloat(from1[4]) +
                                        "," + Float.parseFloat(from1[5]) +
                                        "," + Float.parseFloat(from1[6]) +
                                        "," + Float.parseFloat(from1[7]) +
                                        "," + Float.parseFloat(from1[8]) +
                                        "," + Integer.parseInt(from1[9]) +
                                        "," + Integer.parseInt(from1[10]) +
                                        "," + Integer.parseInt(from1[11]) +
                                        "," + Integer.parseInt(from1[12]) +
                                        "," + tipo1+
                                        "," + 0.0 + "," + 0.0+
                                        "," + 0.0

                                        + "," + global.firmwareVersion +")");

                                batcor.setText("BATTERY" + " (" + from1[13] + "mV)");

                                // The offset is shown with an explicit sign, e.g. 1500 as
                                // (+1500Hz) and -800 as (-800Hz).
                                int ofss = Integer.parseInt(from1[10]);
                                if (ofss >= 0) ofsdisp.setText("(+" + from1[10] + "Hz)");
                                else ofsdisp.setText("(" + from1[10] + "Hz)");


                            }

                            ofsAtt = Integer.parseInt(from1[10]);

                        }
                        else
                        {
                            int tipo1 = Integer.parseInt(from1[13].trim());

                            if (javascriptOk) {
                                mWebView.loadUrl("javascript:receiveSond(2," + jsString(from1[1]) +
                                        "," + Float.parseFloat(from1[2]) +
                                        "," + jsString(from1[3]) +
                                        "," + Float.parseFloat(from1[4]) +
                                        "," + Float.parseFloat(from1[5]) +
                                        "," + Float.parseFloat(from1[6]) + "," + 0.0 +
                                        "," + Float.parseFloat(from1[7]) +
                                        "," + Integer.parseInt(from1[8]) +
                                        "," + Integer.parseInt(from1[9]) +
                                        "," + Integer.parseInt(from1[10]) +
                                        "," + Integer.parseInt(from1[11]) +
                                        "," + tipo1 +
                                        "," + 0.0 + "," + 0.0+
                                        "," + 0.0

                                        + "," + global.firmwareVersion +")");

                                batcor.setText("BATTERY" + " (" + from1[12] + "mV)");

                                int ofss = Integer.parseInt(from1[9]);
                                if (ofss >= 0) ofsdisp.setText("(+" + from1[9] + "Hz)");
                                else ofsdisp.setText("(" + from1[9] + "Hz)");

                            }
                            ofsAtt=Integer.parseInt(from1[9]);
                            }
                        }
                });

                // Type 1 and 2 frames set receiving, which tune reads after each wait.
                receiving = true;
                attFreq = Double.parseDouble(fields[2]);
            }
            else if (fields[0].equals("2") && fields.length >= 11 && fields[10].trim().startsWith("o")) {
                final String[] from2 = fields;
                global.firmwareVersion=Double.parseDouble(fields[9].trim());
                if(global.firmwareVersion>=CURRENT_FIRMWARE) global.firmwareUpdated=true;
                else global.firmwareUpdated=false;

                runOnUiThread(new Runnable() {

                    public void run() {

                        if(!global.firmwareUpdated&&!avvFirmwareMostrato) avvisoFirmware();


                        int tipo3 = Integer.parseInt(from2[8].trim());
                        // Here the offset is field 6, battery field 7 and tipo field 8.
                        mWebView.loadUrl("javascript:receiveSond(1," + jsString(from2[1]) + "," + Float.parseFloat(from2[2]) + "," + jsString(from2[3]) + ",0.0,0.0,0.0,0.0," + Float.parseFloat(from2[4]) + "," + Integer.parseInt(from2[5]) + "," + Integer.parseInt(from2[6]) + ",0,0," + tipo3+ ",0.0,0.0,0.0,"+ global.firmwareVersion + ")");
                        int ofss = Integer.parseInt(from2[6]);
                        if (ofss >= 0) ofsdisp.setText("(+" + from2[6] + "Hz)");
                        else ofsdisp.setText("(" + from2[6] + "Hz)");

                        batcor.setText("BATTERY" + " (" + from2[7] + "mV)");

                    }
                });
                             receiving = true;
                attFreq = Double.parseDouble(fields[2]);
                ofsAtt = Integer.parseInt(fields[6]);
            } else if (fields[0].equals("3")) {
                // A settings reply stops the attesachk countdown whether or not it parses.
                ofsAtt=0;
                handler1.removeCallbacks(runnable);
                cont = 0;
                // Accepted only with exactly 23 fields from the device, 27 after padding, and the
                // marker at index 22; otherwise the settings are requested again.
                if (fields.length == 27 && fields[22].trim().startsWith("o")) {
                    // Field use: 3 to 6 are pins, 7 to 11 bandwidths, 12 the call sign, 13 the
                    // offset, 14 to 16 the battery pin and range, 17 the curve, 18 the display, 19
                    // the name mode, 20 the buzzer pin and 21 the firmware version.
                    oled_sda = Integer.parseInt(fields[3]);
                    oled_scl = Integer.parseInt(fields[4]);
                    oled_rst = Integer.parseInt(fields[5]);
                    led_pout = Integer.parseInt(fields[6]);
                    rs41rxbw = Integer.parseInt(fields[7]);
                    m20rxbw = Integer.parseInt(fields[8]);
                    m10rxbw = Integer.parseInt(fields[9]);
                    pilrxbw = Integer.parseInt(fields[10]);
                    dfmrxbw = Integer.parseInt(fields[11]);
                    // The call sign is taken as sent, without trimming.
                    myCall = fields[12];
                    freqofs = Integer.parseInt(fields[13]);

                    battery = Integer.parseInt(fields[14]);
                    vBatMin = Integer.parseInt(fields[15]);
                    vBatMax = Integer.parseInt(fields[16]);
                    // Each chained assignment sets both the device value and the user's pending
                    // choice, so saveSetting finds no change until a dialog alters the choice.
                    batcurvy=vBatType = Integer.parseInt(fields[17]);
                    lcdy=lcd = Integer.parseInt(fields[18]);
                    aprsNameType=aprsName = Integer.parseInt(fields[19]);

                    runOnUiThread(new Runnable() {

                        public void run() {

                            batcor.setText("BATTERY" + " (" + 0 + "mV)");
                            attesalay.setVisibility(View.GONE);
                            sda.setText(fields[3]);
                            scl.setText(fields[4]);
                            rst.setText(fields[5]);
                            myled.setText(fields[6]);

                            mybat.setText(fields[14]);
                            mybatmin.setText(fields[15]);
                            mybatmax.setText(fields[16]);

                            if(vBatType==1)mybatcur.setText("Type 1");
                            else if(vBatType==2)mybatcur.setText("Type 2");
                            else mybatcur.setText("Type 0");


                            if(aprsName==1) aprsNamet.setText("APRS");
                            else aprsNamet.setText("SERIAL");


                            // buz_pin and the firmware version are set here on the UI thread,
                            // unlike the mirrors above.
                            global.firmwareVersion=Double.parseDouble(fields[21]);

                            mybuz.setText(fields[20]);
                            buz_pin=Integer.parseInt(fields[20]);
                            myCallt.setText(fields[12]);

                            // An outdated firmware shows the notice again here, because
                            // avvFirmwareMostrato is cleared first.
                            if(global.firmwareVersion<CURRENT_FIRMWARE) {
                                global.firmwareUpdated=false;
                                avvFirmwareMostrato=false;
                                avvisoFirmware();
                            }

                              fw.setText("SETTINGS (" +  Double.toString(global.firmwareVersion) + ")");

                            // Bandwidth indexes are applied only when each is at most 20 and the
                            // firmware is marked current; otherwise all five spinners fall back to
                            // position 0.
                            if (rs41rxbw <= 20 && m20rxbw <= 20&& m10rxbw <= 20&&pilrxbw <= 20&&dfmrxbw<=20&&global.firmwareUpdated) {
                                rs41rx.setSelection(rs41rxbw);
                                m20rx.setSelection(m20rxbw);
                                m10rx.setSelection(m10rxbw);
                                pilrx.setSelection(pilrxbw);
                                dfmrx.setSelection(dfmrxbw);

                            } else {
                                rs41rx.setSelection(0);
                                m20rx.setSelection(0);
                                m10rx.setSelection(0);
                                pilrx.setSelection(0);
                                dfmrx.setSelection(0);
                            }
                            ofs.setText(fields[13]);


                            if(lcd==1) mylcd.setText("SH1106");
                            else mylcd.setText("SSD1306");
                        }
                    });

                } else if (fields[0].equals("3"))sendBlue("?");

            }
        } catch (Exception e) {

            // When parsing a line that starts with 3 fails, the settings are requested again.
            if(!received.equals("")&&received.startsWith("3")) sendBlue("?");
        }

    }

    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == '-' || c == '_') sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.append('"').toString();
    }

    /**
     * Shows the update notice and sets avvFirmwareMostrato, which printRec checks so the notice is
     * not repeated for every frame.
     */
    public void avvisoFirmware(){
        AlertDialog.Builder builder = new AlertDialog.Builder(CurrentActivitiy);
        String s = "Please, update your TTGO firmware to version " + CURRENT_FIRMWARE + " for full compatibility.\nDownload:\nhttps://tracker-project.example";
        builder.setTitle("TTGO Update");
        builder.setMessage(s);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                           }
                });

        AlertDialog alert = builder.create();
        alert.show();
        avvFirmwareMostrato=true;
    }

    /**
     * Only records the position; provider and status changes are ignored.
     */
    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location loc) {

            myLat = (float) loc.getLatitude();
            myLon = (float) loc.getLongitude();

        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Turns accelerometer and magnetometer events into a compass heading for the page.
     */
    private class MyCompasslistener implements SensorEventListener {

        public void onSensorChanged(SensorEvent event) {

            //compass

            if (event.sensor == mAccelerometer) {
                System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                mLastAccelerometerSet = true;
            } else if (event.sensor == mMagnetometer) {

                System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                mLastMagnetometerSet = true;
            }

            // The rotation matrix needs both vectors. Example: an azimuth of -1.5708 rad is -90
            // degrees, and (-90 + 360) % 360 gives 270.
            if (mLastAccelerometerSet && mLastMagnetometerSet) {
                SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                SensorManager.getOrientation(mR, mOrientation);
                float azimuthInRadians = mOrientation[0];
                float azimuthInDegress = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;

                // only update the map when the heading changed by at least 5 degrees
                if (azimuthInDegress >= azimuthInDegressPrec + 5
                        || azimuthInDegress <= azimuthInDegressPrec - 5) {
                    if (javascriptOk) {

                        mWebView.loadUrl("javascript:receivec(" + azimuthInDegress + ")");

                    }

                    // Updated only when a heading is pushed, so slow drift is measured from the
                    // last pushed value: 270, 273, 276 pushes 276.
                    azimuthInDegressPrec = azimuthInDegress;

                }

            }

        }

        /**
         * For the magnetometer, low accuracy gives 0 and medium or high gives 1, while unreliable
         * and other unlisted values leave quality unchanged; an event from any other sensor sets
         * 0.
         */
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                switch (accuracy) {
                    case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                        quality = 0;
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                        quality = 1;
                        break;
                    case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                        quality = 1;
                        break;
                }

            } else {
                quality = 0;
            }
        }


    }


}
