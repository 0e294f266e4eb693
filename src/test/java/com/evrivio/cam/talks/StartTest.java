package com.evrivio.cam.talks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Device.JpegCamera.class, Device.FaceFinder.class})
public class StartTest {

	@Before
	public void setUp() {
		Device.setUp(false);
	}

	@Test
	public void startsWithPreviewOverlayControlsAndAd() {
		MainActivity activity = Device.start().get();
		assertTrue(activity.getApplication() instanceof MyApplication);
		FrameLayout cameraView = activity.findViewById(R.id.camera_view);
		assertEquals(2, cameraView.getChildCount());
		assertTrue(cameraView.getChildAt(0) instanceof SurfaceView);
		assertNotNull(((FrameLayout) activity.findViewById(R.id.control_view)).findViewById(R.id.lll1_main));
		assertTrue(((FrameLayout) activity.findViewById(R.id.adFrame)).getChildAt(0) instanceof AdView);
		Device.surfaceCreated(activity);
		assertTrue(shadowOf(Device.JpegCamera.current).isPreviewing());
	}
}
