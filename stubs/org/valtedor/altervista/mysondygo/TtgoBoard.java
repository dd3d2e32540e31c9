package org.valtedor.altervista.mysondygo;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TTGO radiosonde receiver board, a device that is not rebuilt here. It sits at
 * the far end of Robolectric's RFCOMM socket, keeps the board's state, applies the app's
 * o{...}o commands to it and, while the link is up, sends a status line made from it each second.
 */
public class TtgoBoard extends Thread {
    static final String[] TYPES = {"RS41", "M20", "M10", "PILOT", "DFM"};
    /** The settings, in the order of the 3/... line, and the values a reset brings back. */
    static final String[] KEYS = {"oled_sda", "oled_scl", "oled_rst", "led_pout", "rs41.rxbw", "m20.rxbw",
            "m10.rxbw", "pilot.rxbw", "dfm.rxbw", "myCall", "freqofs", "battery", "vBatMin", "vBatMax",
            "vBatType", "lcd", "aprsName", "buz_pin"};
    static final String[] DEFAULTS = {"21", "22", "16", "25", "1", "7", "7", "7", "6", "MYCALL", "0", "35",
            "2950", "4180", "0", "0", "0", "0"};
    static final String VERSION = "2.30";

    final Map<String, String> settings = new LinkedHashMap<>();
    double freq;
    int tipo, mute, frame;
    int batteryMv = 3900, noiseRssi = -118, sondeRssi = -72;
    /** The one sonde on the air, if any. */
    String sondeName;
    int sondeTipo;
    double sondeFreq, sondeLat, sondeLon, sondeAlt;

    private final BluetoothSocket socket;
    private final PipedOutputStream toApp;
    private final PipedInputStream fromApp;
    private volatile boolean on = true;

    public TtgoBoard(BluetoothDevice device) throws IOException {
        // Robolectric hands every caller the same socket, so this is the one the app connects.
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        reset();
        setDaemon(true);
    }

    public void putOnAir(int tipo, double mhz, String name, double lat, double lon, double alt) {
        sondeTipo = tipo;
        sondeFreq = mhz;
        sondeName = name;
        sondeLat = lat;
        sondeLon = lon;
        sondeAlt = alt;
    }

    /** Ends the link as a board that is switched off: the app reads the end of its stream. */
    public void switchOff() {
        on = false;
    }

    final void reset() {
        for (int i = 0; i < KEYS.length; i++) settings.put(KEYS[i], DEFAULTS[i]);
        freq = 403.0;
        tipo = 1;
        mute = 0;
    }

    @Override
    public void run() {
        StringBuilder in = new StringBuilder();
        long next = 0;
        try {
            while (on) {
                // The app's writes are polled: a blocking read fails once a writing thread has ended.
                while (fromApp.available() > 0) in.append((char) fromApp.read());
                int end;
                while ((end = in.indexOf("}o")) >= 0) {
                    command(in.substring(in.indexOf("o{") + 2, end));
                    in.delete(0, end + 2);
                }
                if (socket.isConnected() && System.currentTimeMillis() >= next) {
                    send(status());
                    next = System.currentTimeMillis() + 1000;
                }
                Thread.sleep(50);
            }
            toApp.close();
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    void command(String c) throws IOException {
        if (c.equals("?")) {
            StringBuilder line = new StringBuilder("3/" + mhz() + "/" + tipo);
            for (String key : KEYS) line.append('/').append(settings.get(key));
            send(line + "/" + VERSION + "/o");
        } else if (c.equals("Re")) {
            reset();
        } else {
            // f= and tipo= may come together with no separator
            for (String part : c.replace("tipo=", "/tipo=").split("/")) {
                String[] kv = part.split("=", 2);
                if (kv.length < 2) continue;
                if (kv[0].equals("f")) freq = Double.parseDouble(kv[1]);
                else if (kv[0].equals("tipo")) tipo = Integer.parseInt(kv[1]);
                else if (kv[0].equals("mute")) mute = Integer.parseInt(kv[1]);
                else if (settings.containsKey(kv[0])) settings.put(kv[0], kv[1]);
            }
        }
    }

    /** A 1/... line (the 2.3 form) while tuned to the sonde, else a 0/... line. */
    String status() {
        frame++;
        String type = TYPES[tipo - 1];
        if (sondeName != null && tipo == sondeTipo && Math.abs(freq - sondeFreq) <= 0.1) {
            long afc = Math.round((sondeFreq - freq) * 1e6);
            return "1/" + type + "/" + mhz() + "/" + sondeName + "/" + sondeLat + "/" + sondeLon + "/" + sondeAlt
                    + "/0.0/" + sondeRssi + "/" + mute + "/" + afc + "/" + frame + "/0/" + batteryMv + "/" + tipo
                    + "/0/0/0/" + VERSION + "/o";
        }
        return "0/" + type + "/" + mhz() + "/" + noiseRssi + "/" + mute + "/" + batteryMv + "/" + tipo + "/" + VERSION + "/o";
    }

    private String mhz() {
        return String.format(Locale.US, "%.3f", freq);
    }

    private void send(String line) throws IOException {
        toApp.write((line + "\r\n").getBytes());
        toApp.flush();
    }
}
