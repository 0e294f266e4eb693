/*
 * Lays out a text string as a wrapped, centered StaticLayout and draws it on a Canvas inside a
 * bubble outline that points at a target. Setters store a value and then rebuild either the paints
 * (updatePaints) or the layout and bubble box (updateLayout). updateLayout measures with
 * textPaint, so the paints must exist first, as the constructor ensures. Each draw routine builds
 * a Path from the box, the current padding and the target, fills it, strokes it and then draws the
 * text on top. setScale, setType and setTypeface only store their value, so it takes effect after
 * the matching update method runs.
 */
package com.evrivio.cam.talks;

import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Speech bubble around wrapped, centered text. type picks the outline (0 none, 1 ellipse with tip,
 * 2 cloud with a chain of circles, 3 burst) and effect picks mask filters. textX/textY hold the
 * top-left of the text block; left/top/width/height describe the box around it, and
 * getCenterX/getCenterY return that box's middle.
 */
public class TalkBubble{

	private TextPaint textPaint;
	private Paint strokePaint, fillPaint;
	/**
	 * Text block built by createLayout. Every draw routine translates the canvas to its top-left
	 * and draws it.
	 */
	private StaticLayout layout;
	private Typeface typeface;
	
	private float widthRatio = 0.6667f; //Breite des Containers zum Text, sqrt() damit das Verhaeltniss fuer lange Textz stimmt
	private float scale = 1;
	private float basePaddingX = 5, basePaddingY = 5;
	private float singleLinePaddingX = 5, singleLinePaddingY = 20f;
	/**
	 * Set by createLayout: 5/5 for multi-line text, 5/20 for a single line. Draw routines and
	 * clampToRect grow the box by it on the left and top edges, and the text is drawn half of it
	 * up and left of textX/textY.
	 */
	public float currentPaddingX = basePaddingX, currentPaddingY = basePaddingY;
	
	/**
	 * Words of 20 or more characters never widen the wrap width, so StaticLayout breaks them at
	 * the chosen width.
	 */
	private float maxWordLength = 20;

	
	/**
	 * Target point in canvas pixels. setTarget rebuilds the layout after changing it.
	 */
	public int textX = 10, textY = 10, targetX = 100, targetY = 100;//Textposition und Zielpunkt fuer die Blase
	private String text = "test"; // Der auszugebene text

	private int type = 1; // 0 = Kein Hintergrund
						  // 1 = Ellipse
	                      // 2 = Wolke
	                      // 3 = Zacken
	private float textWidth = 0, textHeight = 0;
	/**
	 * Bubble box derived from the text block by updateLayout. It is public but overwritten on
	 * every updateLayout.
	 */
	public float left = 0, top = 0, width = 0, height = 0; 
	private float textSize = 15;
	private float strokeWidth = 1;
	private int fillAlpha = 255;
	private int fillColor = Color.WHITE, strokeColor = Color.BLACK;
	
	private int effect = 1; // 1 = nichts
							// 2 = emboss
							// 3 = blur bubble
							// 4 = speed
	
	public TalkBubble(int type, float scale, float textSize, float strokeWidth, int fillAlpha,  int fillColor, int strokeColor, int effect) {
		super();
		this.type = type;
		this.scale = scale;
		this.textSize = textSize;
		this.strokeWidth = strokeWidth;
		this.fillAlpha = fillAlpha;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.effect = effect;
		// Paints come first because createLayout measures with textPaint, which updatePaints
		// creates.
		updatePaints();
		updateLayout();
    }
	
	
	/**
	 * Chooses a wrap width from the single-line text width and builds the layout. As side effects
	 * it sets textWidth, textHeight and the current padding, which updateLayout reads right after.
	 */
	private StaticLayout createLayout(String text, TextPaint textPaint){
		
        //Breite und Hoehe setzen--------------------------------------------------------------
        int width = Math.round(textPaint.measureText(text));
        float totalLineHeight = measureLineHeight(textPaint);
		// Aims for about sqrt(width / lineHeight) lines. A width of 600 with a line height of 20
		// gives 5.48 lines and a wrap width of 600 / (5.48 * 0.6667) ≈ 164.
		float lineCount = (float) Math.sqrt(width / totalLineHeight);
        int maxWidthToTest = (int) (width / (lineCount * widthRatio));
        
        String[] words = text.split(" ");
        int largestWidth = 0, largestWordLength = 0;
        for(String w : words){
        	int thisWidth = Math.round(textPaint.measureText(w));
        	if(largestWidth < thisWidth){
        		largestWidth = thisWidth;
        		largestWordLength = w.length();
        	}
        }
        
        // Widens the wrap width to the widest measured word so that word stays on one line, unless
        // it has maxWordLength characters or more.
        if(maxWidthToTest < largestWidth && largestWordLength < maxWordLength){
        	maxWidthToTest = largestWidth;
        }
        
        StaticLayout staticLayout = new StaticLayout(
        		text,
        		textPaint,
                maxWidthToTest, //the size
                Alignment.ALIGN_CENTER, // the alignment
                1.0F, //spacing multiplier
                0.0F, //spacing addition
                false); //include padding

        // Stores the wrap width, not the widest drawn line, so the box width follows
        // maxWidthToTest.
        this.textWidth = maxWidthToTest;
        this.textHeight = staticLayout.getHeight();
        
        
        if(staticLayout.getLineCount() == 1){//Wenn ein text nur eine Zeile einnimmt besseres padding
        	currentPaddingX = singleLinePaddingX;
        	currentPaddingY = singleLinePaddingY;
        }else{
        	currentPaddingX = basePaddingX;
        	currentPaddingY = basePaddingY;        	
        }
        
        
        return staticLayout;
    }

	
	private void drawLayout(int left, int top, StaticLayout layout, Canvas canvas){
        // save/restore keeps the translation from affecting later drawing on the same canvas.
        canvas.save();
        canvas.translate(left, top);
        layout.draw(canvas);
        canvas.restore();
		
	}
	
	
    /**
     * Returns the direction from p1 to p2 in degrees within [0, 360), measured from +x toward +y.
     * Because canvas y grows downward, this matches the clockwise angles Path.addArc takes. For dx
     * = -10, dy = 10, atan gives 45 and then 180 - 45 = 135. dx = 0 starts at 90, so dy < 0 yields
     * 270.
     */
    private float angleBetween( float p1x, float p1y, float p2x, float p2y ){
        float x = p2x - p1x;
        float y = p2y - p1y;
        float angle = 0;
        if ( x != 0 ){
            angle = (float)Math.toDegrees(Math.atan( Math.abs(y) / Math.abs( x ) ) );
        } else {
        	angle = 90;
        }            
        
        if ( x == Math.abs( x ) && y == Math.abs( y ) ){
            //p2 is to the up right of p1
        }else if ( x != Math.abs( x ) && y == Math.abs( y ) ){
            //p2 is to the up left of p1
            angle =  180 - angle;
        }else if ( x != Math.abs( x ) && y != Math.abs( y ) ){
            //p2 is to the bottom left of p1
        	angle =  180 + angle;                               
        }else if ( x == Math.abs( x ) && y != Math.abs( y ) ){
            //p2 is to the bottom right of p1  
        	angle =  360 - angle;  
        }
  
        return angle;
    }
    
    /**
     * Draws an oval whose arc leaves a gap of bdist degrees centered on the direction to the
     * target. The path then runs from the arc's end to the target and closes back to the arc's
     * start, forming the tip.
     */
    private void drawRounded(Canvas canvas){
    	Path path = new Path();
        RectF rect = new RectF();
        
    	//text origin: 
        int layoutLeft = textX - (Math.round(currentPaddingX/2f));
        int layoutTop = textY - (Math.round(currentPaddingY/2f));
        
    	// The text block plus half the padding. Its centre is where the tip direction is measured
    	// from.
    	float rwidth = textWidth + (currentPaddingX/2f), rheight = textHeight + (currentPaddingY/2f);
		float rleft = left-currentPaddingX, rtop = top-currentPaddingY, 
				rwidth2 = width+currentPaddingX, rheight2 = height+currentPaddingY;
		// The oval spans the bubble box moved out by the full padding on its left and top edges.
		rect.set(rleft, rtop, rleft+rwidth2, rtop+rheight2);
		
        float angle = angleBetween(layoutLeft + rwidth/2, layoutTop + rheight/2, targetX, targetY);
		// ring is the tip's base width in pixels and grows with block size: rwidth + rheight = 280
		// gives (12 + 10) * scale. boundaryDistance turns it into degrees of arc.
		float bdist = boundaryDistance(rwidth/2, rheight/2, angle, (12f+10*(rwidth+rheight)/280f)*scale);
		
		// Ellipse mit Luecke in Richtung des Ziels, dann Spitze zum Ziel
		path.addArc(rect, (bdist/2.0f)+angle, 360-bdist);
		path.lineTo(targetX, targetY);
		path.close();
    	
    	canvas.drawPath(path, fillPaint);
    	canvas.drawPath(path, strokePaint);
    	
    	drawLayout(layoutLeft, layoutTop, layout, canvas);
    	
    	
    }
    
    /**
     * Draws a cloud outline from eight elliptical arcs laid over the padded box, plus a chain of
     * shrinking circles running from just outside the cloud toward the target, then the text.
     */
    private void drawCloud(Canvas canvas){
    	float maxWidth = 100;

    	int layoutLeft = textX - (Math.round(currentPaddingX/2f));
        int layoutTop = textY - (Math.round(currentPaddingY/2f));
        float rwidth = textWidth + (currentPaddingX/2f), rheight = textHeight + (currentPaddingY/2f);
        float w = width+currentPaddingX;
        float h = height+currentPaddingY;
        float l = left-currentPaddingX;
        float t = top-currentPaddingY;
        
        float bleft = layoutLeft + rwidth/2;
        float btop = layoutTop + rheight/2;
        
        float angle = angleBetween(bleft, btop, targetX, targetY);
        // Folds the angle into 0..90 so only its distance from the x axis matters; 135 becomes 45.
        if(angle >= 0 && angle <= 90){//x+ y+
        	
        }else if(angle > 90 && angle <= 180){//x- y+
        	angle = 180f-angle;
        }else if(angle > 180 && angle <= 270){//x- y- 
        	angle = angle - 180f;
        }else if(angle > 270 && angle <= 360){//x+ y-
        	angle = 360f-angle;
        }
                
        // Estimated distance from the centre to the cloud edge toward the target: half the width
        // at 0 degrees, half the height at 90, linear in between. With w = 200, h = 100 and angle
        // 45 this gives 75.
        float angleToDist = (90f-angle)/90f*(w/2f)+angle/90f*(h/2f);

        float disttoTarget = (float) Math.sqrt( Math.pow(targetX-bleft , 2) + Math.pow(targetY-btop, 2) );
        
        float sizeOneBubble = 28f*scale;
        
        float maxRadius = 13f*scale;
        float minRadius = 5f*scale;
        
        // Uses smaller bubbles for narrow text, or when less than 100 pixels lie between the
        // estimated edge and the target.
        if(rwidth < maxWidth || disttoTarget-angleToDist < maxWidth){
        	sizeOneBubble = 22f*scale;
        	maxRadius = 10f*scale;
        }
        
        // Startpunkt der Blasenkette auf dem Rand der Wolke
        float factor = ((angleToDist+maxRadius)/disttoTarget);
        
        float originX = bleft;
        float originY = btop;
        // Moves the chain start along the centre-to-target line to one maxRadius beyond the
        // estimated edge. With edge 75, maxRadius 10 and distance 170, factor is 0.5 and the start
        // is the midpoint.
        bleft = bleft + factor*(targetX-bleft);
        btop = btop + factor*(targetY-btop);
        
        
        float realRadius = (float) Math.sqrt( Math.pow(bleft - targetX , 2) + Math.pow(btop - targetY, 2) );
               
        float totalMaxRadius = (float) Math.sqrt( Math.pow(bleft - originX , 2) + Math.pow(btop - originY, 2) );
        // One bubble per sizeOneBubble pixels of remaining distance, rounded: 85 px with 22 px
        // bubbles gives 4.
        float bubbleCount = Math.round(realRadius/sizeOneBubble);
       
        // Ziel liegt innerhalb der Wolke: keine Blasen
        if(disttoTarget < totalMaxRadius){
        	bubbleCount = 0;
        }
       
        float xs = (targetX-bleft)/bubbleCount;
        float ys = (targetY-btop)/bubbleCount;
        float step = (maxRadius-minRadius)/bubbleCount;
        
	
        float vdiff = (minRadius + maxRadius)/2f;
        float diffi = 0;
        
        Path path = new Path();
        RectF rect = new RectF();
        
        // Runs bubbleCount + 1 times, with radii falling linearly to exactly minRadius at the last
        // circle. Each centre advances by the next radius over the mean radius, so bigger bubbles
        // sit further apart. With maxRadius 10, minRadius 5 and count 5, the advances are 9, 8, 7,
        // 6 and 5 over 7.5. The last centre therefore lies 4.67 of the 5 xs steps from the start,
        // short of the target.
        for(int i = 0; i <= bubbleCount; i++){
        	path.addCircle(bleft+((xs)*diffi), btop+((ys)*diffi), maxRadius - (step*i), Direction.CW);
        	diffi = diffi + ((maxRadius - (step*(i+1)))/vdiff);
        }
        
        	// Each rect is a fraction of the padded box, so the cloud scales with it. addArc opens
        	// the outline as a contour separate from the circles.
        	rect.set(l+w*0f, t+h*0.30034056f, l+ w*0.32428932f, t+h*0.68053180f);
            path.addArc(rect, 108.2f, 134f);
            
            ///
            rect.set(l+w*0.081499234f, t+h*0.14739686f, l+w*0.33773650f, t+h*0.61178670f);
            // arcTo without forceMoveTo joins each arc to the previous end with a straight line,
            // keeping the arcs in one contour.
            path.arcTo(rect, 191.4f, 103.2f);            
            ///
            rect.set(l+w*0.25558746f, t+h*0f, l+w*0.59585965f, t+h*0.43759805f);            
            path.arcTo(rect, 193.9f, 135.6f);
            ///         
            rect.set(l+w*0.51150775f, t+h*0.06733149f, l+w*0.84445410f, t+h*0.53323036f);
            path.arcTo(rect, 239.2f, 123.8f);
            ///
            rect.set(l+w*0.73796630f, t+h*0.30323327f, l+w*1, t+h*0.69719020f);
            path.arcTo(rect, 262.6f, 187.1f);
            ///
            rect.set(l+w*0.54184115f, t+h*0.53241920f, l+w*0.86893960f, t+h*0.94608230f);
            path.arcTo(rect, 352.4f, 138.9f);
            ///
            rect.set(l+w*0.36343035f, t+h*0.68983614f, l+w*0.60384315f, t+h*1f);
            path.arcTo(rect, 13.4f, 143.6f);
            ///
            rect.set(l+w*0.119475424f, t+h*0.51169910f, l+w*0.44133600f, t+h*0.94555750f);
            path.arcTo(rect, 56, 136.4f);
        
    	// Closes the outline from the last arc back to the first arc's start.
    	path.close();
        
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
        
    	drawLayout(layoutLeft, layoutTop, layout, canvas);

    }
    
    public float getScale() {
		return scale;
	}


	/**
	 * Reduces algebraically to a * sqrt(2): the width of the ellipse with the rectangle's aspect
	 * ratio that passes through the corners of an a-by-b rectangle. For a = 160 it returns 226.3.
	 * Non-positive or NaN input returns -1.
	 */
	public float ellipseWidth(float a, float b){
    	if(!(a > 0 && b > 0)){
    		return -1f;
    	}
    	
    	float ang = (float) Math.atan(b/a);
        float mainR = (a/b)*(float)Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
        float adjus = (float) Math.sqrt(Math.pow((b/a)*Math.cos(ang), 2)+Math.pow(Math.sin(ang), 2));
        return mainR*adjus;
	}

	
	/**
	 * Folds the angle into one quadrant, then converts the arc length ring into degrees on a
	 * circle whose radius blends from b at 0 degrees to a at 90: degrees = 180 * ring / (pi * r).
	 * With a = 100, b = 50, angle 0 and ring 22 this gives about 25.2. Non-positive half-axes or
	 * an angle outside 0..360 return -1.
	 */
	public float boundaryDistance( float a, float b, float angle, float ring){
		if(!(a > 0 && b > 0) || !(angle >= 0 && angle <= 360)){
    		return -1f;
    	}
		if(angle >= 0 && angle <= 90){//x+ y+
        	
        }else if(angle > 90 && angle <= 180){//x- y+
        	angle = 180f-angle;
        }else if(angle > 180 && angle <= 270){//x- y- 
        	angle = angle - 180f;
        }else if(angle > 270 && angle <= 360){//x+ y-
        	angle = 360f-angle;
        }
		
		double sizeEllipse = a*Math.PI*angle/90d+b*Math.PI*(90f-angle)/90d;
		
		return (float)(180f*ring/sizeEllipse);
	}
	
	/**
	 * Returns b*sqrt(2), the full height matching ellipseWidth.
	 */
	public float ellipseHeight(float a, float b){
    	if(!(a > 0 && b > 0)){
    		return -1f;
    	}
    	float ang = (float) Math.atan(b/a);
        float mainR = (b/a)*(float)Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
        float adjus = (float) Math.sqrt(Math.pow(Math.cos(ang), 2)+Math.pow((a/b)*Math.sin(ang), 2));
        return mainR*adjus;
	}

	/**
	 * FontMetrics ascent is negative, so |ascent| + descent is one line's height without leading.
	 */
	public float measureLineHeight(Paint paint){
		Paint.FontMetrics fm = new Paint.FontMetrics();
		paint.getFontMetrics(fm);
		return Math.abs(fm.ascent) + fm.descent;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public void setTextPosition(int x, int y) {
		this.textX = x;
		this.textY = y;
		
		updateLayout();
	}
	
	/**
	 * Types outside 0..3 draw nothing.
	 */
	public void draw(Canvas canvas){
		
		if(type == 1){
			drawRounded(canvas);
		}else if(type == 2){
			drawCloud(canvas);
		}else if(type == 3){
			drawBurst(canvas);
		}else if(type == 0){
			drawLayout(textX, textY, layout, canvas);
		}
		
	}


	/**
	 * Shifts the padded box into coords widened by a tenth of the bubble's width and height on
	 * each side, and clamps the target into the same bounds; the text keeps its offset from the
	 * box. When the box is wider than the bounds, the left edge wins. With coords 0..500 and width
	 * 200 the bounds are -20..520, so a box at x 400 with w 205 moves to x 315.
	 */
	public void clampToRect(Rect coords) {
		float left = coords.left-(this.width)/10;
		float right = coords.right+(this.width)/10;
		float top = coords.top-(this.height)/10;
		float bottom = coords.bottom+(this.height)/10;
		
		float x = this.left-this.currentPaddingX;
		float y = this.top-this.currentPaddingY;
		float w = this.width+this.currentPaddingX;
		float h = this.height+this.currentPaddingY;
		
		float nTargetX = this.targetX;
		float nTargetY = this.targetY;
		
		float offsetX = this.textX-x;
		float offsetY = this.textY-y;

		if(x < left){
			x = left;
		}else if(x + w > right){
			x = right-w;
		}
		if(y < top){
			y = top;
		}else if(y + h > bottom){
			y = bottom-h;
		}

		if(nTargetX < left){
			nTargetX = left;
		}else if(nTargetX > right){
			nTargetX = right;
		}

		if(nTargetY < top){
			nTargetY = top;
		}else if(nTargetY > bottom){
			nTargetY = bottom;
		}
		// Both setters call updateLayout, so the layout is rebuilt twice here.
		setTextPosition((int)(x+offsetX), (int)(y+offsetY));
		this.setTarget((int)nTargetX, (int)nTargetY);
	}


	
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}


	
	public void setText(String text) {
		this.text = text;
		updateLayout();
	}
	



	
	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		// Only the paints are rebuilt. The layout and box are not recomputed until updateLayout
		// runs.
		updatePaints();
	}
	
	/**
	 * Draws a spiky outline through fixed points given as fractions of the padded box. The point
	 * nearest the target is replaced by the target, which forms the tip.
	 */
	public void drawBurst(Canvas canvas){
        int layoutLeft = textX - ( Math.round(currentPaddingX/2f));
        int layoutTop = textY - ( Math.round(currentPaddingY/2f));
		float left = this.left-currentPaddingX;
		float top = this.top-currentPaddingY;
		
		float width = this.width+currentPaddingX;
		float height = this.height+currentPaddingY;
		
    	
		int pointIndex = 0;
		int nearestIndex = 0;

		Path path = new Path();
        
        float sizeX = 0.05f;
		float sizeY = 0.273f;
		
		// Eckpunkte relativ zu Breite und Hoehe
		PointF[]  points = {
				new PointF(sizeX, sizeY),
				new PointF(0.11564251f, 0.23099783f),
				new PointF(0.09986423f, 0.09532272f),
				new PointF(0.22147873f, 0.12477466f),
				new PointF(0.25838807f, 0.033585384f),
				new PointF(0.386127f, 0.09990633f),
				new PointF(0.46500105f, 0f),
				new PointF(0.5760413f, 0.092055835f),
				new PointF(0.66900915f, 0.02333488f),
				new PointF(0.7371642f, 0.106998526f),
				new PointF(0.84208196f, 0.055186935f),
				new PointF(0.845756f, 0.1980625f),
				new PointF(0.9457784f, 0.17658615f),
				new PointF(0.9221099f, 0.3241657f),
				new PointF(1f, 0.3932406f),
				new PointF(0.9177452f, 0.49578062f),
				new PointF(0.9975455f, 0.61073756f),
				new PointF(0.9122343f, 0.6912424f),
				new PointF(0.9598663f, 0.839911f),
				new PointF(0.85663116f, 0.85288686f),
				new PointF(0.8374896f, 0.9707871f),
				new PointF(0.7370157f, 0.9381758f),
				new PointF(0.6340913f, 1.0385158f),
				new PointF(0.54188764f, 0.951477f),
				new PointF(0.45029762f, 1.0385158f),
				new PointF(0.3576347f, 0.9521265f),
				new PointF(0.26160264f, 1.0084137f),
				new PointF(0.18808518f, 0.8679379f),
				new PointF(0.09098427f, 0.8971729f),
				new PointF(0.09910016f, 0.75929844f),
				new PointF(0.021750387f, 0.70203644f),
				new PointF(0.109682165f, 0.58458596f),
				new PointF(0f, 0.50230205f),
				new PointF(0.0814868f, 0.3781491f)
		};


        // -1 means no distance yet, so the first point is always taken. The strict < keeps the
        // earlier index on ties.
        double lowestValue = -1;
        
        // Punkt mit dem kleinsten Abstand zum Ziel wird durch das Ziel ersetzt
        for(PointF point : points){
        	double thisValue = Math.sqrt(Math.pow(targetX-(left+point.x*width), 2)+Math.pow(targetY-(top+point.y*height), 2));
        	if(thisValue < lowestValue || lowestValue == -1){
        		lowestValue = thisValue;
        		nearestIndex = pointIndex;
        	}
        	pointIndex = pointIndex+1;
        }
        pointIndex = 0;
        
        // The path starts at point 0, or at the target when point 0 is the nearest.
        if(nearestIndex != 0){
        	path.moveTo(left+points[0].x*width, top+points[0].y*height);
        }else{
        	path.moveTo(targetX, targetY);
        }
        
        for(PointF point : points){
        	//Bei 0 nicht ausfuehren
        	if(pointIndex != 0){
        		if(pointIndex != nearestIndex){
        			path.lineTo(left+point.x*width, top+point.y*height);
        		}else{
        			path.lineTo(targetX, targetY);
        		}
        	}
        	pointIndex = pointIndex+1;
        }

        // Draws the last edge back to the starting point.
        path.close();
       
    	canvas.drawPath(path, fillPaint);
    	canvas.drawPath(path, strokePaint);
    	
    	drawLayout(layoutLeft, layoutTop, layout, canvas);
		
	}
	
	
	
	public int getCenterX() {
		// Middle of the bubble box.
		return (int) (left + width/2);
	}


	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		updatePaints();
	}


	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		updatePaints();
	}

	
	public void setTarget(int x, int y) {		
		this.targetX = x;
		this.targetY = y;
		updateLayout();
	}

	public int getCenterY() {
		return (int) (top + height/2);
	}


	public void setFillAlpha(int fillAlpha) {
		this.fillAlpha = fillAlpha;
		updatePaints();
	}
	
	public String getText() {
		return text;
	}

	public void setEffect(int effect) {
		this.effect = effect;
		updatePaints();
	}

	public int getType() {
		return type;
	}


	/**
	 * Builds all three paints anew on each call, so a mask filter from an earlier effect never
	 * carries over. The text is drawn in strokeColor.
	 */
	public void updatePaints(){
		
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setStrokeWidth(1);
		fillPaint.setAlpha(fillAlpha);
		
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setDither(true);

		// Android draws a zero stroke width as a one-pixel hairline, so the alpha of 0 is what
		// hides the outline.
		if(strokeWidth != 0){
			strokePaint.setStrokeWidth(strokeWidth*scale);
			strokePaint.setAlpha(255);
		}else{
			strokePaint.setStrokeWidth(strokeWidth*scale);
			strokePaint.setAlpha(0);
		}
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize*scale);
		textPaint.setColor(strokeColor);
		
		strokePaint.setStyle(Style.STROKE);
		switch(effect){
			case 1:
				break;
			case 2:
				// Emboss with light from (1, 1, 1), ambient 0.4, specular 10 and a blur radius
				// tied to the stroke width. The outline is hidden.
				fillPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 10, strokeWidth*scale));
				strokePaint.setAlpha(0);
				break;
			case 3:
				fillPaint.setMaskFilter(new BlurMaskFilter(20*scale, Blur.NORMAL));
				// Strokes of 1.5 or less keep sharp edges.
				if(strokeWidth > 1.5f){
					strokePaint.setMaskFilter(new BlurMaskFilter(1.2f*strokeWidth*scale, Blur.NORMAL));
				}
				break;
			case 4:
				// A fixed 8 px fill blur, not multiplied by scale. The text blur also uses the
				// unscaled size, so 15 / 9 ≈ 1.67.
				fillPaint.setMaskFilter(new BlurMaskFilter(8f, Blur.NORMAL));
				if(strokeWidth > 1.5f){
					strokePaint.setMaskFilter(new BlurMaskFilter(strokeWidth*scale, Blur.NORMAL));
				}
				
				textPaint.setMaskFilter(new BlurMaskFilter(textSize/9f, Blur.NORMAL));
				break;
		
		}
		
		// A null typeface leaves the paint's default.
		if(typeface != null){
			textPaint.setTypeface(typeface);
			
		}
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillAlpha() {
		return fillAlpha;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getEffect() {
		return effect;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		updatePaints();
	}

	public void setBoxCenter(int x, int y) {
		float offsetX = this.textX-this.left;
		float offsetY = this.textY-this.top;
		
		// Puts the middle of the bubble box at (x, y); the text keeps its offset from the box's
		// left and top.
		this.setTextPosition((int)(offsetX+(x-this.width/2)), (int)(offsetY+(y-this.height/2)));
	}


	/**
	 * Rebuilds the layout for types 0..3 and derives left, top, width and height from textX/textY.
	 * Other types leave the previous layout and box in place.
	 */
	public void updateLayout() {
		

		if(type == 1 || type == 2 || type == 3){
			layout = createLayout(text, textPaint);
			
			float rwidth = ellipseWidth(textWidth, textHeight);
			float rheight = ellipseHeight(textWidth, textHeight);
	
			
			// Grows the text block to the ellipse through its corners, centred on the block.
			// textWidth 160 gives width 226.3, so left sits 33.1 to the left of textX.
			float rxpad = ((rwidth-textWidth)/2);
			float rypad = ((rheight-textHeight)/2);
		
			this.left = textX-rxpad;
			this.top = textY-rypad;
			this.width = textWidth + rxpad*2;
			this.height = textHeight + rypad*2;
		}
		

		// Clouds get 20 * scale more in each direction, split evenly before and after. With scale
		// 1.5 that is 30, so left moves back 15.
		if(type == 2){
			int cloudPaddingX = (int) (20*scale);
			int cloudPaddingY = (int) (20*scale);
			this.left = left-cloudPaddingX/2;
			this.top = top-cloudPaddingY/2;
			this.width = cloudPaddingX+width;
			this.height = cloudPaddingY+height;
		}
		
		// Without a bubble, the box is exactly the text block.
		if(type == 0){
			layout = createLayout(text, textPaint);
			//Position=dimensions
			this.left = textX;
			this.top = textY;
			this.width = textWidth;
			this.height = textHeight;
		}
		
	}



	

}
