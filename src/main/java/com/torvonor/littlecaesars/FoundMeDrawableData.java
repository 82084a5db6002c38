/*
 * Downloads one sprite image from baseURL plus "_sprite.png" and cuts it into eight drawables: a
 * 320x480 background at the origin, a 140x140 icon at x=384, and punch-card pieces from the column
 * starting at x=320. The download runs either on the caller's thread or on a new thread. Done
 * turns true only after every slice has been assigned, so the fields are complete once Done reads
 * true.
 */
package com.torvonor.littlecaesars;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class FoundMeDrawableData {
	public void startDrawableDownload() {
		startDrawableDownload(false);
	}
	public void startDrawableDownload(boolean isSync) {
		if (isSync) {
			startDownload();
		} else {
			// Cleared before the thread starts so that a poll right after this call cannot see a
			// true left over from an earlier download; the sync path leaves Done as it is until
			// startDownload sets it.
			Done = false;
			Thread thread = new Thread() {
				@Override
				public void run() {
					startDownload();
				}
			};
			thread.start();
		}
	}

	private void startDownload() {
		DrawableManager dm = new DrawableManager();
		Drawable sprite = dm.fetchDrawable(baseURL + "_sprite.png");
		// Assumes fetchDrawable returned a BitmapDrawable. Each slice below is a fixed pixel
		// rectangle (x, y, width, height) of this bitmap; for example, the 64x59 punch-card cells
		// sit at x=320 and y = 0, 59, 118, 177.
		Bitmap spriteB = ((BitmapDrawable) sprite).getBitmap();
		background = new BitmapDrawable(Bitmap.createBitmap(spriteB, 0, 0, 320,
				480));
		spotIcon = new BitmapDrawable(Bitmap
				.createBitmap(spriteB, 384, 0, 140, 140));
		punchCardClear = new BitmapDrawable(Bitmap.createBitmap(spriteB, 320,
				59, 64, 59));
		punchCardCollectReward = new BitmapDrawable(
				Bitmap.createBitmap(spriteB, 320, 236, 320, 117));
		punchCardEmpty = new BitmapDrawable(Bitmap.createBitmap(spriteB, 320,
				353, 320, 117));
		punchCardReward = new BitmapDrawable(Bitmap.createBitmap(spriteB, 320,
				118, 64, 59));
		punchCardRewardVisited = new BitmapDrawable(Bitmap.createBitmap(spriteB,
				320, 177, 64, 59));
		punchCardVisited = new BitmapDrawable(Bitmap.createBitmap(spriteB, 320,
				0, 64, 59));
		Done = true;
	}
	
	public FoundMeDrawableData(String baseURL) { 
		super();
		this.baseURL = baseURL; 
	};
	String baseURL;
	/**
	 * volatile so that the write made by the download thread is seen by other threads polling this
	 * flag.
	 */
	volatile boolean Done;
	Drawable background;
	Drawable spotIcon;
	Drawable punchCardClear;
	Drawable punchCardCollectReward;
	Drawable punchCardEmpty;
	Drawable punchCardReward;
	Drawable punchCardRewardVisited;
	Drawable punchCardVisited;
}
