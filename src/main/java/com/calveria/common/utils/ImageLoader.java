/*
 * Loads an image from a URL into an ImageView. It shows the placeholder first, downloads and
 * decodes on a new thread, then sets the bitmap on the main thread. The view's tag records the
 * latest URL, so a recycled view ignores downloads it no longer wants.
 */
package com.calveria.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 图片加载：先显示占位图，后台线程下载后在主线程设置
 */
public class ImageLoader {

    public ImageLoader(Context context) {
    }

    public void loadImage(final String url, int placeholderRes, final ImageView view) {
        // 列表刷新时同一地址不再换回占位图重新下载
        if (url != null && url.equals(view.getTag())) return;
        // 复用的 ImageView 只接收最后一次请求的图片
        view.setTag(url);
        // With an empty or null URL the placeholder stays as the final image.
        view.setImageResource(placeholderRes);
        if (StringUtils.isEmpty(url)) return;
        // One new thread per request, with no pooling or cache.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Undecodable data yields null and leaves the placeholder in place.
                if (bitmap != null) {
                    DisplayUtils.runOnUiThread(() -> {
                        // Checked again on the main thread, because the view may have been rebound
                        // to another URL while the download ran.
                        if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                    });
                }
            } catch (IOException e) {
                // A failed download is only logged; the placeholder remains.
                e.printStackTrace();
            }
        }).start();
    }

    public void loadImageRes(int resId, ImageView view) {
        view.setImageResource(resId);
    }
}
