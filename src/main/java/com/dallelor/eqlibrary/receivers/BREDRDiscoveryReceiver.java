/*
 * Forwards Bluetooth classic discovery broadcasts to one listener: onReceive matches the intent's
 * action against three constants and calls the matching method. For a found device, it passes
 * along the device taken from the intent extras.
 */
package com.dallelor.eqlibrary.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the BR/EDR discovery broadcasts (device found, discovery started and finished) on to its
 * listener. The caller registers it for the actions it wants.
 */
public class BREDRDiscoveryReceiver extends BroadcastReceiver {
    private final BREDRDiscoveryListener mListener;

    public BREDRDiscoveryReceiver(BREDRDiscoveryListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing, and any other action
        // falls through without a call.
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // The generic getParcelableExtra infers BluetoothDevice from the listener's parameter
            // type.
            mListener.onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            mListener.onDeviceDiscoveryStart();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            mListener.onDeviceDiscoveryFinish();
        }
    }

    public interface BREDRDiscoveryListener {
        void onDeviceFound(BluetoothDevice device);

        void onDeviceDiscoveryStart();

        void onDeviceDiscoveryFinish();
    }
}
