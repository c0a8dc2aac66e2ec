package com.dallelor.smartwear.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dallelor.eqlibrary.gaiamanager.T11PUpgradeGaiaManager;
import com.qualcomm.qti.libraries.upgrade.data.ResumePoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import vmupgrade.UpgradeError;

/**
 * The Bluetooth link to the earbud: an RFCOMM socket to the stored address, frames read from it
 * and posted to the bound screens' handlers, frames written to it. Messages (what, arg1, obj):
 * 0 connection state (Integer, BluetoothProfile.STATE_*), 1 bond state (Integer), 2 GATT services,
 * 3 a GAIA or T7P frame (byte[]), 4 GAIA ready, 5 GATT ready, 6 GATT (arg1 6 RWCP support Boolean),
 * 7 upgrade (arg1 0 finished, 1 confirmation Integer, 2 step: ResumePoint for the T11P screen, its
 * ordinal else, 3 vmupgrade.UpgradeError, 4 progress Double, 5 ended), 8 a Lorvevel frame (byte[]).
 * Firmware updates of every GAIA type run on T11PUpgradeGaiaManager.
 */
public class GaiaLinkService extends Service implements T11PUpgradeGaiaManager.GaiaManagerListener {
    private static final String TAG = "GaiaLinkService";
    /** Serial Port Profile. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int MESSAGE_CONNECTION_STATE = 0, MESSAGE_BOND_STATE = 1, MESSAGE_GAIA_PACKET = 3,
            MESSAGE_GAIA_READY = 4, MESSAGE_GATT = 6, MESSAGE_UPGRADE = 7, MESSAGE_LORVEVEL_PACKET = 8;
    public static final int UPGRADE_FINISHED = 0, UPGRADE_CONFIRMATION = 1, UPGRADE_STEP = 2, UPGRADE_ERROR = 3,
            UPGRADE_PROGRESS = 4, UPGRADE_ENDED = 5;
    private static final int GATT_RWCP_SUPPORT = 6;
    private static final long RECONNECT_DELAY_MS = 3000;

    private final IBinder mBinder = new LocalBinder();
    private final List<Handler> mHandlers = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BluetoothDevice mDevice;
    private int mTransport = -1;
    private BluetoothSocket mSocket;
    private OutputStream mOutput;
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private T11PUpgradeGaiaManager mUpgradeManager;
    /** True when the T11P screen manages the update: steps are then reported as ResumePoint. */
    private boolean mUpgradeT11P;
    private boolean mDebugLogs;

    public class LocalBinder extends Binder {
        public GaiaLinkService getService() {
            return GaiaLinkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        disconnectDevice();
        super.onDestroy();
    }

    public void addHandler(Handler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    private void post(int what, int arg1, Object obj) {
        for (Handler handler : mHandlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** The open RFCOMM socket, null when not connected. */
    public synchronized BluetoothSocket getSocket() {
        return mSocket;
    }

    public int getTransport() {
        return mTransport;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public boolean isGaiaReady() {
        return mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Opens the RFCOMM socket to the device in the background.
     * @return false when there is no adapter or the address is not a Bluetooth address.
     */
    public boolean connectToDevice(String address, int transport) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            disconnectDevice();
        }
        mDevice = adapter.getRemoteDevice(address);
        mTransport = transport;
        setState(BluetoothProfile.STATE_CONNECTING);
        final BluetoothDevice device = mDevice;
        new Thread(() -> connect(device), "GaiaConnect").start();
        return true;
    }

    public boolean reconnectToDevice() {
        return mDevice != null && connectToDevice(mDevice.getAddress(), mTransport);
    }

    private void connect(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            synchronized (this) {
                if (device != mDevice || mConnectionState != BluetoothProfile.STATE_CONNECTING) {
                    socket.close();
                    return;
                }
                mSocket = socket;
                mOutput = socket.getOutputStream();
            }
            final InputStream input = socket.getInputStream();
            setState(BluetoothProfile.STATE_CONNECTED);
            post(MESSAGE_GAIA_READY, 0, null);
            mMainHandler.post(() -> {
                if (mUpgradeManager != null) {
                    mUpgradeManager.onGaiaReady();
                }
            });
            read(input);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "connect: " + e);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            synchronized (this) {
                // a link lost or not made, not one closed on request or replaced
                boolean lost = device == mDevice && (mSocket == socket
                        || mSocket == null && mConnectionState == BluetoothProfile.STATE_CONNECTING);
                if (!lost) {
                    return;
                }
                mSocket = null;
                mOutput = null;
            }
            setState(BluetoothProfile.STATE_DISCONNECTED);
            if (isUpgrading()) {
                // the device restarts during an update: the update goes on once it is back
                mMainHandler.postDelayed(this::reconnectToDevice, RECONNECT_DELAY_MS);
            }
        }
    }

    /** Reads frames until the socket closes. */
    private void read(InputStream input) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int count;
        while ((count = input.read(buffer)) != -1) {
            pending.write(buffer, 0, count);
            byte[] data = pending.toByteArray();
            int used = 0;
            int size;
            while (used < data.length && (size = frameSize(data, used)) > 0 && used + size <= data.length) {
                onFrame(Arrays.copyOfRange(data, used, used + size));
                used += size;
            }
            if (used < data.length && frameSize(data, used) < 0) {
                // not a framed packet: handed over as it came
                onFrame(Arrays.copyOfRange(data, used, data.length));
                used = data.length;
            }
            pending.reset();
            pending.write(data, used, data.length - used);
        }
        throw new IOException("socket closed");
    }

    /**
     * Size of the frame at offset: GAIA FF ver flags len(1, or 2 with flag 0x02) vendor(2)
     * command(2) payload [checksum if flag 0x01]; Lorvevel EF .. with its whole size (4 bytes, little
     * endian) at bytes 8-11; Lorvevel update 55 type len(2, little endian) and len bytes. 0 while the
     * header is incomplete, -1 for anything else.
     */
    static int frameSize(byte[] data, int offset) {
        int available = data.length - offset;
        int first = data[offset] & 0xFF;
        if (first == 0xFF) {
            if (available < 5) {
                return 0;
            }
            int flags = data[offset + 2] & 0xFF;
            boolean longLength = (flags & 0x02) != 0;
            int length = longLength ? ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF) : data[offset + 3] & 0xFF;
            return (longLength ? 9 : 8) + length + (flags & 0x01);
        } else if (first == 0xEF) {
            if (available < 12) {
                return 0;
            }
            return (data[offset + 8] & 0xFF) | (data[offset + 9] & 0xFF) << 8
                    | (data[offset + 10] & 0xFF) << 16 | (data[offset + 11] & 0xFF) << 24;
        } else if (first == 0x55) {
            return available < 4 ? 0 : 4 + ((data[offset + 2] & 0xFF) | (data[offset + 3] & 0xFF) << 8);
        }
        return -1;
    }

    private void onFrame(final byte[] frame) {
        if (mDebugLogs) {
            Log.d(TAG, "received " + Arrays.toString(frame));
        }
        boolean lorvevel = (frame[0] & 0xFF) == 0xEF || (frame[0] & 0xFF) == 0x55;
        post(lorvevel ? MESSAGE_LORVEVEL_PACKET : MESSAGE_GAIA_PACKET, 0, frame);
        if (!lorvevel) {
            mMainHandler.post(() -> {
                if (mUpgradeManager != null) {
                    mUpgradeManager.onReceiveGAIAPacket(frame);
                }
            });
        }
    }

    public boolean sendGAIAPacket(byte[] packet) {
        OutputStream output = mOutput;
        if (output == null || packet == null) {
            return false;
        }
        try {
            synchronized (output) {
                output.write(packet);
                output.flush();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "sendGAIAPacket: " + e);
            disconnectDevice();
            return false;
        }
    }

    public void disconnectDevice() {
        BluetoothSocket socket;
        synchronized (this) {
            socket = mSocket;
            mSocket = null;
            mOutput = null;
        }
        if (socket != null) {
            setState(BluetoothProfile.STATE_DISCONNECTING);
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "disconnectDevice: " + e);
            }
        }
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    private void setState(int state) {
        if (mConnectionState != state) {
            mConnectionState = state;
            post(MESSAGE_CONNECTION_STATE, 0, state);
        }
    }

    // ---- firmware update

    /** The T10 screen manages the update from now on. */
    public void enableUpgrade(boolean enabled) {
        if (enabled) {
            mUpgradeT11P = false;
        }
    }

    /** The T11P screen manages the update from now on. */
    public void enableUpgradeT11P(boolean enabled) {
        if (enabled) {
            mUpgradeT11P = true;
        }
    }

    public void enableDebugLogs(boolean enabled) {
        mDebugLogs = enabled;
        if (mUpgradeManager != null) {
            mUpgradeManager.enableDebugLogs(enabled);
        }
    }

    public boolean isUpgrading() {
        return mUpgradeManager != null && mUpgradeManager.isUpgrading();
    }

    /** The T10 update: the file and its MD5 go to the same engine as the T11P update. */
    public void startUpgrade(File file) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            startUpgradeT11P(data, MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            Log.w(TAG, "startUpgrade: " + e);
            post(MESSAGE_UPGRADE, UPGRADE_ERROR, new UpgradeError(6, 0));
        }
    }

    public void startUpgradeT11P(byte[] data, byte[] md5) {
        if (mUpgradeManager == null) {
            mUpgradeManager = new T11PUpgradeGaiaManager(this, mTransport == 1 ? 1 : 0);
            mUpgradeManager.enableDebugLogs(mDebugLogs);
        }
        mUpgradeManager.startUpgrade(data, md5);
    }

    public void abortUpgrade() {
        if (mUpgradeManager != null) {
            mUpgradeManager.abortUpgrade();
        }
    }

    public void abortUpgradeT11P() {
        abortUpgrade();
    }

    /** The engine answers its confirmations itself; refusing one aborts the update. */
    public void sendConfirmation(int type, boolean confirm) {
        if (!confirm) {
            abortUpgrade();
        }
    }

    @Override
    public void onUploadProgress(double progress) {
        post(MESSAGE_UPGRADE, UPGRADE_PROGRESS, progress);
    }

    @Override
    public void onRWCPEnabled(boolean isActivated) {
        post(MESSAGE_GATT, GATT_RWCP_SUPPORT, isActivated);
    }

    @Override
    public void onRWCPNotSupported() {
        post(MESSAGE_GATT, GATT_RWCP_SUPPORT, false);
    }

    @Override
    public void onResumePointChanged(ResumePoint point) {
        post(MESSAGE_UPGRADE, UPGRADE_STEP, mUpgradeT11P ? point : (Object) point.ordinal());
    }

    @Override
    public void onUpgradeFinish() {
        post(MESSAGE_UPGRADE, UPGRADE_FINISHED, null);
    }

    @Override
    public void onUpgradeError(UpgradeError error) {
        post(MESSAGE_UPGRADE, UPGRADE_ERROR, error);
    }

    @Override
    public void askConfirmation(int requestCode) {
        post(MESSAGE_UPGRADE, UPGRADE_CONFIRMATION, requestCode);
    }

    @Override
    public boolean sendGAIAUpgradePacket(byte[] packet, boolean encrypt) {
        return sendGAIAPacket(packet);
    }

    @Override
    public void onVMUpgradeDisconnected() {
        post(MESSAGE_UPGRADE, UPGRADE_ENDED, null);
    }
}
