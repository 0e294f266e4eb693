package com.evrivio.cam.talks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;

/**
 * The device the app runs on in the tests: its cameras, a camera that hands over a real JPEG, a
 * face detector that reports a face, and the sensor's preview frames.
 */
public class Device {

	/** The camera as a device's would work: the JPEG that takePicture hands over is a real one. */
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
			jpegCallback.onPictureTaken(jpeg, realCamera);
		}
	}

	/** The face detector as a device's would work: it finds the face set here, if any. */
	@Implements(FaceDetector.class)
	public static class FaceFinder {
		@RealObject FaceDetector realDetector;
		static float[] face; // midX, midY, eyesDistance in the detection frame

		@Implementation
		protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) throws Exception {
			if (face == null) {
				return 0;
			}
			Constructor<?> constructor = FaceDetector.Face.class.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			FaceDetector.Face found = (FaceDetector.Face) constructor.newInstance(realDetector);
			set(found, "mConfidence", 0.9f);
			set(found, "mMidPointX", face[0]);
			set(found, "mMidPointY", face[1]);
			set(found, "mEyesDist", face[2]);
			faces[0] = found;
			return 1;
		}

		private static void set(Object target, String name, float value) throws Exception {
			java.lang.reflect.Field field = FaceDetector.Face.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setFloat(target, value);
		}
	}

	/** A front camera (and, when asked, a back camera) on the device; the app's saved settings. */
	public static void setUp(boolean back) {
		JpegCamera.current = null;
		JpegCamera.jpeg = null;
		FaceFinder.face = null;
		ShadowCamera.clearCameraInfo();
		Application app = RuntimeEnvironment.getApplication();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, front);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		if (back) {
			Camera.CameraInfo rear = new Camera.CameraInfo();
			rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			rear.orientation = 90;
			ShadowCamera.addCameraInfo(1, rear);
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		}
		// MainActivity keeps its settings in static fields, which outlive one test here: each test
		// starts from the settings of a first run, saved as the app saves them.
		prefs().edit().clear()
				.putInt("set_camera_front_back", 1).putString("set_camera_flash", Camera.Parameters.FLASH_MODE_OFF)
				.putInt("set_camera_resolution", 800).putInt("set_talk_mode", R.drawable.ic_talk_smile)
				.putInt("set_bbl_mode", 1).putInt("set_bbl_color_back", Color.WHITE).putInt("set_bbl_color_fore", Color.BLACK)
				.putInt("set_bbl_type", 4).putInt("set_bbl_typeface", 10).putInt("set_bbl_fontsize", 24)
				.putInt("set_qhelp_show", 0).putInt("set_app_startednum", 1).putBoolean("set_app_showeval", true)
				.putBoolean("set_talk_and_original", false).commit();
		app.getSharedPreferences("localPreferences", 0).edit().putBoolean("isEUCookieMessageFirstRun", false).commit();
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("CamTalksPrefs", 0);
	}

	public static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The surface comes up, as the system would report it, and the camera starts its preview. */
	public static SurfaceView surfaceCreated(MainActivity activity) {
		SurfaceView preview = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.camera_view)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return preview;
	}

	/** One preview frame from the sensor: NV21, all of one grey. */
	public static void frame(MainActivity activity) {
		Camera.Size size = JpegCamera.current.getParameters().getPreviewSize();
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 128);
		shadowOf(JpegCamera.current).invokePreviewCallback(nv21);
	}

	/** A photo of the given size as the camera's JPEG: a grey picture. */
	public static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static void click(MainActivity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}
}
