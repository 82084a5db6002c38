package com.torvonor.littlecaesars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 32: taking a photo in a branch (CameraPreview over Robolectric's camera; the test hands the
 * camera's JPEG to the callback the app gave takePicture, as the device does), its upload to the
 * backend stand-in and the in-store home's photo preview that reloads with it, sharing, the profile
 * photo mode and a camera that cannot be opened.
 */
@RunWith(AppTestRunner.class)
public class PhotoCaptureTest {
	private static final String ACTION_PIC_UPLOADED = "com.torvonor.littlecaesars.picUploadComplete";

	@Before
	public void setUp() {
		TestSupport.freshStart();
		ShadowCamera.clearCameraInfo();
		BusyCamera.freeOpens = 0;
	}

	@Test
	public void branchPhotoFromTheActionButtonIsUploadedAndShownInTheHomePreview() throws Exception {
		TestSupport.storeSeedSession();
		InstoreMain home = InstoreTest.openHome();
		Intent camIntent = cameraIntentFromTheActionButton(home);
		assertEquals(CameraPreview.class.getName(), camIntent.getComponent().getClassName());
		assertEquals("101", camIntent.getStringExtra("BranchID"));

		CameraPreview cam = Robolectric.buildActivity(CameraPreview.class, camIntent).setup().get();
		Camera camera = surfaceAppears(cam);
		assertTrue(shadowOf(camera).isPreviewing());
		cam.findViewById(R.id.camFlash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.camera_mode_on, shadowOf(((ImageView) cam.findViewById(R.id.camFlash)).getDrawable()).getCreatedFromResId());

		shoot(cam, camera);
		assertEquals(View.GONE, cam.findViewById(R.id.takePicLayout).getVisibility());
		assertEquals(View.VISIBLE, cam.findViewById(R.id.afterPicLayout).getVisibility());
		cam.findViewById(R.id.showAndTellBtnTxt).performClick();
		EditText desc = (EditText) cam.findViewById(R.id.showAndTellEdit);
		assertTrue(desc.hasFocus());
		desc.setText("Fresh slice at the counter");
		cam.findViewById(R.id.usePicBtn).performClick();
		assertTrue(cam.isFinishing());

		// picUploadComplete -> the home reloads its preview: its first thumbnail opens the new photo
		View thumb = ((ViewGroup) ((ViewGroup) home.findViewById(R.id.picPreviewLayout)).getChildAt(0)).getChildAt(0);
		Intent[] show = new Intent[1];
		TestSupport.waitFor("the new photo in the home's preview", () -> {
			TestSupport.tap(thumb);
			show[0] = TestSupport.next();
			return show[0] != null && show[0].getStringArrayListExtra("ImagePaths").size() == 3;
		});
		JSONObject newest = branchPhotos("101").getJSONObject(0);
		assertEquals(newest.getString("image"), show[0].getStringArrayListExtra("ImagePaths").get(0));
		assertEquals("Fresh slice at the counter", show[0].getStringArrayListExtra("ImageDescs").get(0));
		assertEquals("Pat Member", newest.getString("user_name"));
		byte[] stored = UtilFunctions.readAll(UtilFunctions.fetch(newest.getString("image")));
		assertEquals(640, size(stored).outWidth);
		// portrait shot with the back camera: the upload carries "rotate 90"
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exifOrientation(stored));
	}

	@Test
	public void frontCameraShotIsRetakenThenSharedAndUploaded() throws Exception {
		TestSupport.storeSeedSession();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		// the home's own add-photo button
		TestSupport.tap(InstoreTest.openHome().findViewById(R.id.addPhotoIm));
		CameraPreview cam = TestSupport.follow(CameraPreview.class).get();
		surfaceAppears(cam);
		View switchBtn = cam.findViewById(R.id.camSwitch);
		assertEquals(View.VISIBLE, switchBtn.getVisibility());
		switchBtn.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.INVISIBLE, cam.findViewById(R.id.camFlash).getVisibility());
		Camera front = ((Preview) cam.findViewById(R.id.camPreview)).mCamera;

		shoot(cam, front);
		cam.findViewById(R.id.dismissBtn).performClick();
		assertEquals(View.VISIBLE, cam.findViewById(R.id.takePicLayout).getVisibility());
		assertTrue(shadowOf(front).isPreviewing());
		shoot(cam, front);
		// the device's media store takes the shared picture
		ByteArrayOutputStream mediaStore = new ByteArrayOutputStream();
		shadowOf(cam.getContentResolver()).registerOutputStream(
				Uri.parse("content://media/external/images/media/1"), mediaStore);
		cam.findViewById(R.id.sharePicBtnTxt).performClick();

		Intent chooser = shadowOf(TestSupport.app()).getNextStartedActivity();
		while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()))
			chooser = shadowOf(TestSupport.app()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I just took a picture of " + InstoreTest.BRANCH, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("content://media/external/images/media/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(mediaStore.size() > 0);
		assertTrue(cam.isFinishing());

		TestSupport.waitFor("picUploadComplete", () -> broadcastSent(ACTION_PIC_UPLOADED));
		JSONObject newest = branchPhotos("101").getJSONObject(0);
		assertEquals(3, branchPhotos("101").length());
		assertEquals("", newest.getString("description"));
		// portrait shot with the front camera: "rotate 270"
		assertEquals(ExifInterface.ORIENTATION_ROTATE_270,
				exifOrientation(UtilFunctions.readAll(UtilFunctions.fetch(newest.getString("image")))));
	}

	/**
	 * Profile mode (no BranchID, as the in-store user picture and Edit profile start it) before a
	 * session exists: the square crop is kept and the upload waits; the launcher hands it to edit/
	 * once the user has signed in.
	 */
	@Test
	public void profilePhotoWaitsForASessionThenGoesToTheProfile() throws Exception {
		String oldPic = branchPhotos("101").getJSONObject(0).getString("profile_picture");
		CameraPreview cam = Robolectric.buildActivity(CameraPreview.class,
				new Intent(TestSupport.context(), CameraPreview.class)).setup().get();
		shoot(cam, surfaceAppears(cam));
		assertEquals(View.INVISIBLE, cam.findViewById(R.id.showAndTellEdit).getVisibility());
		cam.findViewById(R.id.usePicBtn).performClick();
		assertTrue(cam.isFinishing());

		Bitmap square = TestSupport.app().profilePicture;
		assertEquals(square.getWidth(), square.getHeight());
		File saved = new File(TestSupport.context().getFilesDir(), "profilePicture.jpg");
		assertTrue(saved.length() > 0);
		TestSupport.passRealTime(500);
		assertEquals(oldPic, branchPhotos("101").getJSONObject(0).getString("profile_picture"));

		// signed in: the session is stored, and the launcher runs
		TestSupport.prefs().edit().putString("Session", TestSupport.SEED_SESSION).commit();
		TorvoNorApplicationClass.mSession = TestSupport.SEED_SESSION;
		Robolectric.buildActivity(AreYouHereActivity.class).setup();
		TestSupport.waitFor("profile picture upload",
				() -> !oldPic.equals(branchPhotos("101").getJSONObject(0).getString("profile_picture")));
		String newPic = branchPhotos("101").getJSONObject(0).getString("profile_picture");
		BitmapFactory.Options uploaded = size(UtilFunctions.readAll(UtilFunctions.fetch(newPic)));
		assertEquals(square.getWidth(), uploaded.outWidth);
		assertEquals(square.getHeight(), uploaded.outHeight);
	}

	/** The device's camera is held by another app: Camera.open throws, as it does there. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/** Opens of the default camera that still succeed before the other app takes it. */
		static int freeOpens;

		@Implementation
		protected static Camera open() {
			if (freeOpens-- > 0)
				return ShadowCamera.open();
			throw new RuntimeException("Fail to connect to camera service");
		}

		@Implementation
		protected static Camera open(int id) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraThatFailsToOpenShowsTheToastAndCloses() throws Exception {
		TestSupport.storeSeedSession();
		CameraPreview cam = Robolectric.buildActivity(CameraPreview.class,
				new Intent(TestSupport.context(), CameraPreview.class).putExtra("BranchID", "101")).setup().get();
		surfaceAppears(cam);
		TestSupport.passRealTime(100);
		assertEquals("There is a problem with the camera. Please try again later", ShadowToast.getTextOfLatestToast());
		assertTrue(cam.isFinishing());
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraTakenWhileSwitchingShowsTheToastAndCloses() throws Exception {
		TestSupport.storeSeedSession();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		BusyCamera.freeOpens = 1;
		CameraPreview cam = Robolectric.buildActivity(CameraPreview.class,
				new Intent(TestSupport.context(), CameraPreview.class).putExtra("BranchID", "101")).setup().get();
		surfaceAppears(cam);
		cam.findViewById(R.id.camSwitch).performClick();
		TestSupport.passRealTime(100);
		assertEquals("There is a problem with the camera. Please try again later", ShadowToast.getTextOfLatestToast());
		assertTrue(cam.isFinishing());
	}

	/** The in-store action button's "add photo" action, on an in-store screen. */
	private static Intent cameraIntentFromTheActionButton(InStoreTopBarActivity screen) {
		screen.findViewById(R.id.actionButton).performClick();
		screen.findViewById(R.id.actionsBigPic).performClick();
		return shadowOf(TestSupport.app()).getNextStartedActivity();
	}

	/** The preview surface is created and sized, as the window does on a device. */
	private static Camera surfaceAppears(CameraPreview cam) {
		Preview preview = (Preview) cam.findViewById(R.id.camPreview);
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 470);
		return preview.mCamera;
	}

	/** Shutter, focus done, and the camera hands its JPEG to the callback given to takePicture. */
	private static void shoot(CameraPreview cam, Camera camera) {
		cam.findViewById(R.id.camTakePic).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Camera.PictureCallback jpegCallback = ReflectionHelpers.getField(camera, "mJpegCallback");
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 120, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		jpegCallback.onPictureTaken(out.toByteArray(), camera);
	}

	/** The stand-in's photo list of a branch, as the seed user's session reads it. */
	private static org.json.JSONArray branchPhotos(String brid) throws Exception {
		String url = System.getProperty("backend.url") + "api2/user/brand/photos/" + TestSupport.SEED_SESSION + "?brid=" + brid;
		return new JSONObject(new String(UtilFunctions.readAll(UtilFunctions.fetch(url)), "UTF-8")).getJSONArray("photos");
	}

	private static boolean broadcastSent(String action) {
		for (Intent i : shadowOf(TestSupport.app()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	private static BitmapFactory.Options size(byte[] data) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		return o;
	}

	private static int exifOrientation(byte[] data) throws Exception {
		File f = File.createTempFile("upload", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	}
}
