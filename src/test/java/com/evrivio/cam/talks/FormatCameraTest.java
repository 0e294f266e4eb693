/*
 * Checks the format, flash, resolution and camera-switch controls of MainActivity end to end. A
 * click opens a panel and a choice closes it. The tests read the result back from the emulated
 * camera's parameters, from the button icons, and from the bubble the overlay draws on a preview
 * frame once FaceFinder.face is set.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/** Jobs 6 to 9: the bubble's format, the flash, the resolution and the switch of camera. */
public class FormatCameraTest extends DeviceTestBase {

	@Test
	public void formatSetsColourTypeFontAndSize() {
		start();
		// Set before the clicks, so every frame() below finds a face and draws the bubble.
		FaceFinder.face = new float[] {65, 87, 20};
		click(R.id.btl1_bblformat);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll2_bblformat).getVisibility());
		assertTrue(activity.findViewById(R.id.btl1_bblformat).isSelected());

		click(R.id.btl2_bblformat_normal_red);
		click(R.id.btl2_bbltype_normal);
		Bitmap red = frame();
		// More than 500 near-red pixels show that the red fill is drawn, and the normal type
		// strokes at 1.5.
		assertTrue(count(red, Color.RED) > 500);
		assertEquals(1.5f, overlay().cloudBubbleView.getStrokeWidth(), 0);

		click(R.id.btl2_bbltype_transparent);
		// The transparent type draws the fill at alpha 120, so no pixel stays near pure red.
		assertEquals(0, count(frame(), Color.RED));
		assertEquals(120, overlay().cloudBubbleView.getFillAlpha());

		// Each font comes from the app's assets.
		int[] fonts = {R.id.btl2_bblfont_normal, R.id.btl2_bblfont_audiowide, R.id.btl2_bblfont_devonshire,
				R.id.btl2_bblfont_dynalight, R.id.btl2_bblfont_jimnight, R.id.btl2_bblfont_justme,
				R.id.btl2_bblfont_kaushan, R.id.btl2_bblfont_sonsie, R.id.btl2_bblfont_foo,
				R.id.btl2_bblfont_futurahandwritten, R.id.btl2_bblfont_hatecomicsans, R.id.btl2_bblfont_comicbook,
				R.id.btl2_bblfont_mizike, R.id.btl2_bblfont_yikes};
		for (int font : fonts) {
			click(font);
			// Each font goes through a click and a drawn frame, and the test only needs neither of
			// them to throw.
			frame();
		}

		click(R.id.btl2_bblfont_size_small);
		frame();
		float small = overlay().cloudBubbleView.width;
		click(R.id.btl2_bblfont_size_large);
		frame();
		assertEquals(32f, overlay().cloudBubbleView.getTextSize(), 0);
		// The large font (32) gives a wider bubble than the small one.
		assertTrue(overlay().cloudBubbleView.width > small);

		click(R.id.btl1_bblformat);
		assertEquals(View.GONE, activity.findViewById(R.id.lll2_bblformat).getVisibility());
	}

	@Test
	public void flashIsSetOnTheCameraAndTheIconFollowsIt() {
		start();
		// The first-run settings set the flash off.
		assertEquals(R.drawable.ic_flash_off, icon(R.id.btl1_camera_flash));
		click(R.id.btl1_camera_flash);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll3_flash).getVisibility());
		click(R.id.btl3_flash_on);
		assertEquals(View.GONE, activity.findViewById(R.id.lll3_flash).getVisibility());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, JpegCamera.current.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_on, icon(R.id.btl1_camera_flash));
		click(R.id.btl1_camera_flash);
		click(R.id.btl3_flash_auto);
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, JpegCamera.current.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_flash_auto, icon(R.id.btl1_camera_flash));

		// A camera without "on" takes "auto" instead, and the icon shows that.
		ShadowCamera.ShadowParameters parameters = Shadow.extract(JpegCamera.current.getParameters());
		// From here on, the camera reports only "off" and "auto".
		parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO);
		click(R.id.btl1_camera_flash);
		// Off is chosen first, so the mode is no longer "auto" and the fallback below is what sets
		// it.
		click(R.id.btl3_flash_off);
		click(R.id.btl1_camera_flash);
		click(R.id.btl3_flash_on);
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, JpegCamera.current.getParameters().getFlashMode());
		// The icon follows the mode the camera took, not the button that was pressed.
		assertEquals(R.drawable.ic_flash_auto, icon(R.id.btl1_camera_flash));
	}

	@Test
	public void resolutionSetsThePictureSize() {
		start();
		click(R.id.btl1_camera_resolution);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll3_resolution).getVisibility());
		click(R.id.btl3_resolution_640);
		assertEquals(View.GONE, activity.findViewById(R.id.lll3_resolution).getVisibility());
		assertEquals(640, JpegCamera.current.getParameters().getPictureSize().width);
		assertEquals(R.drawable.ic_resolution_640x480, icon(R.id.btl1_camera_resolution));
		// No size of at least 1024x768: the closest, 800x600.
		click(R.id.btl1_camera_resolution);
		click(R.id.btl3_resolution_1024);
		assertEquals(800, JpegCamera.current.getParameters().getPictureSize().width);
		// Unlike the picture size, the icon shows the resolution that was chosen.
		assertEquals(R.drawable.ic_resolution_1024x768, icon(R.id.btl1_camera_resolution));
	}

	@Test
	public void switchRestartsOnTheOtherCamera() {
		// A back camera is added as id 1 beside the front one at 0, and the first-run settings
		// start on the front camera.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, PackageManager.FEATURE_CAMERA);
		start();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		click(R.id.btl1_camera_switch);
		// The switch restarts the activity: it finishes and starts MainActivity again, with the
		// other camera saved in the settings.
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(2, prefs().getInt("set_camera_front_back", 0));
		controller.pause().stop().destroy();
		// Started from the restart intent, the new run opens the back camera.
		start(restart);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		frame(); // the back camera's frames are detected unmirrored
	}
}
