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
    public String version = "0.9.0";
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
            case 691: r = new byte[]{1, 0, 0, 2, 1, 0, 0, 2}; break;
            case 692: { String[] v = version.split("\\."); byte[] b = {0, (byte) Integer.parseInt(v[2]), (byte) Integer.parseInt(v[1]), (byte) Integer.parseInt(v[0])}; r = new byte[8]; System.arraycopy(b, 0, r, 0, 4); System.arraycopy(b, 0, r, 4, 4); break; }
            case 695: r = new byte[]{(byte) tempL, (byte) tempR}; break;
            case 566: if (p.length != 1 || p[0] < 0 || p[0] > 1) { ack(c, 3); return; } loop = p[0]; r = null; break;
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

    /** The firmware update's v3 commands; false when not one. */
    boolean upgrade(int id, byte[] p) throws IOException {
        return false;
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
