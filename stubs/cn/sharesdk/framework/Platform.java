// Stands in for ShareSDK's Platform (Google or Facebook sign-in; not served by any registry). With
// no sign-in service at hand, showUser signs in the account this platform made for this install
// (made once per platform and kept), fills the db as the Google branch of the caller reads it
// (isSigin, userID, nickname, picture) and answers with the user map the Facebook branch reads
// (id, name, picture with a url entry), on the main thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public class Platform {
    private static final int ACTION_USER_INFOR = 8;
    private static final HashMap<String, String> accounts = new HashMap<>();
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        String id;
        synchronized (accounts) {
            id = accounts.get(name);
            if (id == null) accounts.put(name, id = UUID.randomUUID().toString().replace("-", ""));
        }
        String nick = name + " user " + id.substring(0, 6);
        String picture = "https://" + name.toLowerCase() + ".example/avatar/" + id + ".png";
        db.data.put("isSigin", "true");
        db.data.put("userID", id);
        db.data.put("nickname", nick);
        db.data.put("picture", picture);
        LinkedHashMap<String, Object> pic = new LinkedHashMap<>();
        pic.put("height", 50);
        pic.put("url", picture);
        pic.put("width", 50);
        HashMap<String, Object> picData = new HashMap<>();
        picData.put("data", pic);
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("name", nick);
        user.put("picture", picData);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onComplete(this, ACTION_USER_INFOR, user);
        });
    }

    /** Signs out: the stored fields go, the account stays for the next sign-in. */
    public void removeAccount(boolean removeCookie) {
        db.data.clear();
    }
}
