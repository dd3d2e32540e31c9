/*
 * Launch screen that reads the call sign and the disclaimer flag from private preferences, runs
 * fullscreen with the screen kept on, and blinks the title image. It starts ClosingService only
 * when Bluetooth exists but is off. On first use it shows a disclaimer that cannot be dismissed;
 * its OK button saves the acceptance and calls lancia, while later launches call lancia directly.
 * lancia waits two seconds, then opens serial and finishes this activity. The back key does
 * nothing, and the font scale is fixed at normal size.
 */
package org.valtedor.altervista.mysondygo;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * <h1>Initial activity</h1>
 */
public class mainmain extends AppCompatActivity {

    ProgressBar barra1;
    TextView messaggio1;
    ImageView titoloLuc1;
    TextView myCallt;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The OK listener below also uses this same preferences object, so the flag is saved in
        // the store it is read from.
        SharedPreferences prefs = getSharedPreferences("org.valtedor.altervista.mysondygo", MODE_PRIVATE);
        setContentView(R.layout.activity_mainmain);

        barra1 = findViewById(R.id.barra1);
        messaggio1 = findViewById(R.id.messaggio1);
        titoloLuc1 = findViewById(R.id.imageView4);
        myCallt = findViewById(R.id.myCallt);

        // MULTIPLY tints the spinner's indeterminate drawable gray.
        barra1.getIndeterminateDrawable().setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams. FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fading alpha from 1 to 0 over 1 ms, after a 500 ms offset, makes the image switch
        // abruptly between opaque and transparent rather than fade.
        Animation anim = new AlphaAnimation(1, 0); //to change visibility from visible to invisible
        anim.setStartOffset(500);
        anim.setDuration(1); //the time in msec it will take to blink
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE); //Repeat animation indefinitely
        anim.setRepeatMode(Animation.REVERSE); //Reverse animation after finished
        titoloLuc1.startAnimation(anim);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only Bluetooth that was off at launch gets the service that turns it off again on task
        // removal. In every other case, including when getDefaultAdapter returns null,
        // global.blueatt is set to true.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(this, ClosingService.class);
            startService(intent);
        }
        else {global.blueatt=true;}

        // Falls back to "MYCALL" when no call sign has been saved.
        global.myCall = prefs.getString("org.valtedor.altervista.mysondygo.myCall", "MYCALL");
        String letto = prefs.getString("org.valtedor.altervista.mysondygo.letto", "no");

        // An empty saved call sign leaves the label with its layout text.
        if(!global.myCall.equals("")){myCallt.setText(global.myCall);}

        // Any stored value other than "no" skips the dialog. OK stores "si", so the notice appears
        // only until it has been accepted once.
        if(letto.equals("no")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    mainmain.this);
            // Without cancelling, the OK button is the only way this first launch reaches lancia.
            builder.setCancelable(false);
            builder.setTitle("ValteDor GO");
            builder.setMessage("ValteDor GO uses frequencies that may be ILLEGAL in your country. Please check the laws of your country before using ValteDor GO.");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putString("org.valtedor.altervista.mysondygo.letto", "si").apply();
                            lancia();
                        }
                    });

            builder.create().show();
        }
        else lancia();
    }

    /**
     * Opens the serial activity after a two-second delay.
     */

    public void lancia(){

        // The delay runs on a worker thread so the UI thread keeps drawing the blinking title
        // while it waits.
        new Thread() {
            @Override
            public void run() {
                try {
                    // If the thread is interrupted, the catch only prints the trace, so serial is
                    // never opened.
                    sleep(2000);

                    Intent i = new Intent(mainmain.this, serial.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    // Finishing removes this screen, so leaving serial does not return here.
                    finish();

                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }}.start();
    }

    /**
     * <h2>SCREEN AUTO-SCALING</h2>
     * <p>
     * Forces a font scale of 1.0, ignoring the system font size setting.
     * </p>
     *
     * @param context the context
     */

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Copying the current configuration changes only fontScale. It is set here because
        // override configurations must be applied before the activity's resources are first used.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.fontScale = 1.00f; //1.00 is normal size.
        applyOverrideConfiguration(configuration);
    }

    /**
     * Disable physical BACK key.
     */

    @Override
    public void onBackPressed() {
        // DISABLE BACK BUTTON
    }
}
