// Stands in for a pair of Lorvevel earbuds (types 2 "PaMu Quiet Mini"/T10M and 5 "PaMu Quiet Pro"): the right bud
// holds the phone's link (the agent) and relays to the left one (the partner). Settings frames (LorvevelManager's ids)
// are answered from the buds' settings; update frames (FotaStage's ids) from each bud's flash, update state word and
// battery. An image is taken when its first line is "FWSTUB T10M_x <version>" for the bud's side (x = L, R, or FS
// for either); a commit applies the taken images, drops the links and comes back with their versions.
package earbuds;

import com.dallelor.smartwear.bluetooth.lorvevel.LorvevelManager;
import com.lorvevel.libfota.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

public class LorvevelEarbud implements Earbuds.Link {
    public static final int LEFT = 0, RIGHT = 1, AGENT = RIGHT;
    /** The update partition's start and length, and the file-system partition's start. */
    static final int BASE = 0x100000, PLEN = 0x100000, FS_BASE = 0x200000;
    private static final int INFO = LorvevelManager.INFO, DATA = LorvevelManager.DATA, ANC = LorvevelManager.ANC,
            OTHER = LorvevelManager.OTHER, KEY = LorvevelManager.KEY;

    // Settings (both buds): ANC mode 0x00 ANC, 0x01 transparency, 0xFF off; listening mode (the long-press loop) 0-2; switches 0/1; key
    // table [R single, L single, R double, L double, R long, L long].
    public volatile int anc = 0x00, listening = 0, touchTone = 1, eq = 0, game = 0;
    public final byte[] keys = {0x0A, 0x0A, 0x04, 0x03, 0x01, 0x02};
    // Per bud (LEFT, RIGHT).
    public final int[] battery = {80, 70};
    public final String[] version = {"0.9.0", "0.9.0"};
    public final int[] state = {0xFFFF, 0xFFFF};
    private final byte[][] flash = new byte[2][PLEN];
    private final String[] taken = new String[2];
    private final String model;
    private volatile int boots;

    public LorvevelEarbud(int type) {
        model = type == 5 ? "PaMu Quiet Pro" : "PaMu Quiet Mini";
        for (int bud = 0; bud < 2; bud++) {
            Arrays.fill(flash[bud], (byte) 0xFF);
            byte[] head = ("FWSTUB T10M_" + (bud == LEFT ? "L " : "R ") + version[bud] + "\n").getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(head, 0, flash[bud], 0, head.length);
        }
    }

    /** Answers frame by frame until the buds restart; then the link drops. Each link the app opens is answered on its own. */
    @Override
    public void run(InputStream fromApp, OutputStream toApp) throws IOException {
        int boot = boots;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            while (boots == boot) {
                int n = fromApp.available();
                if (n == 0) {
                    Thread.sleep(3);
                    continue;
                }
                byte[] chunk = new byte[n];
                pending.write(chunk, 0, fromApp.read(chunk));
                byte[] data = pending.toByteArray();
                int at = 0, size;
                while ((size = frameSize(data, at)) > 0 && at + size <= data.length) {
                    byte[] frame = Arrays.copyOfRange(data, at, at + size);
                    at += size;
                    toApp.write(frame[0] == (byte) 0xEF ? setting(frame) : fota(AGENT, frame));
                    toApp.flush();
                }
                pending.reset();
                pending.write(data, at, data.length - at);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            toApp.close();
        }
    }

    /** EF frame: whole size at [8..11]; update frame: 55, type, size of the rest at [2..3]. 0 while incomplete. */
    private static int frameSize(byte[] d, int at) {
        int left = d.length - at;
        if (left < 4) return 0;
        if (d[at] == (byte) 0xEF) return left < 12 ? 0 : u(d, at + 8, 4);
        return 4 + u(d, at + 2, 2);
    }

    // ---- settings: reply EF 01 00 FF id(2) 11 22 size(4) status data

    private synchronized byte[] setting(byte[] f) {
        int id = u(f, 4, 2);
        byte[] p = Arrays.copyOfRange(f, 12, f.length);
        int v = p.length == 1 ? p[0] & 0xFF : -1;
        boolean onOff = v == 0 || v == 1, isAnc = onOff || v == 0xFF, isLoop = onOff || v == 2;
        switch (id) {
            case INFO | 1: return reply(id, 0, version[AGENT].replace(".", "").getBytes(StandardCharsets.ISO_8859_1));
            case INFO | 3: return reply(id, 0, new byte[]{(byte) battery[LEFT], (byte) battery[RIGHT]});
            case DATA | 1: return reply(id, 0, new byte[]{(byte) anc});
            case DATA | 2: if (isAnc) anc = v; return reply(id, isAnc ? 0 : 1, null);
            case ANC | 1: return reply(id, 0, new byte[]{(byte) listening});
            case ANC | 2: if (isLoop) listening = v; return reply(id, isLoop ? 0 : 1, null);
            case ANC | 3: if (onOff) touchTone = v; return reply(id, onOff ? 0 : 1, null);
            case ANC | 4: return reply(id, 0, new byte[]{(byte) touchTone});
            case OTHER | 1: return reply(id, 0, new byte[]{(byte) game});
            case OTHER | 2: if (onOff) game = v; return reply(id, onOff ? 0 : 1, null);
            case OTHER | 3: return reply(id, 0, new byte[]{(byte) eq});
            case OTHER | 4: if (onOff) eq = v; return reply(id, onOff ? 0 : 1, null);
            case KEY | 15: if (p.length == 6) System.arraycopy(p, 0, keys, 0, 6); return reply(id, p.length == 6 ? 0 : 1, null);
            case KEY | 16: return reply(id, 0, keys.clone());
            default: return reply(id, 0xFF, null);
        }
    }

    private static byte[] reply(int id, int status, byte[] data) {
        byte[] d = data == null ? new byte[0] : data;
        return cat(new byte[]{(byte) 0xEF, 1, 0, (byte) 0xFF}, le(id, 2), new byte[]{0x11, 0x22}, le(13 + d.length, 4),
                new byte[]{(byte) status}, d);
    }

    // ---- update: reply 55 02 size(2) id(2) status data; a RELAY carries the partner's frame and its whole answer

    private synchronized byte[] fota(int bud, byte[] f) {
        int id = u(f, 4, 2);
        byte[] p = Arrays.copyOfRange(f, 6, f.length);
        byte[] ok = {0};
        switch (id) {
            case FotaStage.RELAY: // only the agent relays, to the partner
                return resp(id, bud == AGENT ? cat(ok, fota(LEFT, Arrays.copyOfRange(p, 2, p.length))) : new byte[]{1});
            case FotaStage.GET_AVA_DST: return resp(id, new byte[]{0, 5, LEFT});
            case FotaStage.QUERY_PARTITION: return resp(id, cat(new byte[]{0, p[1], 0}, le(p[1] == 0 ? BASE : FS_BASE, 4), le(PLEN, 4)));
            case FotaStage.GET_VERSION: return resp(id, cat(ok, version[bud].getBytes(StandardCharsets.ISO_8859_1)));
            case FotaStage.GET_FW_INFO: return resp(id, cat(ok, model.getBytes(StandardCharsets.ISO_8859_1)));
            case FotaStage.GET_AUDIO_CHANNEL: return resp(id, new byte[]{0, (byte) bud});
            case FotaStage.GET_BATTERY: return resp(id, new byte[]{0, (byte) battery[bud]});
            case FotaStage.QUERY_STATE: return resp(id, cat(ok, le(state[bud], 2)));
            case FotaStage.WRITE_STATE: state[bud] = u(p, 0, 2); return resp(id, ok);
            case FotaStage.GET_ERASE_STATUS: case FotaStage.COMPARE: case FotaStage.ERASE: case FotaStage.WRITE:
            case FotaStage.CHECK_INTEGRITY: return flashOp(bud, id, p);
            case FotaStage.COMMIT:
                if (bud == AGENT) restart();
                return resp(id, ok);
            default: return resp(id, ok);
        }
    }

    /** Operations on the update partition: payload address (4), then length (4) or data. */
    private byte[] flashOp(int bud, int id, byte[] p) {
        int a = u(p, 0, 4) - BASE, l = p.length >= 8 ? u(p, 4, 4) : 0, n = id == FotaStage.WRITE ? p.length - 4 : l;
        if (a < 0 || a + n > PLEN) return resp(id, new byte[]{1});
        byte[] at = le(a + BASE, 4), mem = flash[bud];
        switch (id) {
            case FotaStage.GET_ERASE_STATUS:
                for (int i = a; i < a + l; i++) if (mem[i] != (byte) 0xFF) return resp(id, new byte[]{0, 0});
                return resp(id, new byte[]{0, 1});
            case FotaStage.COMPARE: // 1: the range holds data of this CRC already
                return resp(id, cat(new byte[]{0}, at, new byte[]{(byte) (crc(mem, a, l) == (u(p, 8, 4) & 0xFFFFFFFFL) ? 1 : 0)}));
            case FotaStage.ERASE: Arrays.fill(mem, a, a + l, (byte) 0xFF); return resp(id, cat(new byte[]{0}, at));
            case FotaStage.WRITE: System.arraycopy(p, 4, mem, a, n); return resp(id, cat(new byte[]{0}, at));
            default: // CHECK_INTEGRITY: the CRC of the range and whether the image there is one this bud takes
                taken[bud] = a == 0 ? imageVersion(bud, mem) : null;
                return resp(id, cat(new byte[]{0}, le(crc(mem, a, l), 4), new byte[]{(byte) (taken[bud] == null ? 0 : 1)}));
        }
    }

    /** The version of the image in the partition if its first line is "FWSTUB T10M_x <version>" for this bud. */
    private static String imageVersion(int bud, byte[] mem) {
        String[] w = new String(mem, 0, 64, StandardCharsets.ISO_8859_1).split("\n", 2)[0].split(" ");
        boolean side = w.length == 3 && (w[1].equals("T10M_FS") || w[1].equals(bud == LEFT ? "T10M_L" : "T10M_R"));
        return w[0].equals("FWSTUB") && side && w[2].matches("\\d+\\.\\d+\\.\\d+") ? w[2] : null;
    }

    /** Both buds restart: each with a taken image that was marked ready runs it; every link drops. */
    private void restart() {
        for (int bud = 0; bud < 2; bud++) {
            if (taken[bud] != null && (state[bud] == 0x0311 || state[bud] == 0x0211)) {
                version[bud] = taken[bud];
                state[bud] = 0x0101;
            }
            taken[bud] = null;
        }
        boots++;
    }

    private static byte[] resp(int id, byte[] payload) {
        return cat(new byte[]{FotaStage.HEAD, FotaStage.TYPE_RESP}, le(2 + payload.length, 2), le(id, 2), payload);
    }

    private static int u(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[at + i] & 0xFF);
        return v;
    }

    private static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> 8 * i);
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] part : parts) o.write(part, 0, part.length);
        return o.toByteArray();
    }

    private static long crc(byte[] b, int at, int n) {
        CRC32 c = new CRC32();
        c.update(b, at, n);
        return c.getValue();
    }
}
