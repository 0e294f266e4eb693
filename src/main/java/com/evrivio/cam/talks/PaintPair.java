/*
 * Holds two paints; setPaints stores the one given as paintStroke in firstPaint and paintFill in
 * secondPaint.
 */
package com.evrivio.cam.talks;

import android.graphics.Paint;

public class PaintPair {

	private Paint firstPaint;
	private Paint secondPaint;
	
	public PaintPair(Paint paintFill, Paint paintStroke) {
		setPaints(paintFill, paintStroke);
	}
	
	public void setPaints(Paint paintFill, Paint paintStroke) {
		firstPaint = paintStroke;
		secondPaint = paintFill;
	}
}
