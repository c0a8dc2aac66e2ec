// Stands in for AndroidAutoSize's start-up provider (the library starts itself from a manifest
// provider; not served by any registry): on each activity's creation, a screen that implements
// CustomAdapt gets the density that makes its design size (getSizeInDp, along the width or the
// height per isBaseOnWidth) fill the screen; any other screen gets the app's start-up density back.
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

import me.jessyan.autosize.internal.CustomAdapt;

public class InitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Application app = (Application) getContext().getApplicationContext();
        DisplayMetrics sys = new DisplayMetrics();
        sys.setTo(app.getResources().getDisplayMetrics());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                DisplayMetrics m = activity.getResources().getDisplayMetrics();
                float density = sys.density, font = sys.scaledDensity / sys.density;
                if (activity instanceof CustomAdapt) {
                    CustomAdapt a = (CustomAdapt) activity;
                    density = (a.isBaseOnWidth() ? m.widthPixels : m.heightPixels) / a.getSizeInDp();
                }
                m.density = density;
                m.scaledDensity = density * font;
                m.densityDpi = (int) (density * 160);
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
