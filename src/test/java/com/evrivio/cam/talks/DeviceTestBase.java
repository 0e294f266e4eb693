package com.evrivio.cam.talks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device MainActivity runs on in the tests: a front camera (and a back one when asked), a
 * camera that hands over a real JPEG, a face detector that finds the face a test sets, the
 * sensor's preview frames and the user's clicks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceTestBase.JpegCamera.class, DeviceTestBase.FaceFinder.class})
public abstract class DeviceTestBase {

	/** The camera as a device's works: takePicture stops the preview and hands over a real JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject Camera realCamera;
		static Camera current;
		static byte[] jpeg;

		@Implementation
		@Override
		protected void setParameters(Camera.Parameters params) {
			super.setParameters(params);
			current = realCamera;
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
			stopPreview();
			jpegCallback.onPictureTaken(jpeg, realCamera);
		}
	}

	/** The face detector as a device's works: it finds the face set in face, if any. */
	@Implements(FaceDetector.class)
	public static class FaceFinder {
		@RealObject FaceDetector realDetector;
		static float[] face; // midX, midY, eyes distance, in the detection frame

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) throws Exception {
			if (face == null) {
				return 0;
			}
			Constructor<?> constructor = FaceDetector.Face.class.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			FaceDetector.Face found = (FaceDetector.Face) (constructor.getParameterCount() == 0
					? constructor.newInstance() : constructor.newInstance(realDetector));
			String[] names = {"mMidPointX", "mMidPointY", "mEyesDist"};
			for (int i = 0; i < names.length; i++) {
				Field field = FaceDetector.Face.class.getDeclaredField(names[i]);
				field.setAccessible(true);
				field.setFloat(found, face[i]);
			}
			faces[0] = found;
			return 1;
		}
	}

	protected Application app;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		JpegCamera.current = null;
		JpegCamera.jpeg = null;
		FaceFinder.face = null;
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, PackageManager.FEATURE_CAMERA_FRONT);
		// MainActivity keeps its settings in static fields, which outlive a test here: each test
		// starts from a first run's settings, saved as the app saves them.
		prefs().edit().clear()
				.putInt("set_camera_front_back", 1).putString("set_camera_flash", Camera.Parameters.FLASH_MODE_OFF)
				.putInt("set_camera_resolution", 800).putInt("set_talk_mode", R.drawable.ic_talk_smile)
				.putInt("set_bbl_mode", 1).putInt("set_bbl_color_back", Color.WHITE).putInt("set_bbl_color_fore", Color.BLACK)
				.putInt("set_bbl_type", 4).putInt("set_bbl_typeface", 10).putInt("set_bbl_fontsize", 24)
				.putInt("set_qhelp_show", 0).putInt("set_app_startednum", 1).putBoolean("set_app_showeval", true)
				.putBoolean("set_talk_and_original", false).commit();
		app.getSharedPreferences("localPreferences", 0).edit().putBoolean("isEUCookieMessageFirstRun", false).commit();
	}

	protected void addCamera(int id, int facing, String feature) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 270 : 90;
		ShadowCamera.addCameraInfo(id, info);
		shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CamTalksPrefs", 0);
	}

	protected MainActivity start() {
		return start(new Intent(app, MainActivity.class));
	}

	/** Starts MainActivity and brings its preview surface up, as the system reports it. */
	protected MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
		if (!activity.isFinishing()) {
			SurfaceView preview = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.camera_view)).getChildAt(0);
			for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(preview.getHolder());
			}
		}
		return activity;
	}

	/** One preview frame from the sensor, NV21 all of one grey; the overlay then draws it. */
	protected Bitmap frame() {
		Camera.Size size = JpegCamera.current.getParameters().getPreviewSize();
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		shadowOf(JpegCamera.current).invokePreviewCallback(nv21);
		return draw();
	}

	protected MainActivity.OverlayView overlay() {
		return (MainActivity.OverlayView) ((FrameLayout) activity.findViewById(R.id.camera_view)).getChildAt(1);
	}

	protected Bitmap draw() {
		ShadowLooper.idleMainLooper();
		MainActivity.OverlayView overlay = overlay();
		Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Pixels of about this colour. */
	protected static int count(Bitmap bitmap, int color) {
		int found = 0;
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int pixel : pixels) {
			if (Color.alpha(pixel) > 200 && Math.abs(Color.red(pixel) - Color.red(color)) < 12
					&& Math.abs(Color.green(pixel) - Color.green(color)) < 12 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 12) {
				found++;
			}
		}
		return found;
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected int icon(int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Takes a photo of a grey scene with the camera's picture size, as the camera hands it over. */
	protected void takePhoto() {
		Camera.Size size = JpegCamera.current.getParameters().getPictureSize();
		Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		new Canvas(scene).drawColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
		JpegCamera.jpeg = out.toByteArray();
		click(R.id.btl1_camera);
	}

	/** The files in the app's photo folder, sorted. */
	protected List<String> photos() {
		String[] names = new File(Environment.getExternalStorageDirectory(), "CamTalks").list();
		names = (names == null) ? new String[0] : names;
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/** The talk lines of the app's tables that match these parts, as the app reads them. */
	protected Set<String> talks(String keys, String values, int... tables) {
		String header = tables.length == 2 ? "talkabout#cloudtype#clouddialog" : "time#talkabout#cloudtype#clouddialog";
		DelimitedStrings table = new DelimitedStrings(app, "#", header);
		table.setResourceIds(tables);
		Set<String> texts = new HashSet<String>();
		List<DelimitedStrings.Cell> cells = table.matchAll(keys, values);
		if (cells != null) {
			for (DelimitedStrings.Cell cell : cells) {
				texts.add(StringDecoder.decode(table.getCellPart("clouddialog", cell)));
			}
		}
		return texts;
	}

	protected static final int[] NORMAL = {R.string.DialogsDBNormal_Part1, R.string.DialogsDBNormal_Part2};
	protected static final int[] TIMED = {R.string.DialogsDBTimeDependant_Part1, R.string.DialogsDBTimeDependant_Part2, R.string.DialogsDBTimeDependant_Part3};
}
