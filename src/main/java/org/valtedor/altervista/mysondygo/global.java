/*
 * Holds mutable static state shared across the app's screens: Bluetooth devices, status flags,
 * display and firmware values, and the call sign that the launch activity loads from preferences.
 */
package org.valtedor.altervista.mysondygo;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * <h1>Global values</h1>
 */
public class global {

    public static ArrayList<BluetoothDevice> device = new ArrayList<>();
    public static BluetoothDevice thisdevice;

    public static int resol;
    public static boolean blueatt = false;

    public static String height = "900px";
    public static String version = "2.3";
    public static boolean firmwareUpdated = true;
    public static double firmwareVersion = 0;
    public static String myCall = "MYCALL";

}
