/*
 * Runs as an unbound service so that, when the user removes the app's task, Bluetooth is switched
 * off if it is on, and the service then stops itself.
 */
package org.valtedor.altervista.mysondygo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

public class ClosingService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        final android.bluetooth.BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Turn Bluetooth back off when the app's task is removed
        if(mBluetoothAdapter.isEnabled()) mBluetoothAdapter.disable();
        stopSelf();
    }
}
