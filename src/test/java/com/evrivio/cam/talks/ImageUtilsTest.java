/*
 * Runs the image helpers on real bitmaps, with native graphics so pixels are actually drawn and
 * read back. It covers decoding a camera frame, turning and mirroring, fitting sizes, decoding a
 * file under a memory limit, and finding how a photo is turned against the detection frame.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

	/**
	 * Compares only red, green and blue, each within 8 of the expected value, since conversion and
	 * compression shift colours slightly; alpha is ignored.
	 */
	private static void assertColor(int expected, int actual) {
		assertEquals(Color.red(expected), Color.red(actual), 8);
		assertEquals(Color.green(expected), Color.green(actual), 8);
		assertEquals(Color.blue(expected), Color.blue(actual), 8);
	}

	@Test
	public void nv21FrameBecomesAScaledBitmapOfItsColours() {
		// 4x2: the left 2x2 block red (Y 81, U 90, V 240), the right one white (Y 235).
		byte[] nv21 = {81, 81, (byte) 235, (byte) 235, 81, 81, (byte) 235, (byte) 235, (byte) 240, 90, (byte) 128, (byte) 128};
		// Asks for a 2x1 result from the 4x2 frame, so each output pixel stands for one 2x2 block.
		Bitmap frame = ImageUtils.decodeYuvScaled(nv21, 4, 2, 2, 1, Bitmap.Config.RGB_565);
		assertEquals(2, frame.getWidth());
		assertEquals(1, frame.getHeight());
		assertEquals(Bitmap.Config.RGB_565, frame.getConfig());
		assertColor(Color.RED, frame.getPixel(0, 0));
		assertColor(Color.WHITE, frame.getPixel(1, 0));
	}

	@Test
	public void turnsClockwiseAndMirrorsFirst() {
		Bitmap marked = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		marked.setPixel(0, 0, Color.RED);
		// With no turn and no mirror, the input bitmap itself comes back, not a copy.
		assertSame(marked, ImageUtils.rotateBitmap(marked, 0, false, false));
		// Each row is degrees, mirror flag, and where the red pixel from (0,0) of the 4x2 bitmap
		// must land. Clockwise 90 maps (x,y) to (1-y,x), so (0,0) goes to (1,0). Mirroring first
		// moves it to (3,0), and 90 then gives (1,3); turning first and mirroring after would give
		// (0,0), so the last row pins the order.
		int[][] expected = {{90, 0, 1, 0}, {180, 0, 3, 1}, {270, 0, 0, 3}, {0, 1, 3, 0}, {90, 1, 1, 3}};
		for (int[] turn : expected) {
			Bitmap turned = ImageUtils.rotateBitmap(marked, turn[0], turn[1] == 1, false);
			assertEquals(turn[0] % 180 == 0 ? 4 : 2, turned.getWidth());
			assertEquals(Color.RED, turned.getPixel(turn[2], turn[3]));
		}
	}

	@Test
	public void fitSizeKeepsTheRatioInsideTheBox() {
		// Both expectations are the largest 4:3 rectangle inside the source size. 1000x500 is
		// limited by its height, and 500*4/3 rounds to 667; 500x1000 is limited by its width,
		// giving 500*3/4 = 375.
		assertEquals(new Point(667, 500), ImageUtils.fitSize(1000, 500, 800, 600, true, false));
		assertEquals(new Point(500, 375), ImageUtils.fitSize(500, 1000, 800, 600, true, false));
	}

	@Test
	public void decodesAFileToTheAskedWidthAndFailsOnAMissingOne() throws Exception {
		Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// 1600x1200 asked at 800 wide keeps 4:3, so the height is 600.
		Bitmap decoded = ImageUtils.decodeScaledBitmap(64, Uri.fromFile(file), RuntimeEnvironment.getApplication(), 800, Bitmap.Config.ARGB_8888);
		assertEquals(800, decoded.getWidth());
		assertEquals(600, decoded.getHeight());
		assertColor(Color.BLUE, decoded.getPixel(400, 300));
		// A small heap gets a smaller bitmap: a quarter of 1 MB holds 65536 pixels.
		Bitmap small = ImageUtils.decodeScaledBitmap(1, Uri.fromFile(file), RuntimeEnvironment.getApplication(), 800, Bitmap.Config.ARGB_8888);
		assertTrue(small.getWidth() * small.getHeight() <= 65536);
		assertEquals(4 / 3f, small.getWidth() / (float) small.getHeight(), 0.05f);
		file.delete();
		// The file was deleted just above, so the same call must now throw IOException.
		try {
			ImageUtils.decodeScaledBitmap(64, Uri.fromFile(file), RuntimeEnvironment.getApplication(), 800, Bitmap.Config.ARGB_8888);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void matchOrientationFindsTheTurnAndTheMirror() {
		// The detection frame, upright: red, green, blue and black quarters.
		Bitmap frame = Bitmap.createBitmap(60, 80, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(frame);
		Paint paint = new Paint();
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
		for (int i = 0; i < 4; i++) {
			paint.setColor(colors[i]);
			canvas.drawRect((i % 2) * 30, (i / 2) * 40, (i % 2) * 30 + 30, (i / 2) * 40 + 40, paint);
		}
		// The result is a turn in degrees and a second value that the tests expect to be -1 unless
		// the photo is mirrored; an identical frame needs no turn.
		assertArrayEquals(new int[] {0, -1}, ImageUtils.matchOrientation(frame, frame));
		// The camera's photo: turned back by 90 degrees, larger, and mirrored for the second.
		Bitmap photo = Bitmap.createScaledBitmap(ImageUtils.rotateBitmap(frame, 270, false, false), 320, 240, true);
		// The photo was turned by 270, so 90 more brings it upright. Scaling 80x60 to 320x240
		// keeps its ratio, so only the turn differs.
		assertArrayEquals(new int[] {90, -1}, ImageUtils.matchOrientation(frame, photo));
		Bitmap mirrored = ImageUtils.rotateBitmap(photo, 0, true, false);
		assertArrayEquals(new int[] {90, 0}, ImageUtils.matchOrientation(frame, mirrored));
		Bitmap blank = Bitmap.createBitmap(60, 80, Bitmap.Config.RGB_565);
		// A featureless detection frame still yields no turn and -1.
		assertArrayEquals(new int[] {0, -1}, ImageUtils.matchOrientation(blank, photo));
	}
}
