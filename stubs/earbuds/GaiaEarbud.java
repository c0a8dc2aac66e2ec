// Stand-in for the Qualcomm GAIA earbuds: T10 (type 1, GAIA v2 commands), T11P (type 6, GAIA v3 frames) and
// T7P (type 10, the same v3 framing with its own command ids). Answers each frame from its own state.
package earbuds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class GaiaEarbud implements Earbuds.Link {
    static final byte[] KEYS_V2 = {0x12, 0x21, (byte) 0x93, (byte) 0xA0}, KEYS_V3 = {3, 2, 0, 0, 4, 1, 0, 0};
    final int type;
    public String version = "0.9.0", ancConfig = "1.00"; // ANC configuration version: four characters a bud
    public int left = 80, right = 70, ancMode = 0x00, loop = 0, preset = 0, eqMode = 0, tempL = 36, tempR = 37;
    public boolean game, ffMute, fbMute;
    public boolean[] controls = {false, false, false, true}; // index 1 3D, 2 bass, 3 presets
    public byte[] keys, gains = {10, 20, 30, 40};
    private OutputStream out;

    public GaiaEarbud(int type) {
        this.type = type;
        keys = (type == 1 ? KEYS_V2 : KEYS_V3).clone();
    }

    @Override
    public void run(InputStream fromApp, OutputStream toApp) throws IOException {
        out = toApp;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = fromApp.read(buffer)) != -1) {
            pending.write(buffer, 0, n);
            byte[] data = pending.toByteArray();
            int used = 0;
            while (data.length - used >= 8 && (data[used] & 0xFF) == 0xFF) {
                boolean longLength = (data[used + 2] & 0x02) != 0;
                int header = longLength ? 9 : 8;
                int length = longLength ? (data[used + 3] & 0xFF) << 8 | data[used + 4] & 0xFF : data[used + 3] & 0xFF;
                // The checksum byte that flag 0x01 announces is counted into the frame size but
                // never read or checked, so this stub answers a frame whatever its checksum.
                int size = header + length + (data[used + 2] & 0x01);
                if (data.length - used < size) break;
                int version = data[used + 1] & 0xFF;
                int command = (data[used + header - 2] & 0xFF) << 8 | data[used + header - 1] & 0xFF;
                onFrame(version, command, Arrays.copyOfRange(data, used + header, used + header + length));
                used += size;
            }
            if (used < data.length && (data[used] & 0xFF) != 0xFF) used = data.length; // not a GAIA frame
            pending.reset();
            pending.write(data, used, data.length - used);
            if (reboot) { // the link drops while the earbud restarts; the app connects again
                reboot = false;
                toApp.close();
                return;
            }
        }
    }

    synchronized void onFrame(int version, int command, byte[] p) throws IOException {
        if (version < 3) {
            if ((command & 0x8000) == 0) v2(command, p);
        } else if ((command & 0x0180) == 0) {
            if (version == 4 && !upgrade(command & 0x7F, p)) v3Error(version, command, 1);
            else if (version == 3 && !(type == 10 ? t7p(command, p) : t11p(command, p))) v3Error(version, command, 1);
        }
    }

    /** A bud's four bytes for the left, then the same for the right. */
    static byte[] bothBuds(byte[] bud) {
        byte[] r = Arrays.copyOf(bud, 8);
        System.arraycopy(bud, 0, r, 4, 4);
        return r;
    }

    /** T10: an acknowledgement is the command | 0x8000 with [status, data...]; status 1 = not supported. */
    void v2(int c, byte[] p) throws IOException {
        byte[] r;
        switch (c) {
            case 772: { String[] v = version.split("\\."); r = new byte[]{(byte) Integer.parseInt(v[0]), (byte) Integer.parseInt(v[1]), (byte) Integer.parseInt(v[2])}; break; }
            case 693: r = new byte[]{(byte) left, (byte) right}; break;
            case 688: r = keys.clone(); break;
            case 560: if (p.length != 4) { ack(c, 5); return; } keys = p.clone(); r = null; break;
            case 689: r = new byte[]{(byte) ancMode}; break;
            case 561: ancMode = p[0] & 0xFF; r = null; break;
            case 690: r = gains.clone(); break;
            case 562: case 563: gains = Arrays.copyOf(p, 4); r = null; break;
            case 564: ffMute = p[0] != 0; r = null; break;
            case 565: fbMute = p[0] != 0; r = null; break;
            case 691: r = bothBuds(ancConfig.getBytes(StandardCharsets.US_ASCII)); break;
            case 692: { String[] v = version.split("\\."); r = bothBuds(new byte[]{0, (byte) Integer.parseInt(v[2]), (byte) Integer.parseInt(v[1]), (byte) Integer.parseInt(v[0])}); break; }
            case 695: r = new byte[]{(byte) tempL, (byte) tempR}; break;
            case 566: if (p.length != 1 || p[0] < 0 || p[0] > 2) { ack(c, 3); return; } loop = p[0]; r = null; break;
            case 694: r = new byte[]{(byte) loop}; break;
            case 514: keys = KEYS_V2.clone(); loop = 0; ancMode = 0; preset = 0; r = null; break;
            case 0x0238: preset = p[0]; r = null; break;
            case 0x02B8: r = new byte[]{(byte) preset}; break;
            case 0x0239: controls[p[0]] = p[1] == 1; r = null; break;
            case 0x02B9: r = new byte[]{p[0], (byte) (controls[p[0]] ? 1 : 0)}; break;
            default: ack(c, 1); return;
        }
        ack(c, 0, r);
    }

    void ack(int c, int status, byte... data) throws IOException {
        byte[] p = new byte[1 + (data == null ? 0 : data.length)];
        p[0] = (byte) status;
        if (data != null) System.arraycopy(data, 0, p, 1, data.length);
        send(1, 0x000A, c | 0x8000, p);
    }

    /** T11P: the response is 0x0100 | id with the data and no status. */
    boolean t11p(int id, byte[] p) throws IOException {
        byte[] r;
        switch (id) {
            case 5: r = version.getBytes(StandardCharsets.US_ASCII); break;
            case 27: r = new byte[]{(byte) left, (byte) right}; break;
            case 24: r = keys.clone(); break;
            case 23: if (p.length != 8) return false; keys = p.clone(); r = new byte[]{0}; break;
            case 18: r = new byte[]{(byte) ancMode}; break;
            case 17: ancMode = p[0] & 0xFF; r = new byte[]{0}; break;
            case 20: r = new byte[]{(byte) loop}; break;
            case 19: loop = p[0]; r = new byte[]{(byte) loop}; break;
            default: return false;
        }
        send(3, 0x001D, 0x0100 | id, r);
        return true;
    }

    /** T7P: requests 00 id, responses 01 id; 5E sets the game mode ([1] accepted). */
    boolean t7p(int id, byte[] p) throws IOException {
        byte[] r;
        switch (id) {
            case 0x05: r = version.getBytes(StandardCharsets.US_ASCII); break;
            case 0x5D: r = new byte[]{(byte) left, (byte) right}; break;
            case 0x5F: r = new byte[]{(byte) (game ? 1 : 0)}; break;
            case 0x5E: if (p.length != 1 || (p[0] & 0xFE) != 0) return false; game = p[0] == 1; r = new byte[]{1}; break;
            case 0x5A: r = keys.clone(); break;
            case 0x5B: if (p.length != 8) return false; keys = p.clone(); r = new byte[]{1}; break;
            case 0x61: r = new byte[]{(byte) eqMode}; break;
            case 0x60: eqMode = p[0]; r = new byte[]{1}; break;
            default: return false;
        }
        send(3, 0x001D, 0x0100 | id, r);
        return true;
    }

    // ---- firmware update: v3 commands 0 connect, 1 disconnect, 2 upgrade message, 7 notifications, 12/13
    // transport parameters; upgrade messages are opcode, length (2), content, answered by notification 0x0080.
    /** Bytes the earbud asks for in one data request; error code of a file that is not its image. */
    public static final int REQUEST_SIZE = 1000, ERROR_BAD_FILE = 0x0030;
    static final int START = 0, PRE_REBOOT = 2, POST_REBOOT = 3;
    public int resumePoint = START, dataRequests, requestEnd;
    byte[] syncId = new byte[4];
    ByteArrayOutputStream image = new ByteArrayOutputStream();
    String newVersion;
    boolean validating, reboot;

    /** The firmware update's v3 commands; false when not one. */
    boolean upgrade(int id, byte[] p) throws IOException {
        byte[] r = {};
        switch (id) {
            case 0: case 1: case 7: break;
            case 13: r = p; break;
            case 12: r = new byte[]{p[0], 0, 0, 1, 7}; break; // packet sizes: 263
            case 2: send(4, 0x001D, 0x0100 | 2, r); message(p[0] & 0xFF, Arrays.copyOfRange(p, 3, p.length)); return true;
            default: return false;
        }
        send(4, 0x001D, 0x0100 | id, r);
        return true;
    }

    void message(int opCode, byte[] c) throws IOException {
        switch (opCode) {
            case 19: // SYNC_REQ [file id]
                if (resumePoint != POST_REBOOT || !Arrays.equals(syncId, c)) { resumePoint = START; image.reset(); validating = false; }
                syncId = c.clone();
                notify(20, resumePoint, c[0], c[1], c[2], c[3], 4);
                break;
            case 1: notify(2, 0, 0, 100); break; // START_REQ -> START_CFM [status, battery (2)]
            case 21: requestData(); break; // START_DATA_REQ
            case 4: // DATA [last, bytes]
                image.write(c, 1, c.length - 1);
                if (c[0] == 0 && image.size() >= requestEnd) requestData();
                break;
            case 22: // IS_VALIDATION_DONE_REQ: first "in progress" (delay 0 ms), then the result
                if (!validating) { validating = true; notify(23, 0, 0); break; }
                newVersion = check(image.toByteArray());
                if (newVersion == null) notify(17, ERROR_BAD_FILE >> 8, ERROR_BAD_FILE);
                else { resumePoint = PRE_REBOOT; notify(11); }
                break;
            case 32: notify(33, 0); break; // SILENT_COMMIT_SUPPORTED_REQ: not supported
            case 12: resumePoint = POST_REBOOT; reboot = true; break; // TRANSFER_COMPLETE_RES: restart on the new image
            case 14: notify(15); break; // PROCEED_TO_COMMIT -> COMMIT_REQ
            case 16: version = newVersion; resumePoint = START; image.reset(); notify(18); break; // COMMIT_CFM -> COMPLETE_IND
            case 7: resumePoint = START; image.reset(); validating = false; notify(8); break; // ABORT_REQ -> ABORT_CFM
            case 31: resumePoint = START; image.reset(); validating = false; break; // ERROR_RES
        }
    }

    void requestData() throws IOException {
        int o = image.size(), n = REQUEST_SIZE;
        dataRequests++;
        requestEnd = o + n;
        notify(3, o >> 24, o >> 16, o >> 8, o, n >> 24, n >> 16, n >> 8, n);
    }

    /** The new version if the file is this earbud's image ("FWSTUB <type> <version>") and its MD5 ends with the sync id. */
    String check(byte[] file) {
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(file);
            if (!Arrays.equals(Arrays.copyOfRange(md5, 12, 16), syncId)) return null;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Only a text first line and the MD5 tail decide whether an image is taken; a real
        // earbud's firmware image is a binary file built for that device and carries no such
        // header line.
        String head = new String(file, 0, Math.min(file.length, 64), StandardCharsets.ISO_8859_1).split("\n")[0];
        String[] f = head.split(" ");
        String name = type == 1 ? "T10" : type == 6 ? "T11P" : "T7P";
        return f.length == 3 && f[0].equals("FWSTUB") && f[1].equals(name) && f[2].matches("\\d+\\.\\d+\\.\\d+") ? f[2] : null;
    }

    void notify(int opCode, int... content) throws IOException {
        byte[] m = new byte[3 + content.length];
        m[0] = (byte) opCode;
        m[2] = (byte) content.length;
        for (int i = 0; i < content.length; i++) m[3 + i] = (byte) content[i];
        send(4, 0x001D, 0x0080, m);
    }

    void v3Error(int version, int command, int status) throws IOException {
        send(version, 0x001D, command & ~0x0180 | 0x0180, new byte[]{(byte) status});
    }

    void send(int version, int vendor, int command, byte[] p) throws IOException {
        boolean longLength = p.length > 0xFF;
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0xFF);
        f.write(version);
        f.write(longLength ? 0x02 : 0);
        if (longLength) f.write(p.length >> 8);
        f.write(p.length);
        f.write(vendor >> 8);
        f.write(vendor);
        f.write(command >> 8);
        f.write(command);
        f.write(p);
        out.write(f.toByteArray());
        out.flush();
    }
}
