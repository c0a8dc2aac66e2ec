// Stand-in earbuds: the devices can't be had here. Each family's stand-in answers the frames the app writes
// on its RFCOMM socket from its own state; one per Bluetooth address, so its state outlasts a reconnect.
package earbuds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class Earbuds {
    /** One family's stand-in: reads what the app sends until the stream ends and writes its answers. */
    public interface Link {
        void run(InputStream fromApp, OutputStream toApp) throws IOException;
    }

    private static final Map<String, Link> LINKS = new HashMap<>();

    /** The stand-in at this address, made for the app's device type (checkDevType) on first use; null if none. */
    public static synchronized Link of(String address, int type) {
        Link link = LINKS.get(address);
        if (link == null) {
            // one line per family: if (type == N || ...) link = new SomeEarbud(...);
            if (type == 1 || type == 6 || type == 10) link = new GaiaEarbud(type);
            if (type == 2 || type == 5) link = new LorvevelEarbud(type);
            if (link != null) LINKS.put(address, link);
        }
        return link;
    }

    /** Answers the app on a socket just opened to the earbud at this address. */
    public static void attach(String address, int type, InputStream fromApp, OutputStream toApp) {
        Link link = of(address, type);
        if (link == null) return;
        Thread t = new Thread(() -> {
            try {
                link.run(fromApp, toApp);
            } catch (IOException ignored) {
                // the app closed the link
            }
        }, "earbud " + address);
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void reset() {
        LINKS.clear();
    }
}
