// Stands in for ShareSDK (MobTech's social sign-in SDK): hands out one Platform per name.
package cn.sharesdk.framework;

import android.app.Activity;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<>();
    static Activity activity;

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) platforms.put(name, platform = new Platform(name));
        return platform;
    }

    public static void setActivity(Activity a) {
        activity = a;
    }
}
