package com.torvonor.littlecaesars;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Static helpers shared by the whole app: debug logging, network reads and the picture upload,
 * bitmap and drawable helpers, fonts, view effects.
 */
public class UtilFunctions {

	/** Set by TorvoNorApplicationClass.onCreate from the memory class. */
	public static boolean LOW_MEMORY_DEVICE = false;

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	private static final float PRESSED_ALPHA = 0.5f;

	private static final Map<String, Typeface> sFonts = new HashMap<String, Typeface>();
	private static final Map<String, Bitmap> sFilledCache = new HashMap<String, Bitmap>();

	public static boolean isLowMemDevice() {
		return LOW_MEMORY_DEVICE;
	}

	public static void logIfDebug(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void logErrIfDebug(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	/**
	 * With the system property backend.url set (e.g. "http://127.0.0.1:43123/"), the leading
	 * scheme://host[:port]/ of url is replaced by it; path and query stay. Unset or empty: url as is.
	 */
	public static String serverUrl(String url) {
		String base = System.getProperty("backend.url");
		if (base == null || base.length() == 0 || url == null) {
			return url;
		}
		int hostStart = url.indexOf("://");
		if (hostStart < 0) {
			return url;
		}
		int pathStart = url.indexOf('/', hostStart + 3);
		String rest = pathStart < 0 ? "" : url.substring(pathStart + 1);
		if (!base.endsWith("/")) {
			base += "/";
		}
		return base + rest;
	}

	/**
	 * GET; returns the body stream. An HTTP error status throws IOException.
	 */
	public static InputStream fetch(String urlStr) throws MalformedURLException, IOException {
		URL url = new URL(serverUrl(urlStr));
		logIfDebug("TorvoNor", "fetch: " + url);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		return conn.getInputStream();
	}

	/**
	 * The https form of fetch (callers pick it for https URLs); HttpURLConnection gives an
	 * HttpsURLConnection with the platform's trust store for them.
	 */
	public static InputStream fetchSSL(String urlStr) throws MalformedURLException, IOException {
		return fetch(urlStr);
	}

	public static Bitmap loadImageFromInputStream(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError e) {
			logErrIfDebug("TorvoNor", "out of memory decoding an image");
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/** Downloads and decodes a picture; null on any failure. */
	public static Bitmap loadImageFromURL(String url) {
		return loadImageFromURL(url, 1, 0);
	}

	/**
	 * Downloads and decodes a picture with the given sample size; a size above 0 samples it further
	 * down (powers of 2) while its shorter side stays at least that many pixels. Null on failure.
	 */
	public static Bitmap loadImageFromURL(String url, int sampleSize, int size) {
		if (url == null || url.length() == 0) {
			return null;
		}
		try {
			byte[] data = readAll(fetch(url));
			return decodeSampled(data, sampleSize, size);
		} catch (Exception e) {
			logIfDebug("TorvoNor", "loadImageFromURL failed: " + url + " " + e);
		} catch (OutOfMemoryError e) {
			logErrIfDebug("TorvoNor", "out of memory loading " + url);
		}
		return null;
	}

	static Bitmap decodeSampled(byte[] data, int sampleSize, int size) {
		int sample = Math.max(1, sampleSize);
		if (size > 0) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			int shorter = Math.min(bounds.outWidth, bounds.outHeight);
			while (shorter / (sample * 2) >= size) {
				sample *= 2;
			}
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * Uploads a picture with PicUploader: profile -> TYPE_PROFILE, pending check-in ->
	 * TYPE_PENDING, otherwise the branch gallery TYPE_GALLERY (PicUploader sends the stored
	 * session). True when the server answers ERR "0". Every caller passes false as the last
	 * argument.
	 */
	public static boolean executeMultipartPost(File picFile, int exifOrient, String session, String brid,
			boolean isPending, String picDesc, boolean isProfilePic, boolean unusedFlag) {
		int type = isProfilePic ? PicUploader.TYPE_PROFILE
				: isPending ? PicUploader.TYPE_PENDING : PicUploader.TYPE_GALLERY;
		JSONObject res = new PicUploader(type, picFile, exifOrient, brid, null, picDesc).executeMultipartPost("image/jpeg");
		return res != null && "0".equals(res.optString("ERR"));
	}

	/**
	 * Reports this device (backend function updateDeviceData, POST with the session) on a worker
	 * thread.
	 */
	public static void sendDeviceDataToServer(Context con) {
		final Context appCon = con.getApplicationContext() != null ? con.getApplicationContext() : con;
		new Thread() {
			@Override
			public void run() {
				Map<String, String> param = new LinkedHashMap<String, String>();
				param.put("Session", TorvoNorApplicationClass.mSession);
				param.put("device_type", "2");
				param.put("device_model", String.valueOf(Build.MODEL));
				param.put("os_version", String.valueOf(Build.VERSION.RELEASE));
				String appVersion = "";
				try {
					appVersion = appCon.getPackageManager().getPackageInfo(appCon.getPackageName(), 0).versionName;
				} catch (Exception e) {
					logIfDebug("TorvoNor", "no package info: " + e);
				}
				param.put("app_version", appVersion == null ? "" : appVersion);
				param.put("bundle_id", appCon.getPackageName());
				JSONObject res = JSONHelper.callFunction("updateDeviceData", param, true);
				logIfDebug("TorvoNor", "updateDeviceData ERR: " + res.optString("ERR"));
			}
		}.start();
	}

	/**
	 * Loads a static map of the branch (and the user, when known) into the view; span is the
	 * latitude/longitude margin the map must show around the branch.
	 */
	public static void getPlaceMap(BranchInfo brInfo, ImageView mapView, Location myLoc, float span) {
		if (brInfo == null || mapView == null) {
			return;
		}
		int width = mapView.getLayoutParams() != null ? mapView.getLayoutParams().width : 0;
		int height = mapView.getLayoutParams() != null ? mapView.getLayoutParams().height : 0;
		if (width <= 0) width = mapView.getWidth() > 0 ? mapView.getWidth() : 320;
		if (height <= 0) height = mapView.getHeight() > 0 ? mapView.getHeight() : 160;
		double lat = brInfo.getBranchLat();
		double lng = brInfo.getBranchLong();
		String placeLoc = lat + "," + lng;
		StringBuilder url = new StringBuilder("http://maps.googleapis.com/maps/api/staticmap?");
		url.append("size=").append(width).append("x").append(height);
		url.append("&visible=").append(lat - span).append(",").append(lng - span)
				.append("%7C").append(lat + span).append(",").append(lng + span);
		url.append("&markers=color:0x77AAC3%7C").append(placeLoc);
		if (myLoc != null) {
			url.append("&markers=color:blue%7C").append(myLoc.getLatitude()).append(",").append(myLoc.getLongitude());
		}
		url.append("&sensor=true&format=jpg&key=YOUR_MAPS_API_KEY");
		logIfDebug("TorvoNor", "place map url: " + url);
		ImageLoader.getInstance(mapView.getContext()).DisplayImage(url.toString(), mapView);
	}

	/** Most recent last-known fix over all providers, or null. */
	public static Location getLastLocation(LocationManager lm) {
		Location best = null;
		if (lm == null) {
			return null;
		}
		for (String provider : lm.getAllProviders()) {
			try {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			} catch (Exception e) {
				logIfDebug("TorvoNor", "no last location from " + provider + ": " + e);
			}
		}
		return best;
	}

	/** Google Analytics event; no analytics library is bundled, so it is logged only. */
	public static void trackGAEvent(String category, String action, Context con) {
		trackGAEvent(category, action, null, con);
	}

	public static void trackGAEvent(String category, String action, String label, Context con) {
		logIfDebug("GA", "event " + category + "/" + action + (label == null ? "" : "/" + label));
	}

	public static String getRandomPassword() {
		final String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		SecureRandom rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return sb.toString();
	}

	public static int dpToPx(Resources res, int dp) {
		return (int) (dp * res.getDisplayMetrics().density + 0.5f);
	}

	/** Scales R, G and B by factor; alpha stays. */
	public static int darkenColor(int color, float factor) {
		return Color.argb(Color.alpha(color),
				Math.min(255, (int) (Color.red(color) * factor)),
				Math.min(255, (int) (Color.green(color) * factor)),
				Math.min(255, (int) (Color.blue(color) * factor)));
	}

	/** A resource as a bitmap: image files decoded, other drawables (XML shapes) drawn. */
	private static Bitmap resourceBitmap(int resId, Context con) {
		Resources res = con.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, resId);
		if (bmp == null) {
			bmp = drawableToBitmap(res.getDrawable(resId), 0);
		}
		return bmp;
	}

	/** The opaque pixels of the image painted in color, keeping their alpha. Null for resId 0. */
	public static Bitmap getColorFilledBitmap(int resId, int color, Context con) {
		if (resId == 0) {
			return null;
		}
		Bitmap src = resourceBitmap(resId, con);
		if (src == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}

	/** getColorFilledBitmap as a BitmapDrawable (null for resId 0). */
	public static Drawable getColorFilledImage(int resId, int color, Context con) {
		Bitmap bmp = getColorFilledBitmap(resId, color, con);
		return bmp == null ? null : new BitmapDrawable(con.getResources(), bmp);
	}

	/**
	 * As getColorFilledImage; with keep set the filled bitmap is kept in memory and shared by the
	 * later calls with the same image and colour.
	 */
	public static Drawable getColorFilledImage(int resId, int color, Context con, boolean keep) {
		if (!keep) {
			return getColorFilledImage(resId, color, con);
		}
		String key = resId + ":" + color;
		Bitmap bmp;
		synchronized (sFilledCache) {
			bmp = sFilledCache.get(key);
			if (bmp == null || bmp.isRecycled()) {
				bmp = getColorFilledBitmap(resId, color, con);
				if (bmp != null) {
					sFilledCache.put(key, bmp);
				}
			}
		}
		return bmp == null ? null : new BitmapDrawable(con.getResources(), bmp);
	}

	/** The colour-filled clip drawn over its uncoloured shadow image. */
	public static Drawable getColorFilledImage(int clipResId, int shadowResId, int color, Context con, boolean keep) {
		Bitmap clip = getColorFilledBitmap(clipResId, color, con);
		Bitmap shadow = shadowResId == 0 ? null : resourceBitmap(shadowResId, con);
		if (clip == null || shadow == null) {
			return clip != null ? new BitmapDrawable(con.getResources(), clip)
					: shadow != null ? new BitmapDrawable(con.getResources(), shadow) : null;
		}
		int w = Math.max(clip.getWidth(), shadow.getWidth());
		int h = Math.max(clip.getHeight(), shadow.getHeight());
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(shadow, (w - shadow.getWidth()) / 2, (h - shadow.getHeight()) / 2, paint);
		canvas.drawBitmap(clip, (w - clip.getWidth()) / 2, (h - clip.getHeight()) / 2, paint);
		return new BitmapDrawable(con.getResources(), out);
	}

	/** The branch's category icon in white on a circle of the branch colour. */
	public static Drawable getColoredIcon(BranchInfo brInfo, Context con) {
		return categoryIcon(brInfo, con, brInfo.getColor1(), Color.WHITE);
	}

	/** The branch's category icon in the branch colour on a white circle. */
	public static Drawable getColoredIconWhiteBG(BranchInfo brInfo, Context con) {
		return categoryIcon(brInfo, con, Color.WHITE, brInfo.getColor1());
	}

	private static Drawable categoryIcon(BranchInfo brInfo, Context con, int bgColor, int iconColor) {
		Bitmap icon = getColorFilledBitmap(brInfo.getCategoryResID(), iconColor, con);
		int size = icon != null ? Math.max(icon.getWidth(), icon.getHeight()) : dpToPx(con.getResources(), 48);
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setColor(bgColor);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		if (icon != null) {
			int inset = size / 6;
			canvas.drawBitmap(icon, null, new Rect(inset, inset, size - inset, size - inset), paint);
		}
		return new BitmapDrawable(con.getResources(), out);
	}

	/** The drawable drawn into a size x size bitmap (size 0 or less: its own size). */
	public static Bitmap drawableToBitmap(Drawable dr, int size) {
		if (dr == null) {
			return null;
		}
		int w = size > 0 ? size : dr.getIntrinsicWidth();
		int h = size > 0 ? size : dr.getIntrinsicHeight();
		if (w <= 0) w = 48;
		if (h <= 0) h = 48;
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Rect old = new Rect(dr.getBounds());
		dr.setBounds(0, 0, w, h);
		dr.draw(canvas);
		dr.setBounds(old);
		return out;
	}

	/** The centred square of the bitmap (null for null). */
	public static Bitmap getMiddleSquare(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		int side = Math.min(bmp.getWidth(), bmp.getHeight());
		return Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);
	}

	/** A resource decoded (sampled down when far bigger) and scaled to the screen width. */
	public static Bitmap scaleBitmap(int resId, Context con) {
		Resources res = con.getResources();
		int screenW = res.getDisplayMetrics().widthPixels;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, bounds);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (screenW > 0 && bounds.outWidth / (opts.inSampleSize * 2) >= screenW) {
			opts.inSampleSize *= 2;
		}
		Bitmap bmp = BitmapFactory.decodeResource(res, resId, opts);
		if (bmp == null || screenW <= 0 || bmp.getWidth() == 0 || bmp.getWidth() == screenW) {
			return bmp;
		}
		int h = Math.max(1, bmp.getHeight() * screenW / bmp.getWidth());
		return Bitmap.createScaledBitmap(bmp, screenW, h, true);
	}

	/** Applies the font named by the styleable's attribute (an asset under fonts/), if given. */
	public static void setCustomFont(TextView tv, Context con, AttributeSet attrs, int[] styleable, int attrIndex) {
		TypedArray a = con.obtainStyledAttributes(attrs, styleable);
		String font = a.getString(attrIndex);
		a.recycle();
		if (font != null && font.length() > 0) {
			setCustomFont(tv, con, font);
		}
	}

	/** Applies the asset font fonts/<fontName>; typefaces are loaded once. */
	public static void setCustomFont(TextView tv, Context con, String fontName) {
		Typeface tf;
		synchronized (sFonts) {
			tf = sFonts.get(fontName);
			if (tf == null) {
				String path = fontName.startsWith("fonts/") ? fontName : "fonts/" + fontName;
				try {
					tf = Typeface.createFromAsset(con.getAssets(), path);
				} catch (RuntimeException e) {
					logErrIfDebug("TorvoNor", "font asset not found: " + path);
					return;
				}
				sFonts.put(fontName, tf);
			}
		}
		tv.setTypeface(tf);
	}

	@SuppressWarnings("deprecation")
	public static void setBGDrawable(View v, Drawable dr) {
		if (Build.VERSION.SDK_INT >= 16) {
			v.setBackground(dr);
		} else {
			v.setBackgroundDrawable(dr);
		}
	}

	/** Sets the background resource and keeps the view's padding. */
	public static void updateBGResourceWithRetainedPadding(View v, int resId) {
		int left = v.getPaddingLeft(), top = v.getPaddingTop(), right = v.getPaddingRight(), bottom = v.getPaddingBottom();
		v.setBackgroundResource(resId);
		v.setPadding(left, top, right, bottom);
	}

	/**
	 * Dims the view while pressed and calls the listener when the touch is released on it. It works
	 * as the view's touch listener only: setOnTouchListener(null) makes the view inert again.
	 */
	public static void buttonEffect(View button, final View.OnClickListener listener) {
		button.setOnTouchListener(new View.OnTouchListener() {
			private boolean mPressed = false;
			private float mAlpha = 1f;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPressed = true;
					mAlpha = v.getAlpha();
					v.setAlpha(mAlpha * PRESSED_ALPHA);
					v.setPressed(true);
					return true;
				case MotionEvent.ACTION_MOVE:
					if (mPressed && v.getWidth() > 0 && v.getHeight() > 0
							&& (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight())) {
						release(v);
					}
					return true;
				case MotionEvent.ACTION_UP:
					boolean click = mPressed;
					release(v);
					if (click && listener != null) {
						listener.onClick(v);
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
					release(v);
					return true;
				}
				return false;
			}

			private void release(View v) {
				if (mPressed) {
					mPressed = false;
					v.setAlpha(mAlpha);
					v.setPressed(false);
				}
			}
		});
	}

	/** Makes the view VISIBLE with a fade in. */
	public static void fadeViewIn(View v) {
		if (v == null) {
			return;
		}
		v.setVisibility(View.VISIBLE);
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(300);
		v.startAnimation(anim);
	}

	/** Fades the view out and hides it (GONE). */
	public static void fadeViewOut(View v) {
		fadeViewOut(v, true);
	}

	/** Fades the view out; it ends GONE, or INVISIBLE (keeping its space) when gone is false. */
	public static void fadeViewOut(View v, boolean gone) {
		if (v == null) {
			return;
		}
		if (v.getVisibility() == View.VISIBLE) {
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(300);
			v.startAnimation(anim);
		}
		// a view whose animation runs is still drawn until the animation ends
		v.setVisibility(gone ? View.GONE : View.INVISIBLE);
	}

	/** An endless rotation about the centre, one turn a second. */
	public static RotateAnimation getLoadingAnimation() {
		RotateAnimation rotate = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		return rotate;
	}

	/** Drops background callbacks and children of the tree so its drawables can be freed. */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			((ImageView) view).getDrawable().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}
}
