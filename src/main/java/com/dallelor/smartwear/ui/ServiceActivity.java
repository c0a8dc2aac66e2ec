/*
 * Binds each subclass screen to GaiaLinkService for the screen's lifetime and relays the service's
 * messages to it on the main thread. When the binding comes up, the screen's handler is registered
 * and a link is started from the stored address and transport, unless the service is already
 * connecting or connected. Only after that is the subclass's onServiceConnected called, followed
 * by connectFailed if the start was refused. onDestroy undoes this in reverse: the handler is
 * removed, the subclass hook is called, and the binding is released.
 */
package com.dallelor.smartwear.ui;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dallelor.smartwear.bluetooth.GaiaLinkService;

/**
 * A screen bound to the Bluetooth link service: it connects the link to the earbud the picker
 * stored if it is not connected yet, and receives the service's messages in
 * {@link #handleMessageFromService(Message)} (codes in {@link GaiaLinkService}).
 */
public abstract class ServiceActivity extends AppCompatActivity {
    public static final String PREFERENCES = "GaiaControlPreferences";
    public static final String KEY_ADDRESS = "Device Bluetooth address";
    public static final String KEY_TRANSPORT = "Transport type";

    protected GaiaLinkService mService;
    private final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
        handleMessageFromService(msg);
        return true;
    });

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((GaiaLinkService.LocalBinder) binder).getService();
            mService.addHandler(mHandler);
            // Short-circuit: a link that is connecting or connected is reused and connectToDevice
            // is not called; if nothing is stored, the address passed is null.
            boolean connecting = mService.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED
                    || mService.connectToDevice(linkPreferences().getString(KEY_ADDRESS, null), getTransport());
            // Runs before connectFailed, so the subclass has already built its state when it is
            // told the link could not start.
            ServiceActivity.this.onServiceConnected();
            if (!connecting) {
                connectFailed();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceActivity.this.onServiceDisconnected();
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, GaiaLinkService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Removing the handler first stops the service from delivering messages to a screen that
        // is being torn down.
        if (mService != null) {
            mService.removeHandler(mHandler);
            onServiceDisconnected();
            mService = null;
        }
        unbindService(mConnection);
        super.onDestroy();
    }

    private SharedPreferences linkPreferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    /** 1 for BR/EDR (classic and dual mode), 0 for BLE, -1 when unknown. */
    public int getTransport() {
        return linkPreferences().getInt(KEY_TRANSPORT, -1);
    }

    public void displayLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void displayLongToast(int textId) {
        Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
    }

    protected abstract void handleMessageFromService(Message msg);

    protected abstract void onServiceConnected();

    protected abstract void onServiceDisconnected();

    protected abstract void connectFailed();
}
