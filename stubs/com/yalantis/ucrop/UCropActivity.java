// Stands in for uCrop's UCropActivity: crops the largest centred area of the source image with the
// requested aspect ratio, writes it as JPEG to the output Uri and returns RESULT_OK with that Uri
// (RESULT_CANCELED with nothing written when the image can't be read or written).
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try (InputStream is = getContentResolver().openInputStream(in.getParcelableExtra(UCrop.EXTRA_INPUT))) {
            Bitmap src = BitmapFactory.decodeStream(is);
            float ratio = in.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0) / in.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 1);
            int w = src.getWidth(), h = src.getHeight();
            if (ratio > 0) {
                if (w > h * ratio) w = Math.round(h * ratio);
                else h = Math.round(w / ratio);
            }
            Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
            try (OutputStream os = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, in.getIntExtra(UCrop.EXTRA_QUALITY, 90), os);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
