package com.torvonor.littlecaesars;

import java.util.HashMap;
import java.util.Map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Fetches pictures by URL as BitmapDrawables (blocking; call it off the main thread) and keeps
 * each one it fetched for later calls with the same URL.
 */
public class DrawableManager {
	private final Map<String, Drawable> mDrawables = new HashMap<String, Drawable>();

	/** The picture at url as a BitmapDrawable, or null when it cannot be fetched or decoded. */
	public Drawable fetchDrawable(String url) {
		synchronized (mDrawables) {
			if (mDrawables.containsKey(url)) {
				return mDrawables.get(url);
			}
		}
		Bitmap bmp = UtilFunctions.loadImageFromURL(url);
		if (bmp == null) {
			UtilFunctions.logIfDebug("DrawableManager", "could not fetch " + url);
			return null;
		}
		Drawable dr = new BitmapDrawable(Resources.getSystem(), bmp);
		synchronized (mDrawables) {
			mDrawables.put(url, dr);
		}
		return dr;
	}
}
