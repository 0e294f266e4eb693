/*
 * Checks the bubble's geometry and drawing with native graphics: the box each outline type puts
 * around the text, the ellipse and boundary formulas, clamping into a rectangle, and centring the
 * box on a point. Every bubble gets the same text at (100, 100), so boxes of different types can
 * be compared directly.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkBubbleTest {

	private static TalkBubble bubble(int type) {
		TalkBubble bubble = new TalkBubble(type, 1.0f, 20.0f, 1.0f, 255, Color.WHITE, Color.BLACK, 1);
		bubble.setText("A few words to wrap in the bubble");
		bubble.setTextPosition(100, 100);
		return bubble;
	}

	@Test
	public void boxOfEachType() {
		// none starts as type 1 and is switched to 0, so updateLayout is called to recompute its
		// box before its size serves as the plain text block.
		TalkBubble none = bubble(1), ellipse = bubble(1), cloud = bubble(2), burst = bubble(3);
		// No outline: the box is the text block, at its top-left.
		none.setType(0);
		none.updateLayout();
		assertEquals(100, none.left, 0);
		assertEquals(100, none.top, 0);
		// The ellipse through the text block's corners: sqrt(2) times the block, around it.
		assertEquals(none.width * Math.sqrt(2), ellipse.width, 0.5);
		assertEquals(none.height * Math.sqrt(2), ellipse.height, 0.5);
		assertEquals(100 + none.width / 2, ellipse.getCenterX(), 1);
		assertEquals(100 + none.height / 2, ellipse.getCenterY(), 1);
		// The cloud: 20 more each way, around the same middle; the burst: the ellipse's box.
		assertEquals(ellipse.width + 20, cloud.width, 0.01);
		assertEquals(ellipse.left - 10, cloud.left, 0.01);
		assertEquals(ellipse.getCenterY(), cloud.getCenterY());
		assertEquals(ellipse.width, burst.width, 0.01);

		for (TalkBubble drawn : new TalkBubble[] {ellipse, cloud, burst}) {
			drawn.setTarget(300, 300);
			Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
			drawn.draw(new Canvas(bitmap));
			// Three pixels below the top edge, in the middle column, must be the white fill;
			// OR-ing in full alpha ignores the drawn alpha.
			assertEquals(Color.WHITE, bitmap.getPixel(drawn.getCenterX(), (int) (drawn.top + 3)) | 0xff000000);
		}
		// No outline: the text alone, in its box.
		TalkBubble text = bubble(0);
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		text.draw(new Canvas(bitmap));
		assertEquals(none.width, text.width, 0);
		assertTrue(DeviceTestBase.count(bitmap, Color.BLACK) > 100);
	}

	@Test
	public void ellipseRadiiAndBoundaryDistanceLimits() {
		TalkBubble bubble = bubble(1);
		// Through the corners of a 3x4 block with the same aspect: a half-width a with (1.5/a)^2 +
		// (2/b)^2 = 1 and a:b = 3:4 gives a = 1.5*sqrt(2), so the full width is 3*sqrt(2). Zero or
		// negative sizes give -1.
		assertEquals(3 * Math.sqrt(2), bubble.ellipseWidth(3, 4), 1e-4);
		assertEquals(4 * Math.sqrt(2), bubble.ellipseHeight(3, 4), 1e-4);
		assertEquals(-1, bubble.ellipseWidth(0, 4), 0);
		assertEquals(-1, bubble.ellipseHeight(3, -1), 0);

		// 17 is turned into degrees along a radius. At 0 degrees the second radius, 20, is used:
		// 17/(20*pi/180) ≈ 48.70. At 90 the first, 50, gives ≈ 19.48.
		assertEquals(180 * 17 / (20 * Math.PI), bubble.boundaryDistance(50, 20, 0, 17), 1e-3);
		assertEquals(180 * 17 / (50 * Math.PI), bubble.boundaryDistance(50, 20, 90, 17), 1e-3);
		// Angles fold into 0..90.
		assertEquals(bubble.boundaryDistance(50, 20, 30, 17), bubble.boundaryDistance(50, 20, 150, 17), 1e-4);
		assertEquals(bubble.boundaryDistance(50, 20, 30, 17), bubble.boundaryDistance(50, 20, 210, 17), 1e-4);
		assertEquals(bubble.boundaryDistance(50, 20, 30, 17), bubble.boundaryDistance(50, 20, 330, 17), 1e-4);
		// Angles outside 0..360, such as -1 and 361, and a zero radius give -1.
		assertEquals(-1, bubble.boundaryDistance(50, 20, 361, 17), 0);
		assertEquals(-1, bubble.boundaryDistance(50, 20, -1, 17), 0);
		assertEquals(-1, bubble.boundaryDistance(0, 20, 45, 17), 0);
	}

	@Test
	public void clampToRectKeepsTheBubbleAndTargetNearlyInside() {
		TalkBubble bubble = bubble(1);
		bubble.setTextPosition(-200, 500);
		bubble.setTarget(-50, 900);
		bubble.clampToRect(new Rect(0, 0, 400, 400));
		// The outer box is taken to start at top minus the padding, with the padding added to its
		// height.
		float height = bubble.height + bubble.currentPaddingY;
		// A tenth of the bubble may stick out.
		assertEquals(-bubble.width / 10, bubble.left - bubble.currentPaddingX, 1);
		assertEquals(400 + bubble.height / 10, bubble.top - bubble.currentPaddingY + height, 1);
		assertEquals(-bubble.width / 10, bubble.targetX, 1);
		assertEquals(400 + bubble.height / 10, bubble.targetY, 1);

		bubble.setTextPosition(150, 150);
		bubble.setTarget(200, 200);
		float left = bubble.left;
		// A bubble and target already inside stay exactly where they are.
		bubble.clampToRect(new Rect(0, 0, 400, 400));
		assertEquals(left, bubble.left, 0);
		assertEquals(200, bubble.targetX);
	}

	@Test
	public void boxCenterPutsTheMiddleOfTheBoxAtThePoint() {
		TalkBubble bubble = bubble(2);
		bubble.setBoxCenter(250, 180);
		assertEquals(250, bubble.getCenterX(), 1);
		assertEquals(180, bubble.getCenterY(), 1);
	}
}
