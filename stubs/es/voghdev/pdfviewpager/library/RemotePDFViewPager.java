// Stands in for PDFViewPager's RemotePDFViewPager (not served by any registry): downloads the PDF at
// the url into the cache folder on a worker thread and reports progress, success (with the saved
// path) or failure to the listener on the main thread.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import es.voghdev.pdfviewpager.library.remote.DownloadFile;

public class RemotePDFViewPager {
    public RemotePDFViewPager(Context context, String url, DownloadFile.Listener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + conn.getResponseCode());
                int total = conn.getContentLength();
                File file = new File(context.getCacheDir(), Integer.toHexString(url.hashCode()) + ".pdf");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n, done = 0;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        final int progress = done += n;
                        main.post(() -> listener.onProgressUpdate(progress, total));
                    }
                }
                main.post(() -> listener.onSuccess(url, file.getAbsolutePath()));
            } catch (Exception e) {
                main.post(() -> listener.onFailure(e));
            }
        }).start();
    }
}
