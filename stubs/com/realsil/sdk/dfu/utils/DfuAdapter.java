// Stands in for the Realsil SDK's DfuAdapter: the firmware-update link to the stand-in Earbud, whose
// reports reach the DfuHelperCallback on the main looper.
// States: 258 initialised, 527 prepared (connected, device info read), 4097 disconnected.
// Process states: 514 preparing, 521 sending the image, 523 activating, 258 update complete.
package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.bbpro.internal.Earbud;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.model.OtaModeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.support.DfuHelperImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public abstract class DfuAdapter {
    public static final int STATE_INIT_OK = 258, STATE_PREPARED = 527, STATE_DISCONNECTED = 4097;
    public static final int PROCESS_PREPARE = 514, PROCESS_SEND = 521, PROCESS_ACTIVATE = 523, PROCESS_COMPLETE = 258;

    public static class DfuHelperCallback {
        public void onStateChanged(int state) {
        }

        public void onProcessStateChanged(int state, Throughput throughput) {
        }

        public void onProgressChanged(DfuProgressInfo progressInfo) {
        }

        public void onError(int type, int code) {
        }
    }

    private volatile DfuHelperCallback callback;
    private volatile Earbud bud;
    private volatile boolean running, aborted;

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> { if (callback != null) r.run(); });
    }

    private void state(int s) { post(() -> callback.onStateChanged(s)); }
    private void process(int s, Throughput t) { post(() -> callback.onProcessStateChanged(s, t)); }
    private void error(int type, int code) { running = false; post(() -> callback.onError(type, code)); }

    public boolean initialize(DfuHelperCallback cb) {
        callback = cb;
        state(STATE_INIT_OK);
        return true;
    }

    public boolean connectDevice(ConnectParams params) {
        if (params == null || !BluetoothAdapter.checkBluetoothAddress(params.address)) {
            error(DfuHelperImpl.TYPE_CONNECT, DfuHelperImpl.ERROR_NO_DEVICE);
            return false;
        }
        // No Bluetooth connection is made here. The address only selects the shared Earbud object,
        // and the prepared state is posted at once, whereas the Realsil DfuAdapter connects to the
        // device first.
        bud = Earbud.of(params.address);
        state(STATE_PREPARED);
        return true;
    }

    public List<OtaModeInfo> getSupportedModes() {
        return bud == null ? Collections.emptyList() : Collections.singletonList(new OtaModeInfo(0));
    }

    public OtaDeviceInfo getOtaDeviceInfo() {
        Earbud b = bud;
        return b == null ? null : new OtaDeviceInfo(b.otaProtocolType, b.firmwareVersion);
    }

    public boolean startOtaProcedure(OtaDeviceInfo info, DfuConfig config) {
        return startOtaProcess(config);
    }

    /** Sends the config's image file to the earbuds in packets of maxPacketSize on a worker thread. */
    public synchronized boolean startOtaProcess(DfuConfig config) {
        Earbud b = bud;
        if (b == null || config == null || running) return false;
        running = true;
        aborted = false;
        new Thread(() -> send(b, config), "dfu").start();
        return true;
    }

    private void send(Earbud b, DfuConfig config) {
        process(PROCESS_PREPARE, null);
        if (config.getBatteryCheckEnabled() && Math.min(b.leftBattery, b.rightBattery) < config.getLowBatteryThreshold()) {
            error(DfuHelperImpl.TYPE_PREPARE, DfuHelperImpl.ERROR_LOW_BATTERY);
            return;
        }
        File file = config.getFilePath() == null ? null : new File(config.getFilePath());
        if (file == null || !file.isFile()) {
            error(DfuHelperImpl.TYPE_PREPARE, DfuHelperImpl.ERROR_FILE_NOT_FOUND);
            return;
        }
        int size = (int) file.length(), packet = config.getMaxPacketSize() > 0 ? config.getMaxPacketSize() : 256;
        long start = System.currentTimeMillis();
        int sent = 0, lastPercent = -1;
        process(PROCESS_SEND, null);
        b.imageStart();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[packet];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (aborted) {
                    error(DfuHelperImpl.TYPE_PROCESS, DfuHelperImpl.ERROR_ABORTED);
                    return;
                }
                b.imageChunk(buf, 0, n);
                sent += n;
                DfuProgressInfo p = new DfuProgressInfo(0, 1, sent, size);
                if (p.getTotalProgress() != lastPercent) {
                    lastPercent = p.getTotalProgress();
                    post(() -> callback.onProgressChanged(p));
                }
            }
        } catch (IOException e) {
            error(DfuHelperImpl.TYPE_PROCESS, DfuHelperImpl.ERROR_FILE_NOT_FOUND);
            return;
        }
        String old = b.firmwareVersion;
        if (config.getAutomaticActiveEnabled()) process(PROCESS_ACTIVATE, null);
        String version = b.imageEnd();
        // An image is accepted only if its text first line passes Earbud.imageVersion. This is
        // unlike the Realsil SDK, whose firmware images carry no such text line.
        if (version == null) {
            error(DfuHelperImpl.TYPE_PROCESS, DfuHelperImpl.ERROR_INVALID_IMAGE);
        } else if (config.getVersionCheckEnabled() && compare(version, old) <= 0) {
            b.firmwareVersion = old;
            error(DfuHelperImpl.TYPE_PROCESS, DfuHelperImpl.ERROR_VERSION);
        } else {
            running = false;
            process(PROCESS_COMPLETE, new Throughput(sent, System.currentTimeMillis() - start));
        }
    }

    /** Compares dotted versions number by number. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    public void abort() {
        aborted = true;
    }

    /** Ends the link; no callback is called afterwards. */
    public void destroy() {
        aborted = true;
        callback = null;
        bud = null;
    }
}
