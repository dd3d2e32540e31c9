package org.valtedor.altervista.mysondygo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * <h1>Serial link to the TTGO</h1>
 * Connects over RFCOMM to the device serial chose, hands the handler one line at a time and tells
 * main through local broadcasts whether the link is up, failed or lost.
 */
public class BluetoothSerial {

    public static final String BLUETOOTH_CONNECTED = "bluetooth-connection-started";
    /**
     * main also sends this when the link has been silent too long.
     */
    public static final String BLUETOOTH_DISCONNECTED = "bluetooth-connection-lost";
    public static final String BLUETOOTH_FAILED = "bluetooth-connection-failed";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface MessageHandler {
        int read(int bytes, byte[] buffer);
    }

    private final Context context;
    private final MessageHandler messageHandler;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public BluetoothSerial(Context context, MessageHandler messageHandler) {
        this.context = context;
        this.messageHandler = messageHandler;
    }

    /**
     * Connects off the main thread, then keeps reading on that thread until the link ends.
     */
    public void onResume() {
        new Thread() {
            public void run() {
                BluetoothDevice device = global.thisdevice;
                if (device == null && global.device.size() > 0) device = global.device.get(0);
                BluetoothSocket mySocket;
                InputStream in;
                try {
                    if (device == null) throw new IOException("No TTGO found");
                    mySocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    mySocket.connect();
                    in = mySocket.getInputStream();
                    synchronized (BluetoothSerial.this) {
                        socket = mySocket;
                        outputStream = mySocket.getOutputStream();
                    }
                } catch (IOException e) {
                    broadcast(BLUETOOTH_FAILED);
                    return;
                }
                broadcast(BLUETOOTH_CONNECTED);
                readLines(mySocket, in);
            }
        }.start();
    }

    private void readLines(BluetoothSocket mySocket, InputStream in) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) >= 0) {
                line.write(b);
                if (b == '\n') {
                    messageHandler.read(line.size(), line.toByteArray());
                    line.reset();
                }
            }
        } catch (IOException e) {
            // a read error is a lost link, unless onPause closed it
        }
        synchronized (this) {
            if (socket != mySocket) return;
            close();
        }
        broadcast(BLUETOOTH_DISCONNECTED);
    }

    /**
     * Closes the link without telling main.
     */
    public synchronized void onPause() {
        close();
    }

    private void close() {
        if (socket == null) return;
        try {
            socket.getInputStream().close();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        outputStream = null;
    }

    public synchronized void write(byte[] buffer) throws IOException {
        if (outputStream == null) throw new IOException("TTGO not connected");
        outputStream.write(buffer);
        outputStream.flush();
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
