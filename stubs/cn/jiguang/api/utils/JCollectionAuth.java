// Stands in for JiGuang's JCollectionAuth (the user's consent to the push SDK's data collection):
// it keeps the consent given for this process.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    static boolean auth;

    public static void setAuth(Context context, boolean enable) {
        auth = enable;
    }
}
