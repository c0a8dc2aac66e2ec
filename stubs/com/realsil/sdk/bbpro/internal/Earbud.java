// Not an SDK class: the stand-in earbuds that the Realsil SDK stand-in talks to. One per Bluetooth
// address, found with of(address); it holds its own state, which the SDK's clients read and change.
package com.realsil.sdk.bbpro.internal;

import com.realsil.sdk.bbpro.model.KeyMmiSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Earbud {
    private static final Map<String, Earbud> ALL = new HashMap<>();
    /** Firmware images start with the line "FWSTUB <type> <version>", for one of these Realsil types. */
    public static final String TYPES = "T11C T11 T11P T6P T6CP T12 T25";
    public static final int EQ_MODES = 3;

    public final String address;
    public boolean connected;
    public String name = "";
    public boolean leftConnected = true, rightConnected = true;
    public int leftBattery = 80, rightBattery = 75;
    public boolean ancEnabled, aptEnabled;
    public int ancGroupIndex, ancGroupNum = 2;
    /** 1 = ANC, APT and off in turn; 2 = ANC and APT only. */
    public int listeningModeCycle = 1;
    public final List<KeyMmiSettings> keys = new ArrayList<>();
    /** EQ parameters per mode (0 normal, 1 gaming, 2 ANC) and entry, and the active entry per mode. */
    public final byte[][][] eq = new byte[EQ_MODES][5][];
    public final int[] activeEq = new int[EQ_MODES];
    public int eqSampleRate = 1;
    public boolean gamingSupported = true, gamingEnabled;
    public int latencyLevel;
    public int ttsCmdSetVersion = 0x0101, ttsSupportedLanguages = 0x0F, ttsLanguage = 1;
    public int aptVolumeVersion = 1, aptVolumeLevel = 9, aptMaxVolumeLevel = 15;
    public boolean earDetectionSupported = true, earDetectionOn = true;
    public String firmwareVersion = "0.9.0";
    public int otaProtocolType = 0x0010;

    private Earbud(String address) {
        this.address = address;
        // left: double = previous (35), long = Siri (09); right: double = next (34), long = ANC (d1); single = play/pause
        addKeys(1, 0x35, 0x09);
        addKeys(2, 0x34, 0xd1);
        for (byte[][] mode : eq)
            for (int i = 0; i < mode.length; i++) mode[i] = new byte[]{(byte) i, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    public static synchronized Earbud of(String address) {
        Earbud bud = ALL.get(address);
        if (bud == null) ALL.put(address, bud = new Earbud(address));
        return bud;
    }

    /** Earbuds that no address leads to: what the manager knows before any connection. */
    public static Earbud blank() {
        return new Earbud("");
    }

    private void addKeys(int bud, int doubleClick, int longPress) {
        keys.add(new KeyMmiSettings((byte) bud, (byte) 0, (byte) 1, (byte) 0x01));
        keys.add(new KeyMmiSettings((byte) bud, (byte) 0, (byte) 2, (byte) doubleClick));
        keys.add(new KeyMmiSettings((byte) bud, (byte) 0, (byte) 4, (byte) longPress));
    }

    /** Replaces the mapping of the same bud, scenario and click type; false for an unknown bud. */
    public synchronized boolean setKey(byte[] v) {
        if (v == null || v.length < 4 || (v[0] != 1 && v[0] != 2)) return false;
        KeyMmiSettings k = new KeyMmiSettings(v[0], v[1], v[2], v[3]);
        for (int i = 0; i < keys.size(); i++) {
            KeyMmiSettings o = keys.get(i);
            if (o.getBud() == v[0] && o.getScenario() == v[1] && o.getClickType() == v[2]) {
                keys.set(i, k);
                return true;
            }
        }
        keys.add(k);
        return true;
    }

    private ByteArrayOutputStream received;

    /** Firmware update: the image arrives in chunks, then is checked; a good one becomes the running firmware. */
    public synchronized void imageStart() { received = new ByteArrayOutputStream(); }

    public synchronized void imageChunk(byte[] data, int off, int len) { received.write(data, off, len); }

    /** The new version, or null if what arrived is no firmware image (then nothing changes). */
    public synchronized String imageEnd() {
        String version = imageVersion(received.toByteArray());
        received = null;
        if (version != null) firmwareVersion = version;
        return version;
    }

    /** The version an image file carries, or null if the bytes are not a firmware image of a Realsil type. */
    public static String imageVersion(byte[] image) {
        if (image == null) return null;
        int end = 0;
        while (end < image.length && end < 64 && image[end] != '\n') end++;
        String[] f = new String(image, 0, end, StandardCharsets.US_ASCII).split(" ");
        return f.length == 3 && f[0].equals("FWSTUB") && (" " + TYPES + " ").contains(" " + f[1] + " ")
                && f[2].matches("\\d+(\\.\\d+)*") ? f[2] : null;
    }
}
