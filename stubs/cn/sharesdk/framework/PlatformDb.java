// Stands in for ShareSDK's PlatformDb: the signed-in user's fields kept by a platform.
package cn.sharesdk.framework;

import com.google.gson.Gson;

import java.util.HashMap;

public class PlatformDb {
    final HashMap<String, String> data = new HashMap<>();

    /** A missing field reads as "". */
    public String get(String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    public String exportData() {
        return new Gson().toJson(data);
    }
}
