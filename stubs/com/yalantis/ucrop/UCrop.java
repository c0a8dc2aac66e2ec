// Stands in for uCrop's UCrop (image cropping; not served by any registry): collects the source,
// the output Uri, the aspect ratio and the options, and starts UCropActivity with request code 69.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {
    static final int REQUEST_CROP = 69;
    static final String EXTRA_INPUT = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ASPECT_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_QUALITY = "com.yalantis.ucrop.CompressionQuality";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT, source);
        extras.putParcelable(EXTRA_OUTPUT, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_X, x);
        extras.putFloat(EXTRA_ASPECT_Y, y);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtras(extras), REQUEST_CROP);
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT);
    }

    /** Crop settings; gestures, grid, frame and dimmed layer only matter to an interactive screen. */
    public static class Options {
        final Bundle bundle = new Bundle();

        public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) {
        }

        public void setHideBottomControls(boolean hide) {
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
        }

        public void setShowCropGrid(boolean show) {
        }

        public void setShowCropFrame(boolean show) {
        }

        public void setCircleDimmedLayer(boolean circle) {
        }

        public void setCompressionQuality(int quality) {
            bundle.putInt(EXTRA_QUALITY, quality);
        }
    }
}
