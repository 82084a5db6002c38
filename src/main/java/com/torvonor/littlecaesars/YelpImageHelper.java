/*
 * Loads, shadows and caches one remote image per brid and sets it on image views. getImage serves
 * a cached bitmap while its soft reference still holds one. Otherwise it looks up the URL on the
 * application object, records the view under the brid and starts GetYelpThread, which downloads
 * the image, overlays the shadow bitmap, caches the result and posts it to each recorded view.
 * Both maps are static and synchronized because callers and download threads both use them.
 */
package com.torvonor.littlecaesars;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class YelpImageHelper {
    /**
     * Views waiting for each brid's download; a new request for a brid replaces its set with one
     * holding only the new view.
     */
    private static Map<String, Set<ImageView>> yelpViewMap = Collections.synchronizedMap(new HashMap<String, Set<ImageView>>());
    /**
     * Soft references let the system drop bitmaps under memory pressure, and a cleared entry makes
     * getImage download the image again.
     */
    private static Map<String, SoftReference<Bitmap>> yelpImages = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private static Bitmap shadowBmp;

    public static void getImage(final String brid, final ImageView targetView, final TorvoNorApplicationClass appState) {
        Bitmap yelpIm = null;

        // Decoded before any download thread starts, so shadowBitmap can read it from that thread.
        if (shadowBmp == null)
            shadowBmp = BitmapFactory.decodeResource(targetView.getResources(), R.drawable.myclubs_membership_overlay);

        if (yelpImages.containsKey(brid))
            yelpIm = yelpImages.get(brid).get();

        if (yelpIm != null) {
            final Bitmap bmp = yelpIm;
            // Posting runs setImageBitmap on the view's UI thread, whichever thread getImage is
            // called from.
            targetView.post(new Runnable() {
                @Override
                public void run() {
                    targetView.setImageBitmap(bmp);
                }
            });
        }
        else {
            String yelpURL = appState.yelpURLs.get(brid);
            // A missing or empty URL leaves the view unchanged and starts no download.
            if (yelpURL != null && !yelpURL.equals("")) {
                Set<ImageView> viewSet = new HashSet<ImageView>();

                viewSet.add(targetView);
                yelpViewMap.put(brid, viewSet);

                GetYelpThread getYelp = new GetYelpThread(brid, yelpURL, appState);
                getYelp.start();
            }
        }
    }

    private static class GetYelpThread extends Thread {
        private String mBrid;
        private String mYelpURL;
        private TorvoNorApplicationClass appState;

        public GetYelpThread(String brid, String yelpURL, TorvoNorApplicationClass app) {
            mBrid = brid;
            mYelpURL = yelpURL;
            appState = app;
        }

        public void run() {
            // Runs on the download thread. The shadowed result is cached before any view is
            // updated.
            final Bitmap yelpIm = shadowBitmap(UtilFunctions.loadImageFromURL(mYelpURL, 1, 0));
            yelpImages.put(mBrid, new SoftReference<Bitmap>(yelpIm));
            Set<ImageView> views = yelpViewMap.get(mBrid);

            for (final ImageView yelpView : views) {
                yelpView.post(new Runnable() {
                    @Override
                    public void run() {
                        yelpView.setImageBitmap(yelpIm);
                    }
                });
            }
        }
    }

    /**
     * Copies src into a new ARGB_8888 bitmap of the same size, then draws the overlay stretched
     * over that whole area. For example, a 120x90 source gets the overlay scaled to 120x90.
     */
    private static Bitmap shadowBitmap(Bitmap src) {
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        UtilFunctions.logIfDebug("YelpImageView", "src density: " + src.getDensity());
        UtilFunctions.logIfDebug("YelpImageView", "helper shadow density: " + shadowBmp.getDensity());
        UtilFunctions.logIfDebug("YelpImageView", "helper shadow width: " + shadowBmp.getWidth() + " shadow height: " + shadowBmp.getHeight());

        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        Paint paint = new Paint();
        canvas.drawBitmap(src, rect, rect, paint);

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        canvas.drawBitmap(shadowBmp, null, rect, paint);

        return output;
    }
}
