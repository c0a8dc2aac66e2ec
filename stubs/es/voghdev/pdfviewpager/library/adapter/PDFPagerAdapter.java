// Stands in for PDFViewPager's PDFPagerAdapter (not served by any registry): reads the PDF file at
// path itself (page tree from the trailer's Root, page contents plain or Flate-compressed) and shows
// each page as an image of its MediaBox size holding the page's text lines (Tj/TJ strings); pictures
// and fonts are not drawn. A file that can't be read gives no pages.
package es.voghdev.pdfviewpager.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class PDFPagerAdapter extends PagerAdapter {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+0\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern STR = Pattern.compile("\\(((?:[^()\\\\]|\\\\.)*)\\)");
    private static final Pattern TEXT = Pattern.compile(STR + "\\s*Tj|\\[[^\\]]*\\]\\s*TJ");
    private final Context context;
    private final Map<String, String> objects = new HashMap<>();
    private final List<String> pages = new ArrayList<>();

    public PDFPagerAdapter(Context context, String path) {
        this.context = context;
        try {
            String pdf = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
            for (Matcher m = OBJ.matcher(pdf); m.find(); ) objects.put(m.group(1), m.group(2));
            // Only a file with a plain trailer keyword gets past this line; a file whose
            // cross-reference is a stream has none, so substring(-1) throws and the adapter shows
            // no pages, while the library renders such files through Android's PdfRenderer.
            String root = ref(pdf.substring(pdf.lastIndexOf("trailer")), "Root");
            collect(ref(objects.get(root), "Pages"));
        } catch (Exception e) {
            pages.clear();
        }
    }

    private static String ref(String dict, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)\\s+0\\s+R").matcher(dict);
        return m.find() ? m.group(1) : null;
    }

    private void collect(String id) {
        String node = objects.get(id);
        if (!node.matches("(?s).*/Type\\s*/Pages\\b.*")) {
            pages.add(node);
            return;
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[(.*?)\\]", Pattern.DOTALL).matcher(node);
        if (kids.find()) for (Matcher k = Pattern.compile("(\\d+)\\s+0\\s+R").matcher(kids.group(1)); k.find(); ) collect(k.group(1));
    }

    /** The text lines of a page, one per shown string. */
    private List<String> lines(String page) throws Exception {
        String body = objects.get(ref(page, "Contents"));
        int s = body.indexOf("stream") + 6, e = body.lastIndexOf("endstream");
        while (body.charAt(s) == '\r' || body.charAt(s) == '\n') s++;
        String content = body.substring(s, e);
        if (body.contains("/FlateDecode")) {
            Inflater inflater = new Inflater();
            inflater.setInput(content.getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && inflater.needsInput()) break;
                out.write(buf, 0, n);
            }
            content = out.toString("ISO-8859-1");
        }
        List<String> lines = new ArrayList<>();
        for (Matcher m = TEXT.matcher(content); m.find(); ) {
            StringBuilder line = new StringBuilder();
            for (Matcher p = STR.matcher(m.group()); p.find(); ) line.append(p.group(1));
            lines.add(line.toString().replaceAll("\\\\(.)", "$1"));
        }
        return lines;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        String page = pages.get(position);
        // Only a MediaBox written in the page object itself is read; one inherited from a parent
        // Pages node is missed and the fixed 612 by 792 is used, while PdfRenderer gives the page
        // its real size.
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)").matcher(page);
        int w = 612, h = 792;
        if (box.find()) {
            w = (int) Float.parseFloat(box.group(1));
            h = (int) Float.parseFloat(box.group(2));
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(18);
        Canvas canvas = new Canvas(bitmap);
        try {
            int y = 72;
            for (String line : lines(page)) canvas.drawText(line, 72, y += 30, paint);
        } catch (Exception ignored) {
        }
        view.setImageBitmap(bitmap);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void close() {
        objects.clear();
        pages.clear();
    }
}
