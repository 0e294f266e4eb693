/*
 * Runs CameraConfigurator on one emulated camera's parameters and checks the sizes and flash mode
 * it writes back into them: preview sizes by ratio and then by area, sizes of at least a request
 * with a fallback, and flash modes by support.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraConfiguratorTest {

	private Camera.Parameters parameters;
	private CameraConfigurator configurator;

	@Before
	public void setUp() {
		// Registers camera 0 so that Camera.open(0) has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		parameters = Camera.open(0).getParameters();
		// The device's preview sizes: 320x240, 640x480 and 1280x720.
		ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
		shadow.addSupportedPreviewSize(1280, 720);
		// The configurator writes into this same parameters object, which assertPreview reads.
		configurator = new CameraConfigurator(parameters);
	}

	private void assertPreview(int width, int height) {
		assertEquals(width, parameters.getPreviewSize().width);
		assertEquals(height, parameters.getPreviewSize().height);
	}

	@Test
	public void closestRatioFirstThenClosestArea() {
		configurator.choosePreviewSize(1280, 720, 0);
		assertPreview(1280, 720);
		// 4:3 sizes only are closer in ratio to 800x600, of which 640x480 is closer in area.
		configurator.choosePreviewSize(800, 600, 0);
		assertPreview(640, 480);
		// Turned by 90 degrees, 720x1280 asks for the 16:9 size.
		configurator.choosePreviewSize(720, 1280, 90);
		assertPreview(1280, 720);
		// Unturned, 720x1280 (ratio 0.56) is nearer 4:3 (1.33) than 16:9 (1.78), and of the 4:3
		// sizes 640x480 (307200 pixels) is nearer its 921600 pixels than 320x240 is.
		configurator.choosePreviewSize(720, 1280, 0);
		assertPreview(640, 480);
	}

	@Test
	public void atLeastTakesALargerSizeOrFallsBackToTheClosest() {
		configurator.choosePreviewSizeAtLeast(600, 450, 0);
		assertPreview(640, 480);
		configurator.choosePreviewSizeAtLeast(320, 240, 0);
		assertPreview(320, 240);
		// No preview size reaches 1024x768, since 1280x720 is too short, so the size closest in
		// ratio and area is taken.
		configurator.choosePreviewSizeAtLeast(1024, 768, 0);
		assertPreview(640, 480);
		configurator.choosePictureSizeAtLeast(640, 480, 0);
		assertEquals(640, parameters.getPictureSize().width);
		// No picture size reaches 1024x768, and the closest one is 800 wide.
		configurator.choosePictureSizeAtLeast(1024, 768, 0);
		assertEquals(800, parameters.getPictureSize().width);
	}

	@Test
	public void flashTakesTheFirstSupportedModeOrKeepsItsOwn() {
		ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
		shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO);
		assertTrue(configurator.hasFlashSupport());
		// "on" is not supported, so the next choice, "auto", is both set and returned.
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO,
				configurator.setFirstSupportedFlashMode(Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO));
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());
		// When none of the choices is supported, the mode already set stays and is returned.
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, configurator.setFirstSupportedFlashMode(Camera.Parameters.FLASH_MODE_TORCH));
		assertFalse(configurator.supportsFlashMode(Camera.Parameters.FLASH_MODE_ON));
	}
}
