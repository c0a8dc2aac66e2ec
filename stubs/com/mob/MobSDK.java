// Stands in for MobSDK (MobTech's base SDK under ShareSDK sign-in): it keeps the application
// context and the privacy-policy answer.
package com.mob;

import android.content.Context;

public class MobSDK {
    static Context context;
    static boolean policyGranted;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** Records the user's answer to the privacy policy, then runs the callback if one is given. */
    public static void submitPolicyGrantResult(boolean granted, Runnable callback) {
        policyGranted = granted;
        if (callback != null) callback.run();
    }
}
