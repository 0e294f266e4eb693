package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

/** Jobs 2, 10 and 11: the bubble beside the face on the live overlay, the lock, the drag. */
public class LiveBubbleTest extends DeviceTestBase {

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		overlay().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void faceInTheFrameGetsTheBubbleAndNoFaceTheHint() {
		start();
		Bitmap empty = frame();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rll1_point_face).getVisibility());
		assertEquals(0, count(empty, Color.WHITE));

		// The face in the upright detection frame (130 wide, 174 high) at (65, 87): the middle of
		// the 320x427 overlay.
		FaceFinder.face = new float[] {65, 87, 20};
		frame();
		Bitmap shown = frame();
		assertEquals(View.GONE, activity.findViewById(R.id.rll1_point_face).getVisibility());
		assertTrue(count(shown, Color.WHITE) > 500);
		TalkBubble bubble = overlay().cloudBubbleView;
		// The tail points at the face in the middle.
		assertEquals(160, bubble.targetX, 20);

		// The face goes: the bubble fades out over some frames, then the hint comes back.
		FaceFinder.face = null;
		for (int i = 0; i < 6; i++) {
			shown = frame();
		}
		assertEquals(0, count(shown, Color.WHITE));
		frame();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rll1_point_face).getVisibility());
	}

	@Test
	public void lockKeepsTheBubbleWhenTheFaceGoes() {
		start();
		click(R.id.btl1_lock);
		assertEquals(R.drawable.ic_unlock, icon(R.id.btl1_lock)); // no face, no lock
		FaceFinder.face = new float[] {65, 87, 20};
		frame();
		click(R.id.btl1_lock);
		assertEquals(R.drawable.ic_lock, icon(R.id.btl1_lock));
		FaceFinder.face = null;
		for (int i = 0; i < 6; i++) {
			frame();
		}
		assertTrue(count(frame(), Color.WHITE) > 500);
		click(R.id.btl1_lock);
		assertEquals(R.drawable.ic_unlock, icon(R.id.btl1_lock));
		for (int i = 0; i < 6; i++) {
			frame();
		}
		assertEquals(0, count(frame(), Color.WHITE));
	}

	@Test
	public void bubbleAddedByHandWhenNoFaceIsFound() {
		start();
		frame();
		click(R.id.btn1_add_cloud_manually);
		assertEquals(R.drawable.ic_lock, icon(R.id.btl1_lock));
		for (int i = 0; i < 6; i++) {
			frame();
		}
		assertTrue(count(frame(), Color.WHITE) > 500);
		assertEquals(View.GONE, activity.findViewById(R.id.rll1_point_face).getVisibility());
	}

	@Test
	public void dragMovesTheBubbleAndItsTail() {
		start();
		frame();
		click(R.id.btn1_add_cloud_manually);
		for (int i = 0; i < 30; i++) {
			frame(); // the bubble eases in to its place
		}
		TalkBubble bubble = overlay().cloudBubbleView;
		int tailX = bubble.targetX, tailY = bubble.targetY;

		// A touch away from the tail takes the bubble: it lands under the finger.
		touch(MotionEvent.ACTION_DOWN, 40, 60);
		touch(MotionEvent.ACTION_MOVE, 90, 100);
		touch(MotionEvent.ACTION_UP, 90, 100);
		frame();
		assertEquals(90, bubble.getCenterX(), 2);
		assertEquals(100, bubble.getCenterY(), 2);
		assertEquals(tailX, bubble.targetX, 2);

		// A touch near the tail takes the tail.
		touch(MotionEvent.ACTION_DOWN, tailX + 10, tailY + 10);
		touch(MotionEvent.ACTION_MOVE, tailX + 40, tailY + 30);
		touch(MotionEvent.ACTION_UP, tailX + 40, tailY + 30);
		frame();
		assertEquals(tailX + 40, bubble.targetX, 2);
		assertEquals(tailY + 30, bubble.targetY, 2);
		assertEquals(90, bubble.getCenterX(), 2);
	}
}
