/*
 * Runs a full-screen camera screen that captures one JPEG, saves it under the app's external
 * storage folder and passes it to the application object for upload. The shot is either a branch
 * photo or, when no branch ID is passed, a profile picture. onCreate reads the intent extras and
 * wires the buttons. Pressing the shutter records an EXIF orientation, the preview's autofocus
 * callback shows the review layout, and mJPEGCallback writes the file. An orientation listener,
 * active only between onResume and onPause, rotates the control icons and sets mCurOrientation,
 * which the crop and EXIF tag later read.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class CameraPreview extends Activity {
	/**
	 * Broadcast action that, when received while this activity exists, shows a camera error toast
	 * and closes the screen.
	 */
	public static final String ACTION_CAMERA_DISABLED = "com.torvonor.littlecaesars.cameraDisabled";
	private static final int PROFILE_PIC_SIZE_DIP = 98;
	private Preview mPreview;
	/**
	 * flashModes and flashPicIDs are parallel arrays indexed by mCurFlashMode, so their order must
	 * stay the same in both: off, on, auto.
	 */
	private static final String[] flashModes = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO};
	private static final int[] flashPicIDs = { R.drawable.camera_mode_off, R.drawable.camera_mode_on, R.drawable.camera_mode_auto };
	private int mCurFlashMode = 0;
	private ImageView menuBtn;
	private ViewGroup takePicLayout;
	private View afterPicLayout;
	private String mBrid;
	/**
	 * When true, the shot is uploaded straight from the JPEG callback without a review step.
	 */
	private boolean mIsPending;
	private boolean mIsProfilePic;
	/**
	 * Target side in pixels for profile pictures, set in onCreate from PROFILE_PIC_SIZE_DIP and
	 * the screen density.
	 */
	private int mProfilePicSize;
	private MyOrientationEventListener mOrientationListener;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity, not just while it is visible.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(getBaseContext(), "There is a problem with the camera. Please try again later", Toast.LENGTH_LONG).show();
			finish();
		}
		
	};
	private Camera.PictureCallback mJPEGCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			UtilFunctions.logIfDebug("CameraPreview", "onPictureTaken. data length: " + data.length);
			// Stopping the preview keeps the frame still while the user reviews it; the dismiss
			// button restarts it through continuePreview.
			mPreview.stopPreview();
				String pathStr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Android/data/" + CameraPreview.this.getPackageName();
				File pictureDir = new File(pathStr);
				// mkdirs also returns false when the folder already exists, so the result is only
				// logged; a real failure surfaces when the stream is opened below.
				boolean ret = pictureDir.mkdirs();
				UtilFunctions.logIfDebug("CameraPreview", "mkdir returned: " + ret);
				// Each capture overwrites the same file, with one name for profile pictures and
				// one for branch photos.
				String fileName = ( mIsProfilePic ? "profilePicture.jpg" : "myPicture.jpg"); 
				final File picFile = new File(pictureDir, fileName);
				try {
					FileOutputStream fos = new FileOutputStream(picFile);
					try {
						fos.write(data);
						fos.flush();
					} finally {
						fos.close();
					}
					
					// Pending captures skip review. Other captures get their final actions
					// attached to the review buttons here, because those actions need this shot's
					// bytes and file.
					if (mIsPending) {
						savePicandSend(picFile, data);
					} else {
						findViewById(R.id.sharePicBtnTxt).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Sharing inserts a decoded copy into the media store and then
								// uploads as well, so sharing also counts as using the picture.
								sharePic(BitmapFactory.decodeByteArray(data, 0, data.length));
								savePicandSend(picFile,data);
							}
							
						});
						ImageView useBtn = (ImageView)findViewById(R.id.usePicBtn);
						useBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Repeats the steps of savePicandSend inline.
								TorvoNorApplicationClass app = (TorvoNorApplicationClass)getApplicationContext();

								BitmapFactory.Options opts = new BitmapFactory.Options();
								// A bounds-only decode fills outWidth and outHeight without
								// allocating pixels.
								opts.inJustDecodeBounds = true;
								BitmapFactory.decodeByteArray(data, 0, data.length, opts);
								String picDesc = "";
								UtilFunctions.logIfDebug("CameraPreview", "pic size: " + opts.outWidth + " X " + opts.outHeight);
								
								if (mIsProfilePic) {
									int smpSize = 1;
									int smallDim = Math.min(opts.outHeight, opts.outWidth);
									// Finds the largest power-of-two sample size that keeps the
									// shorter side at or above the target size. With a target of
									// 196 and a 1600x1200 JPEG, 392 and 784 fit within 1200 but
									// 1568 does not, so the loop stops at 4 and decoding yields
									// 400x300.
									while (mProfilePicSize * smpSize * 2 <= smallDim) {
										smpSize *= 2;
									}
									UtilFunctions.logIfDebug("CameraPreview", "sample size: " + smpSize);
									BitmapFactory.Options optsIn = new BitmapFactory.Options();
									optsIn.inSampleSize = smpSize;
									app.profilePicture = getMiddleSquare(BitmapFactory.decodeByteArray(data, 0, data.length, optsIn));
					  		        FileOutputStream profileFos;
									try {
										// A private copy of the cropped profile picture is written
										// at full JPEG quality to app-internal storage, separate
										// from the external file that is uploaded.
										profileFos = openFileOutput("profilePicture.jpg", Context.MODE_PRIVATE);
										app.profilePicture.compress(Bitmap.CompressFormat.JPEG, 100, profileFos);
										profileFos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else {
									EditText editText = (EditText)findViewById(R.id.showAndTellEdit);
									picDesc = editText.getText().toString();
								}
								
								// mExifOrientation was captured when the shutter was pressed, so
								// turning the phone during autofocus does not change it.
								app.uploadPicture(picFile,mBrid, mExifOrientation, mIsPending, picDesc, mIsProfilePic);
								setResult(RESULT_OK);
								
								goToMenu();
							}
							
						});
					}
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), "There is a problem with the SD card. Please try again later", Toast.LENGTH_LONG).show();
					finish();
					e.printStackTrace();
				}
		}									
	};

	/**
	 * Crops a centred square whose side is the bitmap height, then rotates it to match how the
	 * phone was held. For a 400x300 bitmap, startX is 50, giving a 300x300 square from x 50 to
	 * 350. With camera 0 at mCurOrientation 0 the matrix turns it 90 degrees, and at 90 it stays
	 * unrotated. The other camera uses the opposite sign.
	 */
	public Bitmap getMiddleSquare (Bitmap bitmap) {
		
		UtilFunctions.logIfDebug("CameraPreview", "pic DS size: " + bitmap.getWidth() + " X " + bitmap.getHeight());
		UtilFunctions.logIfDebug("CameraPreview", "pic scaled size: " + bitmap.getScaledWidth(metrics) + " X " + bitmap.getScaledHeight(metrics));
		UtilFunctions.logIfDebug("CameraPreview", "mCurOrientation =  " + mCurOrientation);
		int startX = (bitmap.getWidth() - bitmap.getHeight()) / 2;

		Matrix mat=new Matrix();
			if (mCamID == 0) {
				mat.postRotate(90-mCurOrientation);
			} else {
				mat.postRotate(mCurOrientation-90);
			}
		return Bitmap.createBitmap(bitmap, startX, 0, bitmap.getHeight(), bitmap.getHeight(), mat, true);
	}
	
	/**
	 * On low-memory devices a branch photo that is neither pending nor a profile picture
	 * relaunches InstoreMain with CLEAR_TOP, dropping activities above it. In every case this
	 * activity then finishes.
	 */
	private void goToMenu() {
		
		if (UtilFunctions.isLowMemDevice() && !mIsPending && !mIsProfilePic) {
			Intent intent = new Intent(getBaseContext(),InstoreMain.class );
			intent.putExtra("fromInstore", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * Publishes the bitmap to the media store and opens a chooser to send it, using the intent's
	 * branch name in the subject and text.
	 */
	private void sharePic(Bitmap bmp) {

		String path = MediaStore.Images.Media.insertImage(getContentResolver(),bmp,"title",null);
		
		Uri picUri = Uri.parse(path);
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		shareIntent.putExtra(Intent.EXTRA_STREAM, picUri);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I just took a picture of " 
		+ getIntent().getStringExtra("BranchName"));
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey,\nI just took this picture of " 
				+ getIntent().getStringExtra("BranchName") + " via TorvoNor! \nYou should check it out! http://app-download.example/");
		
		shareIntent.setType("image/png");

		startActivity(Intent.createChooser(shareIntent, "Share picture using"));
	}
	
	/**
	 * For a profile picture, decodes the image down near mProfilePicSize, crops it and stores it
	 * on the application object; for a branch photo, reads the typed description. It then starts
	 * the upload, reports RESULT_OK and leaves the screen.
	 */
	private void savePicandSend(File picFile, byte[] data) {

		TorvoNorApplicationClass app = (TorvoNorApplicationClass)getApplicationContext();

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		String picDesc = "";
		UtilFunctions.logIfDebug("CameraPreview", "pic size: " + opts.outWidth + " X " + opts.outHeight);
		
		if (mIsProfilePic) {
			int smpSize = 1;
			int smallDim = Math.min(opts.outHeight, opts.outWidth);
			// Same halving search as in the use-button handler. At density 1.5 the target is 147.
			// For a 2048x1536 shot, 294, 588 and 1176 fit within 1536 but 2352 does not, so the
			// sample size is 8 and decoding gives 256x192.
			while (mProfilePicSize * smpSize * 2 <= smallDim) {
				smpSize *= 2;
			}
			UtilFunctions.logIfDebug("CameraPreview", "sample size: " + smpSize);
			BitmapFactory.Options optsIn = new BitmapFactory.Options();
			optsIn.inSampleSize = smpSize;
			app.profilePicture = getMiddleSquare(BitmapFactory.decodeByteArray(data, 0, data.length, optsIn));
  		        FileOutputStream profileFos;
			try {
				profileFos = openFileOutput("profilePicture.jpg", Context.MODE_PRIVATE);
				app.profilePicture.compress(Bitmap.CompressFormat.JPEG, 100, profileFos);
				profileFos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			EditText editText = (EditText)findViewById(R.id.showAndTellEdit);
			picDesc = editText.getText().toString();
		}

		app.uploadPicture(picFile,mBrid, mExifOrientation, mIsPending, picDesc, mIsProfilePic);
		setResult(RESULT_OK);
		goToMenu();
	}
	/**
	 * Camera index handed to the preview, toggled between 0 and 1 by the switch button.
	 */
	int mCamID = 0;
	/**
	 * Passes sensor angles, snapped by roundOrientation, to setImagesOrientation; unknown
	 * readings, such as when the phone lies flat, are ignored.
	 */
	private class MyOrientationEventListener extends OrientationEventListener{

		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
				setImagesOrientation(roundOrientation(orientation));
			}
		}
		
	}
	
	RotateAnimation mRotateToLandscape = new RotateAnimation(0,90,Animation.RELATIVE_TO_SELF,(float)0.25,Animation.RELATIVE_TO_SELF,(float)0.25);
	RotateAnimation mRotateToPortrait = new RotateAnimation(90,0,Animation.RELATIVE_TO_SELF,(float)0.25,Animation.RELATIVE_TO_SELF,(float)0.25);
	/**
	 * Rounded device rotation in degrees: 0, 90, 180 or -90, as produced by roundOrientation.
	 */
	private int mCurOrientation = 0;
	private int mExifOrientation = 0;
	private ImageView takePicBtn;
	private ImageView switchBtn;
	private ImageView flashBtn;
	private DisplayMetrics metrics;
	
	/**
	 * Maps the current rounded rotation and camera to an EXIF orientation tag. For camera 0,
	 * rotation 0 gives ROTATE_90, 90 gives NORMAL, 180 gives ROTATE_270, and -90 falls to the last
	 * branch, ROTATE_180. Camera 1 swaps the results for 0 and 180.
	 */
	private int getExifOrientationTag() {
		int retVal = ExifInterface.ORIENTATION_ROTATE_90;
		if (mCamID == 0) {
			if (mCurOrientation == 0) {
				retVal = ExifInterface.ORIENTATION_ROTATE_90;
			}
			else if (mCurOrientation == 90) {
				retVal = ExifInterface.ORIENTATION_NORMAL;
			} else if (mCurOrientation == 180) {
				retVal = ExifInterface.ORIENTATION_ROTATE_270;
			} else {
				retVal = ExifInterface.ORIENTATION_ROTATE_180;
			}
		} else {
			if (mCurOrientation == 0) {
				retVal = ExifInterface.ORIENTATION_ROTATE_270;
			}
			else if (mCurOrientation == 90) {
				retVal = ExifInterface.ORIENTATION_NORMAL;
			} else if (mCurOrientation == 180) {
				retVal = ExifInterface.ORIENTATION_ROTATE_90;
			} else {
				retVal = ExifInterface.ORIENTATION_ROTATE_180;
			}
		}
		return retVal;
	}

	private void setImagesOrientation(int orient) {
		setImagesOrientation(orient, false);
	}
	/**
	 * Moves the menu button to the right edge only at 90 degrees. It then animates each visible
	 * child of the first row of capture controls from the old angle to the new one around that
	 * child's centre. fillAfter keeps each icon at the new angle after the animation ends. refresh
	 * reapplies the current angle even when it has not changed.
	 */
	private void setImagesOrientation(int orient, boolean refresh) {

		if (orient != mCurOrientation || refresh) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuBtn.getLayoutParams();
			if (orient == 90) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			}
			menuBtn.requestLayout();
			// fromDeg is read before mCurOrientation is overwritten, so the animation starts from
			// the previous angle.
			float fromDeg = mCurOrientation;
			float toDeg = orient;
			LinearLayout imagesLayout = (LinearLayout)takePicLayout.getChildAt(0);
			mCurOrientation = orient;
			for (int i = 0; i < imagesLayout.getChildCount(); i++) {
				View curChild = imagesLayout.getChildAt(i);
				if (curChild.getVisibility() == View.VISIBLE) {
					
					RotateAnimation rotation = new RotateAnimation(fromDeg, toDeg, 
							Animation.ABSOLUTE, curChild.getWidth()/2, 
							Animation.ABSOLUTE, curChild.getHeight()/2);
					// The menu button and refresh calls get no duration, so they jump to the new
					// angle; the other icons turn over half a second.
					if(curChild.getId() != R.id.camMenu && !refresh) {
						rotation.setDuration(500);
					}
					rotation.setFillAfter(true);
					curChild.startAnimation(rotation);
				}
			}
		}
	}
	/**
	 * True within 45 degrees either side of 0.
	 */
	private static boolean isAnglePortrait(int ang) {
		return (ang > 315 || ang < 45);
	}
	
	/**
	 * Snaps a sensor angle to a quarter turn, with inclusive upper bounds: 100 and 135 give -90,
	 * 136 gives 180, 300 gives 90, and 350 or 20 give 0.
	 */
	private static int roundOrientation(int ang) {

		if (ang <= 135 && ang > 45) {
			return -90;
		}
		else
			if (ang <= 225 && ang > 135) {
				return 180;
			} else if (ang <= 315 && ang > 225) {
				return 90;
			} else {
				return 0;
			}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		UtilFunctions.logIfDebug("CameraPreview", "onConfigurationChanged. orientation: " + newConfig.orientation);

		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onPause() {

		// Pairs with onResume: the listener is disabled and the wake lock taken there is released.
		mOrientationListener.disable();
		mWakeLock.release();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		mOrientationListener.enable();
		// A new full wake lock is created on each resume to keep the screen on while the camera
		// shows.
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
		.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CameraPreview");
		mWakeLock.acquire();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	private View.OnClickListener flashSwitchListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Cycles 0, 1, 2, 0 through off, on and auto, updating the camera and the button icon
			// together.
			mCurFlashMode = (mCurFlashMode + 1) % flashModes.length;
			mPreview.setFlashMode(flashModes[mCurFlashMode]);
			flashBtn.setImageResource(flashPicIDs[mCurFlashMode]);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Registered before setup, so a camera-disabled broadcast sent during setup still closes
		// the screen.
		registerReceiver(mReceiver, new IntentFilter(ACTION_CAMERA_DISABLED));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts the 98 dp target to pixels; at density 2.0 it is 196.
		mProfilePicSize = (int)(PROFILE_PIC_SIZE_DIP * metrics.density);
		UtilFunctions.logIfDebug("CameraPreview", "OnCreate. mProfilePicSize: " + mProfilePicSize);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		mOrientationListener = new MyOrientationEventListener(this);
		mBrid = getIntent().getStringExtra("BranchID");
		// A missing BranchID extra marks the capture as a profile picture.
		mIsProfilePic = !getIntent().hasExtra("BranchID");
		mIsPending = getIntent().getBooleanExtra("isPending", false);
		setContentView(R.layout.add_photo);
		
    	if (mIsPending) {
    		((TextView)findViewById(R.id.siteName)).setText(getIntent().getStringExtra("BranchName").toUpperCase()); 
    		findViewById(R.id.camExplainLayout).setVisibility(View.VISIBLE);
    	}
		//create preview view
		mPreview = (Preview) findViewById(R.id.camPreview);
		mPreview.setIsPending(mIsPending);
		takePicBtn = (ImageView)findViewById(R.id.camTakePic);
		switchBtn = (ImageView)findViewById(R.id.camSwitch);
		flashBtn = (ImageView)findViewById(R.id.camFlash);
		menuBtn = (ImageView)findViewById(R.id.camMenu);
		takePicLayout = (ViewGroup)findViewById(R.id.takePicLayout);
		afterPicLayout = findViewById(R.id.afterPicLayout);
		
		flashBtn.setOnClickListener(flashSwitchListener);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				goToMenu();
			}
		});
		
		takePicBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The EXIF tag is fixed at the moment of the press, before focusing starts.
				mExifOrientation = getExifOrientationTag();
				mPreview.takePic(mJPEGCallback,new Camera.AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						// Pending captures get no review layout, because the JPEG callback uploads
						// and leaves directly.
						if(!mIsPending)
							setAfterPicLayout();
						
					}
				});
			}
		});
		
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){
			try {
				// looked up by reflection so the class still loads on older platforms
				Method camMethod = Camera.class.getMethod("getNumberOfCameras",new Class[0]);
				// Invoked as a static method, so the receiver is null. A reflection failure is
				// only logged, and the switch button keeps its layout visibility.
				int numCam = ((Integer)camMethod.invoke(null,(Object[])null)).intValue();
				UtilFunctions.logIfDebug("CameraPreview", "Number of cameras: " + numCam);
				if(numCam >1){
					switchBtn.setVisibility(View.VISIBLE);
					switchBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

							// switchCam returns the camera now in use, which becomes mCamID.
							mCamID = mPreview.switchCam(1-mCamID);
							if (mCamID == 0) {
								// The flash mode is reapplied on return to camera 0. The icons are
								// re-rotated with refresh because the flash button's animation was
								// cleared when it was hidden.
								mPreview.setFlashMode(flashModes[mCurFlashMode]);
								flashBtn.setVisibility(View.VISIBLE);
								setImagesOrientation(mCurOrientation, true);
							} else {
								flashBtn.clearAnimation();
								flashBtn.setVisibility(View.INVISIBLE);
							}
						}
					});
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


/**
 * Swaps the capture controls for the review controls and wires the description and dismiss
 * buttons.
 */
private void setAfterPicLayout() {
	
	if (mIsProfilePic) {
		findViewById(R.id.showAndTellEdit).setVisibility(View.GONE);
	}
	
	if (mIsPending || mIsProfilePic) {
		findViewById(R.id.showAndTellEdit).setVisibility(View.INVISIBLE);
	}
	takePicLayout.setVisibility(View.GONE);
	afterPicLayout.setVisibility(View.VISIBLE);
	
	final MyEditText et = (MyEditText)findViewById(R.id.showAndTellEdit);
	findViewById(R.id.showAndTellBtnTxt).setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Forces the soft keyboard open and gives focus to the description field.
			inputMethodManager.toggleSoftInputFromWindow(et.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			et.requestFocus();
		}
		
	});

	ImageView disBtn = (ImageView)findViewById(R.id.dismissBtn);
	disBtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// Dismiss discards the review and restarts the preview so another picture can be
			// taken; the next capture overwrites the saved file.
			takePicLayout.setVisibility(View.VISIBLE);
			afterPicLayout.setVisibility(View.GONE);
			mPreview.continuePreview();
			
		}
	});
}
}
