/*
 * A background thread fetches the PDF named by the URL extra into invoice.pdf in the cache
 * directory. It then renders every page to a bitmap as wide as the screen and hands the list to
 * the UI thread. showPages either adds one ImageView per page and hides the state text, or shows
 * the failure text when nothing was rendered. Each visit overwrites the same cache file.
 */
package com.calveria.plugin.order;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calveria.common.base.BaseHeaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the invoice PDF of extra "URL": fetched to a cache file and drawn page by page.
 */
public class ShowPdfActivity extends BaseHeaderActivity {

    private LinearLayout pagesLayout;
    private TextView stateView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_show_pdf;
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public void initView(View contentView) {
        super.initView(contentView);
        getHeaderView().setTitleText(R.string.pdf_title);
        pagesLayout = (LinearLayout) findViewById(R.id.pdf_pages);
        stateView = (TextView) findViewById(R.id.pdf_state);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        final String url = getIntent().getStringExtra("URL");
        final File file = new File(getCacheDir(), "invoice.pdf");
        // Screen width is read here on the UI thread and handed to the worker, which sizes each
        // page bitmap from it.
        final int width = getResources().getDisplayMetrics().widthPixels;
        new Thread(() -> {
            List<Bitmap> pages = null;
            try {
                // A null or malformed extra makes new URL throw, and that ends in the failure text
                // like any download error.
                download(new URL(url), file);
                pages = render(file, width);
            } catch (Throwable e) {
                // any failure, renderer errors included, ends in the failure text
                e.printStackTrace();
            }
            // pages stays null when any step failed, including a render failure after a good
            // download. The final copy lets the lambda capture it.
            final List<Bitmap> result = pages;
            runOnUiThread(() -> showPages(result));
        }).start();
    }

    private static void download(URL url, File file) throws Exception {
        try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies until read signals the end of the stream. Try-with-resources closes both
            // streams even when copying fails midway.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static List<Bitmap> render(File file, int width) throws Exception {
        List<Bitmap> pages = new ArrayList<>();
        // The renderer takes ownership of the descriptor and closes it when the renderer is
        // closed.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next opens.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Height keeps the page's aspect ratio with integer division. For example, a
                    // 612 by 792 page at width 1080 gives 1080 × 792 / 612 = 1397 pixels.
                    // Multiplying first avoids dividing the page sizes down to zero or one.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // White fill means areas the page does not paint show white instead of
                    // transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pages.add(bitmap);
                }
            }
        }
        return pages;
    }

    private void showPages(List<Bitmap> pages) {
        // A document with no pages is treated the same as a failed load.
        if (pages == null || pages.isEmpty()) {
            stateView.setText(R.string.pdf_failed);
            return;
        }
        stateView.setVisibility(View.GONE);
        for (Bitmap page : pages) {
            ImageView image = new ImageView(this);
            // adjustViewBounds lets each ImageView keep the bitmap's aspect ratio when scaled to
            // the layout's width.
            image.setAdjustViewBounds(true);
            image.setImageBitmap(page);
            pagesLayout.addView(image);
        }
    }
}
