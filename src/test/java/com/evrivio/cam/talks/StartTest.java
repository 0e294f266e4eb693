/*
 * Starts the main activity on the simulated device and checks what the start builds: the
 * application and tracker, the preview surface under the overlay, the controls, the ad, a
 * previewing camera with sizes chosen for the heap, and the first talk. The other tests cover the
 * camera choice when the saved camera is missing or none opens.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the start. */
public class StartTest extends DeviceTestBase {

	@Test
	public void startsWithPreviewOverlayControlsAndAd() {
		start();
		assertTrue(activity.getApplication() instanceof MyApplication);
		assertNotNull(MyApplication.getTracker());
		FrameLayout cameraView = activity.findViewById(R.id.camera_view);
		assertTrue(cameraView.getChildAt(0) instanceof SurfaceView);
		assertTrue(cameraView.getChildAt(1) instanceof MainActivity.OverlayView);
		assertNotNull(((FrameLayout) activity.findViewById(R.id.control_view)).findViewById(R.id.lll1_main));
		assertTrue(((FrameLayout) activity.findViewById(R.id.adFrame)).getChildAt(0) instanceof AdView);
		assertTrue(shadowOf(JpegCamera.current).isPreviewing());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The device's heap is 16 MB: a preview of at least 320x240; the picture at least 800 wide.
		assertEquals(320, JpegCamera.current.getParameters().getPreviewSize().width);
		assertEquals(800, JpegCamera.current.getParameters().getPictureSize().width);
		assertEquals(R.drawable.ic_resolution_800x600, icon(R.id.btl1_camera_resolution));
		// The first talk is loaded: a face brings it in the bubble.
		FaceFinder.face = new float[] {60, 80, 20};
		frame();
		// The bubble text must be one of the talks for talkabout set 1, so the talks are loaded by
		// the first face frame.
		assertTrue(talks("talkabout", "1", NORMAL).contains(overlay().cloudBubbleView.getText()));
	}

	@Test
	public void savedBackCameraFallsBackToTheFrontOne() {
		// 2 is saved and no back camera is found, so camera 0 opens with a toast. After pause and
		// stop the preference holds 1, so the fallback is remembered.
		prefs().edit().putInt("set_camera_front_back", 2).commit();
		start();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals("No back camera was found.", ShadowToast.getTextOfLatestToast());
		controller.pause().stop();
		assertEquals(1, prefs().getInt("set_camera_front_back", 0));
	}

	@Test
	public void noCameraShowsAToastAndFinishes() {
		ShadowCamera.clearCameraInfo();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		start();
		assertEquals(app.getString(R.string.error_no_camera_detected), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void declaredCameraThatDoesNotOpenFinishes() {
		// Unlike the test above, the front-camera feature is left as it is and only the camera
		// info is cleared. The open still fails, and no camera is left in JpegCamera.current.
		ShadowCamera.clearCameraInfo();
		start();
		assertEquals(app.getString(R.string.error_no_camera_detected), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(JpegCamera.current);
	}
}
