/*
 * Shows a live camera preview in a SurfaceView and wraps picture-taking calls on the camera it
 * holds. The surface callbacks drive the camera's lifetime. surfaceCreated opens the default
 * camera and attaches it to the surface, surfaceChanged picks preview and picture sizes and starts
 * the preview, and surfaceDestroyed stops and releases the camera. Failures along the way
 * broadcast a camera-disabled intent instead of throwing. The public flash, capture, preview and
 * switch methods all act on mCamera and rely on it being open.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

class Preview extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder mHolder;
	Camera mCamera;

	private boolean mIsPending;
	private Context mContext;

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older Android versions need push-buffer surfaces for camera previews; newer versions set
		// this type automatically and ignore the call.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mContext = context;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		try {
			mCamera = Camera.open();
		} catch (Exception e) {
			mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
			e.printStackTrace();
			return;
		}
		
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException exception) {
			// Releasing on failure frees the camera device. Nulling mCamera makes surfaceChanged
			// and surfaceDestroyed treat the camera as absent.
			mCamera.release();
			mCamera = null;
			mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview
		// and release the camera.
		if (mCamera != null){
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		UtilFunctions.logIfDebug("CameraPreview", "surfaceChanged!!! ");
		if (mCamera == null) {
			mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
		} else {
			try{
				setOptimalSize();
				mCamera.startPreview();
			} catch (Exception e) {
				mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
				e.printStackTrace();
			}
		}
	}

	private void setOptimalSize() {
		Camera.Parameters parameters = mCamera.getParameters();

		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		// The preview uses the first size the camera reports, in whatever order the camera lists
		// them.
		Camera.Size cs = sizes.get(0);
		parameters.setPreviewSize(cs.width, cs.height);

		Camera.Size curPicSize = parameters.getPictureSize();

		UtilFunctions.logIfDebug("CameraPreview", "current size: " + curPicSize.width + " X " + curPicSize.height);

		sizes = parameters.getSupportedPictureSizes();

		// The search starts from the current picture size. In pending mode it settles on the
		// smallest height among sizes at least 640 wide that are lower than the starting size. For
		// example, starting from 1280x960 with 1280x720, 640x480 and 320x240 available, it ends at
		// 640x480. Otherwise it settles on the smallest height above 640; for example, starting
		// from height 1536 with heights 1080, 720 and 480 available, it ends at 720.
		for (Camera.Size si : sizes) {
			if (mIsPending) {
				if (si.height < curPicSize.height && si.width >= 640) // at least 640 wide
					curPicSize = si;
			} else {
				if (si.height > 640 &&
						(curPicSize.height < 640 || si.height < curPicSize.height)) {
					curPicSize = si;
				}
			}
			UtilFunctions.logIfDebug("CameraPreview", "supported size: " + si.width + " X " + si.height);
		}
		parameters.setPictureSize(curPicSize.width, curPicSize.height);
		UtilFunctions.logIfDebug("CameraPreview", "chosen size: " + curPicSize.width + " X " + curPicSize.height);
		// Rotates the preview 90 degrees for portrait display. All parameter changes take effect
		// together in the single setParameters call below.
		mCamera.setDisplayOrientation(90);
		mCamera.setParameters(parameters);
	}
	
	public String getFlashMode() {
		// Reads parameters directly from mCamera, so this must be called only while the camera is
		// open.
		Camera.Parameters parameters = mCamera.getParameters();
		return parameters.getFlashMode();
	}
	
	public void setFlashMode(String newMode) {
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setFlashMode(newMode);
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
			e.printStackTrace();
		}
	}
	
	public void takePic(final Camera.PictureCallback cb, final Camera.AutoFocusCallback focusCB) {
		try {
			// The picture is taken once autofocus finishes, whether or not focus locked. focusCB
			// receives the focus result only after takePicture has been issued, and cb is passed
			// as the JPEG callback.
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					mCamera.takePicture(null, null, null, cb);
					focusCB.onAutoFocus(success, camera);
				}
			});
		} catch (RuntimeException e) {
			mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
			e.printStackTrace();
		}
	}
	
	/**
	 * restart preview after capturing image
	 */
	public void continuePreview() {
		try {
			// Needed because the camera stops its own preview after takePicture.
			mCamera.startPreview();
		} catch (Exception e) {
			mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
			e.printStackTrace();
		}
	}
	
	/**
	 * stop preview after capturing image
	 */
	public void stopPreview() {
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
			e.printStackTrace();
		}
	}
	
	public int switchCam(int camID) {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		int retValue = camID;

		try { // use Camera.open(int) when the platform has it
			// Camera.open(int) is looked up by reflection so the class still works where only the
			// no-argument open exists. If the lookup or the open fails, the default camera is used
			// instead and 0 is returned in place of camID.
			Method openMethod = Camera.class.getMethod("open", int.class);
			mCamera = (Camera) openMethod.invoke(null, camID);
		} catch (Exception e) {
			try {
				mCamera = Camera.open();
			} catch (Exception busy) {
				// The default camera is busy too: mCamera stays null and the preview below fails
				// into the camera-disabled broadcast.
				busy.printStackTrace();
			}
			UtilFunctions.logIfDebug("CameraPreview", "Exception in swithCam: " + e.getMessage());
			e.printStackTrace();
			retValue = 0;
		}
		try {
			mCamera.setPreviewDisplay(getHolder());
			setOptimalSize();
			mCamera.startPreview();
		} catch (Exception e) {
			mContext.sendBroadcast(new Intent("com.torvonor.littlecaesars.cameraDisabled"));
			e.printStackTrace();
		}
		// Tells the caller which camera id is now active: camID on success, or 0 after the
		// fallback.
		return retValue;
	}
	
	/**
	 * Changes the size choice only at the next setOptimalSize, which runs from surfaceChanged or
	 * switchCam.
	 */
	public void setIsPending(boolean isPending) {
		this.mIsPending = isPending;
	}
}
