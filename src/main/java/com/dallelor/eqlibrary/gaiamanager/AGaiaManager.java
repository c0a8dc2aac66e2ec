package com.dallelor.eqlibrary.gaiamanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dallelor.eqlibrary.qcgaialibrary.GaiaException;
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds GAIA requests, sends them through {@link #sendGAIAPacket(byte[])} and routes what the
 * device sends back: a v2 acknowledgement by its status, a v3 response or notification as a
 * successful acknowledgement, a v3 error as an unsuccessful one, anything else (e.g. event 0x4003)
 * to {@link #manageReceivedPacket(GaiaPacket)}. The last int of createPacket is the GAIA version
 * of the frame: 1 (default) for v2 commands, 3 or 4 for v3 commands.
 */
public abstract class AGaiaManager {
    private static final String TAG = "AGaiaManager";
    public static final int GAIA_V2 = 1;
    /** Time a request waits for its acknowledgement. */
    private static final long ACK_TIMEOUT_MS = 5000;

    protected final int mTransport;
    private boolean mShowDebugLogs = false;
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Map<Runnable, GaiaPacket> mPending = new LinkedHashMap<>();

    /** @param transport 1 for BR/EDR, 0 for BLE. */
    public AGaiaManager(int transport) {
        mTransport = transport;
    }

    public void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }

    /** Forgets the requests that wait for an acknowledgement. */
    public void reset() {
        for (Runnable timeout : mPending.keySet()) {
            mTimeoutHandler.removeCallbacks(timeout);
        }
        mPending.clear();
    }

    protected GaiaPacket createPacket(int command) {
        return new GaiaPacket(GAIA_V2, command, null);
    }

    protected GaiaPacket createPacket(int command, byte[] payload) {
        return new GaiaPacket(GAIA_V2, command, payload);
    }

    protected GaiaPacket createPacket(int command, int version) {
        return new GaiaPacket(version, command, null);
    }

    protected GaiaPacket createPacket(int command, byte[] payload, int version) {
        return new GaiaPacket(version, command, payload);
    }

    protected void createRequest(final GaiaPacket packet) {
        try {
            if (!sendGAIAPacket(packet.getBytes())) {
                onSendingFailed(packet);
                return;
            }
        } catch (GaiaException e) {
            Log.w(TAG, "createRequest: " + e.getMessage());
            onSendingFailed(packet);
            return;
        }
        if (packet.isAcknowledgement()) {
            return;
        }
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                mPending.remove(this);
                hasNotReceivedAcknowledgementPacket(packet);
            }
        };
        mPending.put(timeout, packet);
        mTimeoutHandler.postDelayed(timeout, ACK_TIMEOUT_MS);
    }

    /** Acknowledges a packet from the device with a status (0 success, 5 bad length) and data. */
    protected void createAcknowledgmentRequest(GaiaPacket packet, int status, byte[] value) {
        byte[] payload = new byte[1 + (value == null ? 0 : value.length)];
        payload[0] = (byte) status;
        if (value != null) {
            System.arraycopy(value, 0, payload, 1, value.length);
        }
        createRequest(new GaiaPacket(packet.getVersion(), packet.getCommand() | GaiaPacket.ACK_MASK, payload));
    }

    public void onReceiveGAIAPacket(byte[] data) {
        GaiaPacket packet;
        try {
            packet = new GaiaPacket(data);
        } catch (GaiaException e) {
            Log.w(TAG, "onReceiveGAIAPacket: " + e.getMessage());
            return;
        }
        if (mShowDebugLogs) {
            Log.d(TAG, "Received command " + packet.getCommand() + " type " + packet.getType());
        }
        if (packet.isV3() && packet.getType() == GaiaPacket.TYPE_NOTIFICATION) {
            receiveSuccessfulAcknowledgement(packet);
        } else if (packet.isAcknowledgement()) {
            cancelTimeout(packet);
            if (packet.getStatus() == 0) {
                receiveSuccessfulAcknowledgement(packet);
            } else {
                receiveUnsuccessfulAcknowledgement(packet);
            }
        } else {
            manageReceivedPacket(packet);
        }
    }

    /** Stops the timer of the request this acknowledgement answers (v3: same feature and id). */
    private void cancelTimeout(GaiaPacket ack) {
        Iterator<Map.Entry<Runnable, GaiaPacket>> it = mPending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Runnable, GaiaPacket> entry = it.next();
            if (requestKey(entry.getValue()) == requestKey(ack)) {
                mTimeoutHandler.removeCallbacks(entry.getKey());
                it.remove();
                return;
            }
        }
    }

    private static int requestKey(GaiaPacket packet) {
        return packet.isV3() ? 0x10000 | (packet.getCommand() & ~0x0180) : packet.getCommand();
    }

    protected abstract boolean sendGAIAPacket(byte[] packet);

    protected abstract void receiveSuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(GaiaPacket packet);

    /** @return true when the packet from the device was handled. */
    protected abstract boolean manageReceivedPacket(GaiaPacket packet);

    protected abstract void onSendingFailed(GaiaPacket packet);

    protected abstract void hasNotReceivedAcknowledgementPacket(GaiaPacket packet);
}
