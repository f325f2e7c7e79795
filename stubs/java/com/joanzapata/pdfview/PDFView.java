// Stand-in for com.joanzapata.pdfview.PDFView (not served; native renderer): opens the asset, counts its pages and shows which page of how many.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws no pages, unlike the library's view, which renders them: it shows the asset name and "page
 * n of m" as text, counting pages as the larger of the /Type /Page matches and the highest /Count,
 * and a horizontal swipe over 48dp steps one page.
 */
public class PDFView extends TextView {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private String name;
    private int pages, page;
    private boolean swipe;
    private float downX;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        private final String assetName;
        private boolean enableSwipe = true;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public void load() {
            name = assetName;
            swipe = enableSwipe;
            page = 0;
            try (InputStream in = getContext().getAssets().open(assetName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
                if (!pdf.startsWith("%PDF-")) throw new IOException("not a PDF");
                int count = 0;
                for (Matcher m = PAGE.matcher(pdf); m.find(); ) count++;
                for (Matcher m = COUNT.matcher(pdf); m.find(); ) count = Math.max(count, Integer.parseInt(m.group(1)));
                pages = count;
                show();
            } catch (IOException e) {
                pages = 0;
                setText("Cannot open " + assetName + ": " + e.getMessage());
            }
        }
    }

    private void show() {
        setText(name + "\npage " + (page + 1) + " of " + pages);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) downX = e.getX();
        if (e.getAction() == MotionEvent.ACTION_UP && swipe && pages > 0) {
            float dx = e.getX() - downX, min = 48 * getResources().getDisplayMetrics().density;
            if (dx < -min && page < pages - 1) page++;
            else if (dx > min && page > 0) page--;
            show();
        }
        return true;
    }
}
