/*
 * Launch screen that gets the permissions it needs, makes sure Bluetooth is on, and then looks for
 * a device whose name starts with deviceNamePrefix before opening main. Control runs from onCreate
 * through checkAndRequestPermissions to permessiAvuti, then to onActivityResult when Bluetooth
 * must first be enabled. From there ceckDevicePaired leads to startSearching, whose discovery
 * results reach receivePaira and, when a new bond is needed, incomingPairRequestReceiver. Results
 * are handed on through the shared global fields: device holds bonded matches, thisdevice the
 * chosen device, and height and resol the screen geometry. Each path to main fills height and
 * resol from the root layout size before starting main and finishing this screen.
 */
package org.valtedor.altervista.mysondygo;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Only one of the search exits should reach main, so each exit unregisters its receiver or cancels
 * the timer before leaving.
 */
public class serial extends AppCompatActivity {
    ProgressBar barra;
    TextView messaggio,myCallt;
    ImageView titoloLuc;
    RelativeLayout myV;
    /**
     * Passed to requestPermissions, but onRequestPermissionsResult does not check it.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 19;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial);
        // Runs full screen and keeps the display awake while the search of up to about eleven
        // seconds runs.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        barra=findViewById(R.id.barra);
        messaggio=findViewById(R.id.messaggio);
        myCallt=findViewById(R.id.myCallt);
        titoloLuc=findViewById(R.id.imageView3);
        myV = findViewById(R.id.lanch_layout);
        // Tints the indeterminate spinner gray by multiplying its drawable colors.
        barra.getIndeterminateDrawable().setColorFilter(android.graphics.Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
        // The call label keeps its layout text unless global.myCall holds a non-empty value.
        if(!global.myCall.equals("")) {
            myCallt.setText(global.myCall);
        }
        //animazione logo
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setStartOffset(500); //You can manage the time of the blink with this parameter
        anim.setDuration(1); //You can manage the time of the blink with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        titoloLuc.startAnimation(anim);
        // When every permission is already held the flow goes on at once; otherwise it resumes in
        // onRequestPermissionsResult after the system dialog.
        if (checkAndRequestPermissions()) {
            permessiAvuti();
        }
    }
    /**
     * Stores the adapter in bluetoothAdaptera, which ceckDevicePaired, startSearching and the
     * receivers all read, so it must run before them.
     */
    public void permessiAvuti() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdaptera=bluetoothAdapter;
        // Without a Bluetooth adapter the app does not go on to main; it moves to the background
        // and ends its own process.
        if (bluetoothAdapter == null) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
        }
        else {
            // A disabled adapter is handed to the system enable dialog, and the answer arrives in
            // onActivityResult under REQUEST_ENABLE_BT.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                ceckDevicePaired();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Left empty, so the back key does nothing while the search runs.
     */
    @Override
    public void onBackPressed() {
    }
    /**
     * Calls BluetoothDevice.createBond through reflection. Reflection failures and a null result
     * propagate as exceptions; the only caller logs them and, as for a false result, handles the
     * bond as refused.
     */
    public boolean createBond(BluetoothDevice btDevice) throws Exception {
        // The method is looked up by name at run time, so a missing method throws
        // NoSuchMethodException, and invoke wraps errors in InvocationTargetException.
        Class class1 = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBondMethod = class1.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
    /**
     * Every name comparison upper-cases both sides, so a device named "valtedorgo-2" matches as
     * well as "ValteDorGO-2".
     */
    String deviceNamePrefix = "ValteDorGO";
    /**
     * Registered only in receivePaira just before createBond, so it sees bond changes only for a
     * device this screen tried to pair.
     */
    private final BroadcastReceiver incomingPairRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getName() != null) {
                        // Bond changes of devices without the prefix are ignored, and the receiver
                        // stays registered for them.
                        if (device.getName().toUpperCase().startsWith(deviceNamePrefix.toUpperCase())) {
                            // BONDING is ignored; NONE means the bond was refused, and main opens
                            // without the device. -1 stands in when the extra is absent.
                            int stato = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                            if(stato == BluetoothDevice.BOND_BONDED || stato == BluetoothDevice.BOND_NONE){
                                // Only a completed bond sets thisdevice; on a refusal thisdevice
                                // keeps whatever value it already had.
                                if(stato == BluetoothDevice.BOND_BONDED) global.thisdevice=device;
                                // Unregistered before moving on, so a later bond broadcast cannot
                                // start main a second time.
                                unregisterReceiver(incomingPairRequestReceiver);

                                bluetoothAdaptera=null;
                                try {
                                    // Sleeps 100 ms on the main thread and then reads the laid-out
                                    // root view size.
                                    Thread.sleep(100);
                                    double largh=myV.getWidth();
                                    double alt=myV.getHeight();
                                    // Scales the screen to a 480-unit width: a 1080 by 1920 layout
                                    // gives (1920/1080)*480 = 853.3, stored as "853px", and resol
                                    // = round(1080/480 = 2.25) = 2.
                                    global.height=(int)((alt/largh)*480)+"px";
                                    global.resol=(int)Math.round(largh/480);
                                    Intent it = new Intent(serial.this, main.class);
                                    it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(it);
                                    finish();

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                }else if (device == null) {
                        try {
                            Thread.sleep(100);
                            double largh=myV.getWidth();
                            double alt=myV.getHeight();
                            global.height=(int)((alt/largh)*480)+"px";
                            global.resol=(int)Math.round(largh/480);
                            Intent it = new Intent(serial.this, main.class);
                            it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(it);
                            finish();

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
            }
        }
    };
    /**
     * Shared adapter reference, set in permessiAvuti and read by the search code that follows.
     */
    BluetoothAdapter bluetoothAdaptera;
    static final int REQUEST_ENABLE_BT = 1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled; any other request code is ignored.
        switch(requestCode) {
            case REQUEST_ENABLE_BT:
                // If the user refuses to turn Bluetooth on, no search is made and main opens at
                // once.
                if (resultCode == Activity.RESULT_OK) {
                    ceckDevicePaired();
                }else {
                    try {
                        Thread.sleep(100);
                        double largh=myV.getWidth();
                        double alt=myV.getHeight();
                        global.height=(int)((alt/largh)*480)+"px";
                        global.resol=(int)Math.round(largh/480);
                        Intent it = new Intent(serial.this, main.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(it);
                        finish();

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    public void ceckDevicePaired(){
        // Copies the bonded set into a list. Matching devices are appended to global.device, which
        // is not cleared here, so a second call would add duplicates.
        List<BluetoothDevice> devList = new ArrayList<>(bluetoothAdaptera.getBondedDevices());
        if(devList.size()>0) {
            for (BluetoothDevice bd : devList) {
                if (bd.getName() != null && bd.getName().toUpperCase().startsWith(deviceNamePrefix.toUpperCase())) {
                    global.device.add(bd);
                }
            }
        }
        // Discovery runs even when a bonded match was found, because the bonded device must also
        // be seen nearby to be picked.
        startSearching();
    }
    /**
     * Acts on the first discovered device with the prefix and ignores the rest.
     */
    private final BroadcastReceiver receivePaira = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getName() != null) {
                        if (device.getName().toUpperCase().startsWith(deviceNamePrefix.toUpperCase())) {
                            boolean trov=false;
                            for(int i=0;i<global.device.size();i++){
                                // Compares by name only, so a found device whose name equals a
                                // bonded one becomes thisdevice even if it is a different unit;
                                // entries in global.device have non-null names because
                                // ceckDevicePaired filtered them.
                                if(device.getName().toUpperCase().equals(global.device.get(i).getName().toUpperCase())){
                                    global.thisdevice=device;
                                    trov=true;
                                    break;
                                }
                            }
                            // Ends the search before deciding: the receiver, the discovery and the
                            // timeout runnable are all stopped, so no other exit can fire.
                            unregisterReceiver(receivePaira);
                            bluetoothAdaptera.cancelDiscovery();
                            handler.removeCallbacks(runnable);
                            if(trov==false) {
                                // Registered before createBond so the bond state broadcast that
                                // follows is not missed.
                                registerReceiver(incomingPairRequestReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                                boolean avviato = false;
                                try {
                                    avviato = createBond(device);
                                } catch (Exception e) {
                                    System.out.println("Pair fail");
                                    e.printStackTrace();
                                }
                                // A bond that could not start goes the way of a refused one: main
                                // opens without the device.
                                if (!avviato) {
                                    // Feeds the bond receiver a made-up BOND_NONE broadcast so
                                    // that it unregisters itself and opens main through its usual
                                    // path.
                                    incomingPairRequestReceiver.onReceive(serial.this, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                                            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
                                }
                            }else {
                                try {
                                    Thread.sleep(100);
                                    double largh=myV.getWidth();
                                    double alt=myV.getHeight();
                                    global.height=(int)((alt/largh)*480)+"px";
                                    global.resol=(int)Math.round(largh/480);
                                    Intent it = new Intent(serial.this, main.class);
                                    it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(it);
                                    finish();

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                }else if (device == null) {
                        // Cancels the timeout before leaving, just as the match path does.
                        handler.removeCallbacks(runnable);
                        try {
                            Thread.sleep(100);
                            double largh=myV.getWidth();
                            double alt=myV.getHeight();
                            global.height=(int)((alt/largh)*480)+"px";
                            global.resol=(int)Math.round(largh/480);
                            Intent it = new Intent(serial.this, main.class);
                            it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(it);
                            finish();

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
            }
        }
    };
    /**
     * Created on the main thread, so the runnable and the broadcast receivers all run on the same
     * thread.
     */
    Handler handler = new Handler();
    Runnable runnable;
    /**
     * Milliseconds between timeout checks.
     */
    int delay = 1000;

    /**
     * Number of timeout checks done so far, raised once per check.
     */
    int cont=0;
    boolean trov=false;
    private void startSearching() {

        IntentFilter discoverDevicesIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(receivePaira, discoverDevicesIntent);
        bluetoothAdaptera.startDiscovery();

        // The first check comes after delay. Checks with cont from 0 to 9 restart discovery if it
        // has stopped and post again; the eleventh, about 11 seconds in, gives up and opens main
        // with only the bonded list.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                if(!bluetoothAdaptera.isDiscovering()) {
                    bluetoothAdaptera.startDiscovery();
                }
                if(cont>=10){
                    // Stops listening so a late discovery result cannot open main a second time.
                    unregisterReceiver(receivePaira);
                    try {
                        Thread.sleep(100);
                        double largh=myV.getWidth();
                        double alt=myV.getHeight();
                        global.height=(int)((alt/largh)*480)+"px";
                        global.resol=(int)Math.round(largh/480);
                        Intent it = new Intent(serial.this, main.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(it);
                        finish();

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.removeCallbacks(runnable);
                }else {
                    cont++;
                    handler.postDelayed(runnable, delay);
                }
            }
        }, delay);
    }
    /**
     * Asks in one dialog for every missing storage and location permission and returns true only
     * when all four are already granted; location is what lets Bluetooth discovery return results
     * on newer Android.
     */
    private boolean checkAndRequestPermissions() {
        int permissionACL = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionACF = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionREX = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWEX = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionREX != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionWEX != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionACL != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (permissionACF != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSIONS_REQUEST_CODE);
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Goes on whatever the user chose, so a denied permission does not stop the flow;
        // discovery may then find nothing and end by timeout.
        permessiAvuti();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Copies the current configuration and pins fontScale, so the system font size setting
        // does not change this screen's text.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1;//0.85 small size, 1 normal size 1,15 big etc
        applyOverrideConfiguration(configuration);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so it cannot start main after the activity is gone.
        handler.removeCallbacks(runnable);
        // Each receiver may already be unregistered or never registered, and unregisterReceiver
        // then throws IllegalArgumentException, which is swallowed here.
        try {
            unregisterReceiver(receivePaira);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(incomingPairRequestReceiver);
        } catch (IllegalArgumentException e) {
        }
    }
}
