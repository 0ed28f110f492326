/*
 * Fetches station logos on background threads and caches them in memory by station nid. A call
 * first checks the cache, then reads the station's logo_webp URL from DatabaseManager. It
 * downloads and decodes the image on a new thread, caches the bitmap and posts it to the main
 * thread for the view. A failed or undecodable download leaves the view unchanged and caches
 * nothing, so a later call tries again.
 */
package com.soldelia.baseradio.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches station logos off the main thread and keeps them in memory by station nid.
 */
public class LazyBitmapManager {

    private static LazyBitmapManager instance;
    /**
     * A concurrent map, since worker threads write to it while the UI thread reads it.
     */
    private final Map<Integer, Bitmap> bitmaps = new ConcurrentHashMap<>();
    /**
     * Bound to the main looper, so image views are only touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static LazyBitmapManager getInstance() {
        if (instance == null) {
            instance = new LazyBitmapManager();
        }
        return instance;
    }

    /**
     * Shows the station's logo_webp image in the view; the view keeps its placeholder when the
     * fetch fails.
     */
    public void loadStationBitmap(final int nid, final ImageView view, Bitmap.CompressFormat format) {
        Bitmap bitmap = bitmaps.get(nid);
        // A cached logo is shown at once on the calling thread, with no download.
        if (bitmap != null) {
            show(view, bitmap);
            return;
        }
        final Station station = DatabaseManager.getInstance(view.getContext()).station_load(nid);
        // With no station or no URL there is nothing to fetch, and the view keeps what it shows.
        if (station == null || station.getLogo_webp() == null) {
            return;
        }
        // The download runs off the main thread, because network access on the main thread throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(station.getLogo_webp()).openStream()) {
                    final Bitmap fetched = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode; in that case nothing is
                    // cached or shown.
                    if (fetched != null) {
                        bitmaps.put(nid, fetched);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                show(view, fetched);
                            }
                        });
                    }
                } catch (Exception e) {
                    // keeps the placeholder
                }
            }
        }).start();
    }

    private void show(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        view.setBackgroundColor(Color.TRANSPARENT);
    }
}
