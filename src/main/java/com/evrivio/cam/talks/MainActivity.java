/*
 * Runs a full-screen camera that tracks one face in the live preview and draws a talk, think or
 * scream bubble beside it, then bakes that bubble into the captured photo.
 * CameraPreview.onPreviewFrame shrinks each frame for FaceDetector and stores faceCount and faces.
 * OverlayView.onDraw turns them into screen coordinates and calls drawBubble. The shutter clears
 * the click listeners and calls takePicture; pictureCallback decodes the JPEG, redraws the bubble
 * at photo scale and shows the share bar. The share-bar buttons save, share, print, return or
 * discard the image and restart the preview. Settings live in static fields that are persisted
 * through SharedPreferences.
 */
package com.evrivio.cam.talks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.print.PrintHelper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivio.cookie.EuCookieMessage;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * User settings are static, so they outlive one instance of the activity within the process,
 * including the finish-and-restart done by the camera switch button.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity
{
	private SurfaceHolder surfaceHolder;
	private CameraPreview cameraPreview;
	private OverlayView overlayView;
	/**
	 * Opened in onResume. releaseCamera, called from onPause, releases it and sets it to null; the
	 * preview callback and click handlers use it while it is open.
	 */
	private Camera camera;
	/**
	 * Parameters read from the open camera and edited in onResume. surfaceCreated applies them
	 * again, so settings made before the surface existed still reach the camera.
	 */
	private Parameters cameraParams;
	/**
	 * Wraps cameraParams. The flash and resolution handlers edit it and then push getParameters()
	 * back to the camera.
	 */
	private CameraConfigurator cameraSettings;

	/**
	 * Heap class in MB, taken from ActivityManager in onCreate. It picks photoWidth and is passed
	 * to every decodeScaledBitmap call.
	 */
	private static int memoryClass = 16;
	private int displayRotation;
	/**
	 * Height in pixels of the small frame given to FaceDetector. The width is derived from the
	 * preview aspect ratio in onPreviewFrame.
	 */
	private static int faceDetectSize = 130;
	/**
	 * Candidate picture widths. Heights are always requested as 0.75 of the width, so 1024 asks
	 * for 768 and 640 asks for 480.
	 */
	private static int largeWidth = 1024;
	private static int mediumWidth = 800;
	private static int smallWidth = 640;
	private static int tinyWidth = 320;
	private static int highMemoryWidth = 800;
	/**
	 * Requested preview width. onCreate sets it to highMemoryWidth when memoryClass is 24 or more,
	 * otherwise to tinyWidth.
	 */
	private static int photoWidth = tinyWidth;
	
	/**
	 * SharedPreferences file. loadPreferences and savePreferences map each PREF_KEY below to
	 * exactly one static settings field.
	 */
	private static final String PREFS_NAME = "CamTalksPrefs";
	private static final String PREF_KEY_CAMERA = "set_camera_front_back";
	private static final String PREF_KEY_FLASH = "set_camera_flash";
	private static final String PREF_KEY_RESOLUTION = "set_camera_resolution";
	private static final String PREF_KEY_TALK = "set_talk_mode";
	private static final String PREF_KEY_BUBBLESTYLE = "set_bbl_mode";
	private static final String PREF_KEY_BUBBLECOLORBACK = "set_bbl_color_back";
	private static final String PREF_KEY_BUBBLECOLORFORE = "set_bbl_color_fore";
	private static final String PREF_KEY_BUBBLETYPE = "set_bbl_type";
	private static final String PREF_KEY_BUBBLETYPEFACE = "set_bbl_typeface";
	private static final String PREF_KEY_BUBBLEFONTSIZE = "set_bbl_fontsize";
	private static final String PREF_KEY_QUICKHELP = "set_qhelp_show";
	private static final String PREF_KEY_STARTEDNUM = "set_app_startednum";
	private static final String PREF_KEY_SHOWEVALUATION = "set_app_showeval";
	private static final String PREF_KEY_ANDORIGINAL = "set_talk_and_original";

	/**
	 * Photos are written to this folder under external storage. The untouched capture is named
	 * originalFilePrefix plus timestamp, and the composed photo is named filePrefix plus the same
	 * timestamp.
	 */
	private static String folderName = "CamTalks";
	private static String filePrefix = "CamTalks_";
	private static String originalFilePrefix = "CamTalksOriginal_";
	/**
	 * Index of the camera that was actually opened. openFrontCamera and openBackCamera set it, and
	 * onResume uses it for the rotation and shutter-sound lookups.
	 */
	private static int cameraId = 0;
	private static int cameraFacing = 1; // 1 = front, 2 = back
	/**
	 * Requested flash mode. The mode really applied can differ when the camera lacks it; see
	 * setFirstSupportedFlashMode in onResume and in the flash handlers.
	 */
	private static String flashMode =  Parameters.FLASH_MODE_OFF;
	/**
	 * Minimum picture width asked from the camera. loadBitmap also uses it as the decode width.
	 */
	private static int resolutionWidth = mediumWidth;
	/**
	 * The drawable id doubles as the talk mode selector: the btl1_talk handler switches on it, and
	 * onDraw checks it for custom mode.
	 */
	private static int talkIcon = R.drawable.ic_talk_smile;
	/**
	 * 1 is talk, 2 is think, 3 is scream. The radio buttons and the S, T and C codes in the text
	 * tables both map onto these values.
	 */
	private static int bubbleStyle = 1;
	private static int bubbleBackColor = Color.WHITE;
	private static int bubbleForeColor = Color.BLACK;
	/**
	 * Values 1 to 5, turned into an effect, stroke width and fill alpha in drawBubble.
	 */
	private static int bubbleType = 4;
	/**
	 * Index 0 to 13 into the font switch in drawBubble. sendToPhotoTalks also shifts it for older
	 * receivers.
	 */
	private static int bubbleTypeface = 10;
	private static int bubbleFontSize = 24;
	/**
	 * 1 shows the quick help dialog on create; "no show again" sets it to 0, and onStop persists
	 * that.
	 */
	private static int showQuickHelp = 1;
	/**
	 * Counts exits through the back button. Starting at 1, the fourth exit shows the rate dialog
	 * instead of leaving; the count then restarts at 1.
	 */
	private static int startCount = 1;
	private static boolean showEvaluation = true;
	private static boolean talkAndOriginal = false;
	/**
	 * Shared between createMediaFile(0) and createMediaFile(1), so the composed photo carries the
	 * same timestamp as the original it was made from.
	 */
	private static String timestamp = "0";

	private LinearLayout mainLayout;
	private LinearLayout sideLayout;
	private LinearLayout secondaryFirstLayout;
	private LinearLayout secondarySecondLayout;
	private ImageButton cameraButton;
	private ImageButton talkButton;
	private ImageButton helpButton;
	private ImageButton lockButton;
	private ImageButton talkOriginalButton;
	private ImageButton cameraSwitchButton;
	private ImageButton resolutionButton;
	private ImageButton flashButton;
	
	private LinearLayout shareLayout;
	private ImageButton shareCancelButton;
	private ImageButton shareAcceptButton;
	private ImageButton shareButton;
	private ImageButton shareEditButton;
	private ImageButton sharePrintButton;

	
	private LinearLayout talkSetupLayout;
	private ImageButton normalTalkButton;
	private ImageButton loveTalkButton;
	private ImageButton birthdayTalkButton;
	private ImageButton clockTalkButton;
	private ImageButton calendarTalkButton;
	private ImageButton customTalkButton;
	private ImageButton talkSetupButton;
	
	private LinearLayout editTalkLayout;
	private EditText talkEditText;
	private ImageButton editAcceptButton;
	private ImageButton editCancelButton;
	
	private RadioButton talkRadio;
	private RadioButton thinkRadio;
	private RadioButton screamRadio;

	private LinearLayout bubbleFormatLayout;
	private ImageButton bubbleFormatButton;
	private ImageButton futuraFontButton;
	private ImageButton smallSizeButton;
	private ImageButton normalSizeButton;
	private ImageButton largeSizeButton;
	
	private LinearLayout flashLayout;
	private ImageButton flashOffButton;
	private ImageButton flashAutoButton;
	private ImageButton flashOnButton;

	private LinearLayout resolutionLayout;
	private ImageButton resolution1024Button;
	private ImageButton resolution800Button;
	private ImageButton resolution640Button;
	
	private RelativeLayout facePointLayout;
	
	private Button addCloudButton;
	
	private Intent launchIntent;
	
	private File photoFile;
	private Bitmap photoBitmap;
	private Bitmap rawBitmap;
	private Bitmap detectBitmap;
	/**
	 * Current bubble text. An empty string means no bubble is drawn, because onDraw and
	 * pictureCallback both require a length of at least 1.
	 */
	private String talkText = "";
	/**
	 * Text restored by the edit cancel button, or by the accept button when the edit field is
	 * empty. The talk button also saves talkText here before picking a new line.
	 */
	private String previousTalkText;
	/**
	 * Bubble drawn into the captured photo. sendToPhotoTalks reads its properties from it; it is
	 * null when no bubble was drawn.
	 */
	private TalkBubble cloudBubble;
	
	/**
	 * Composed photo written by the share, print or accept buttons. Every click clears it first.
	 */
	private File exportFile;
	
	private Dialog helpDialog;
	private Dialog rateDialog;
	private Dialog installDialog;

	/**
	 * 1 puts the bubble left of the mouth and 2 puts it right. It keeps its value between frames,
	 * so the side flips only when the mouth leaves a dead zone around the centre.
	 */
	private int cloudSide = 1;
	/**
	 * Cache key for currentTypeface, so a font is loaded from assets only when bubbleTypeface
	 * changes. The value -1 forces the first load.
	 */
	private int lastTypeface = -1;
	
	private AdView adView;
	
	private View controlPanelView;
	
	private ImageButton whiteColorButton;
	private ImageButton yellowColorButton;
	private ImageButton orangeColorButton;
	private ImageButton redColorButton;
	private ImageButton pinkColorButton;
	private ImageButton blueColorButton;
	private ImageButton greenColorButton;
	private ImageButton blackColorButton;
	private ImageButton normalTypeButton;
	private ImageButton fatTypeButton;
	private ImageButton magicTypeButton;
	private ImageButton threeDTypeButton;
	private ImageButton transparentTypeButton;
	private ImageButton normalFontButton;
	private ImageButton audiowideFontButton;
	private ImageButton devonshireFontButton;
	private ImageButton dynalightFontButton;
	private ImageButton jimNightFontButton;
	private ImageButton justMeFontButton;
	private ImageButton kaushanFontButton;
	private ImageButton sonsieFontButton;
	private ImageButton yikesFontButton;
	private ImageButton hateComicSansFontButton;
	private ImageButton mizikeFontButton;
	private ImageButton comicBookFontButton;
	private ImageButton fooFontButton;

    private Typeface currentTypeface;
    
    /**
     * Output array for FaceDetector. It has one slot, so at most one face is tracked.
     */
    FaceDetector.Face[] faces = new FaceDetector.Face[1];
    
    /**
     * Written by onPreviewFrame and read by OverlayView.onDraw.
     */
    private int faceCount = 0;
	/**
	 * Preview size the camera actually chose, read back in onResume. It sets the detection aspect
	 * ratio and the on-screen layout.
	 */
	private int previewWidth = 0;
	private int previewHeight = 0;
    
    /**
     * Tracking confidence from 0 to 100. It rises by 30 for each frame with a face and falls by 20
     * for each frame without one, and the bubble is drawn while it is above 0. From 100 it takes
     * five faceless frames (80, 60, 40, 20, 0) to hide the bubble, so short misses do not make it
     * flicker.
     */
    private int faceStability = 0;

    /**
     * Result of ImageUtils.matchOrientation. loadBitmap passes element 0 as the rotation and turns
     * on the flip argument when element 1 equals 0.
     */
    private int[] cropOffsets = { 0, -1 };
    
    /**
     * Last detected mouth point in overlay coordinates. drawBubble restarts every placement from
     * here.
     */
    float faceX;
    float faceY;
    float mouthX;
    float mouthY;
    /**
     * Previous smoothed mouth position, carried between frames for the 1:2 new-to-old average in
     * drawBubble. onResume seeds it just below the screen centre.
     */
    float mouthStartX = 0;
    float mouthStartY = 0;
    float eyesDistance;
    /**
     * Previous eye distance, carried between frames for the 1:2 smoothing in drawBubble.
     */
    float eyesDistanceSmooth = 0;
    float cloudX;
    float cloudY;
    /**
     * Previous smoothed bubble centre, used for the 1:5 smoothing in drawBubble. onResume seeds it
     * just above the screen centre.
     */
    float cloudSmoothX = 0;
    float cloudSmoothY = 0;
    
    /**
     * While locked, onDraw stops updating the face position from detection, and drawBubble uses
     * lockedStyle instead of bubbleStyle.
     */
    boolean locked = false;
    int lockedStyle;
    
    private Rect bubbleRect = new Rect(); // Area around the mouth used to pick the cloud's tail point.
    
    /**
     * cloudTouch is the finger position during a bubble drag, and cloudStart is the computed
     * bubble centre at that moment. drawBubble adds their difference. A value of -1 means no
     * manual offset.
     */
    private int cloudTouchX = -1;
    private int cloudTouchY = -1;
    private int cloudStartX = -1;
    private int cloudStartY = -1;
    /**
     * Same scheme as cloudTouch, applied to the tail end: the difference is added to the mouth
     * point.
     */
    private int mouthTouchX = -1;
    private int mouthTouchY = -1;
    private int mouthStartTouchX = -1;
    private int mouthStartTouchY = -1;
    
    /**
     * Drag mode chosen on ACTION_DOWN and cleared on ACTION_UP.
     */
    private boolean movingCloud = false;
    private boolean movingMouth = false;
    
    /**
     * Stays false while a frame is being decoded and searched, so onPreviewFrame will not start a
     * second detection. onPause sets it back to true.
     */
    private boolean talkTextReady = true;

	/**
	 * Drawn above the camera preview. It shows the composed photo once photoBitmap is set, and
	 * otherwise draws the live bubble; its touch handler drags either the bubble or its tail.
	 */
	protected class OverlayView extends View implements View.OnTouchListener
	{
		Paint bitmapPaint = new Paint();
		Paint strokePaint = new Paint();
		Paint fillPaint = new Paint();
		Paint shadowPaint = new Paint();
		RectF faceRectF = new RectF();
		PointF midPoint = new PointF();
		Rect viewRect = new Rect();
		Rect cloudRect = new Rect();
		Rect mouthRect = new Rect();
		
		PaintPair cloudStyle;
		TalkBubble cloudBubbleView;

		public OverlayView(Context context) throws IOException
		{
			super(context);
			
			setOnTouchListener(this);
			
			bitmapPaint.setAntiAlias(true);
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setDither(true);

			strokePaint.setColor(Color.BLACK);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(0.0f);
			strokePaint.setAntiAlias(true);

			fillPaint.setColor(Color.YELLOW);
			fillPaint.setStyle(Paint.Style.FILL);

			shadowPaint.setColor(0x99222222);
			shadowPaint.setAlpha(120);
			shadowPaint.setStyle(Paint.Style.FILL);
			
			cloudStyle = new PaintPair(strokePaint, fillPaint);
			
			// One bubble object is reused for every live frame; onDraw sets its scale again before
			// each draw.
			cloudBubbleView = new TalkBubble(1, 1.0f, 20.0f, 1.0f, 255, Color.WHITE, Color.BLACK, 1);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{ 
			viewRect.set(0, 0, overlayView.getWidth(), overlayView.getHeight()); // This view might not fill whole window.
			// The face hint is hidden first and shown only when no face is tracked and the share
			// bar is not visible.
			facePointLayout.setVisibility(View.GONE);
			
			if (faceStability == 0 && shareLayout.getVisibility() != View.VISIBLE)
				facePointLayout.setVisibility(View.VISIBLE);
			
			// After a capture the composed bitmap, which already has the bubble and banner drawn
			// in, is scaled into the view, and no live bubble is drawn.
			if (photoBitmap != null){
				canvas.drawBitmap(photoBitmap, null, viewRect, bitmapPaint);
			}else{
				if (!locked){
					// Detection runs on the small detectBitmap, so coordinates are scaled by view
					// size over bitmap size. A midpoint x of 87 in a 174-wide bitmap shown on an
					// 870-wide view gives 435.
					if (faceCount > 0)
					{
						faces[0].getMidPoint(midPoint);
						mouthX = midPoint.x * viewRect.width() / detectBitmap.getWidth();
						mouthY = midPoint.y * viewRect.height() / detectBitmap.getHeight();
						// Bubble, mouth and face all start at the detected point; drawBubble later
						// moves the bubble away from it.
						cloudX = mouthX;
						cloudY = mouthY;
						faceX = mouthX;
						faceY = mouthY;
						eyesDistance = faces[0].eyesDistance() * viewRect.width() / detectBitmap.getWidth();
				        // From 0 a face reaches 30, 60, 90 and then the cap of 100 after four
				        // frames.
				        if (faceStability < 100){ faceStability = Math.min(100, faceStability + 30);}
					}else{
						if (faceStability > 0) faceStability = Math.max(0, faceStability - 20);
					}
				}
				
				// In custom mode the style radios and the edit field are read on every frame, so
				// typed text shows in the bubble at once.
				if (talkIcon == R.drawable.ic_talk_custom)
				{
					if (talkRadio.isChecked()){bubbleStyle = 1;}
					else if (thinkRadio.isChecked()){bubbleStyle = 2;}
					else if (screamRadio.isChecked()){bubbleStyle = 3;}
					talkText = talkEditText.getText().toString();
				}
				
				// When tracking has fully decayed, manual drag offsets are dropped, so the next
				// face starts from the computed position.
				if (faceStability == 0){
					cloudTouchX = -1;
					cloudTouchY = -1;
					mouthTouchX = -1;
					mouthTouchY = -1;
				}
				
	            // The view is already in overlay coordinates, so drawBubble gets a photoScale of 1
	            // and no offset. The scale is the longer view side over 800.
	            if (faceStability > 0 && talkText.length() >= 1){
					cloudBubbleView.setScale(computeScale(viewRect.width(), viewRect.height()));
					drawBubble(cloudBubbleView, viewRect, 1.0f, 0.0f, 0.0f, talkText, bubbleStyle, true);
					cloudBubbleView.draw(canvas);
				}
			}
		}

		@Override
		public boolean onTouch(View arg0, MotionEvent ev)
		{
			// While the share bar is visible, touches are consumed and nothing moves.
			if (shareLayout.getVisibility() != View.GONE) return true;
			
			int action = ev.getAction();
			int x = Math.round(ev.getX());
			int y = Math.round(ev.getY());

			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					// A touch inside a 100-pixel square around the tail target drags the tail; any
					// other touch drags the bubble. With targetX 300, x must be between 251 and
					// 349.
					if ((cloudBubbleView.targetX - 50) < x && (cloudBubbleView.targetX + 50) > x && (cloudBubbleView.targetY - 50) < y && (cloudBubbleView.targetY + 50) > y){
						movingMouth = true;
					}else{
						movingCloud = true;
					}

					if (movingCloud){
						AnalyticsTracker.trackEvent("ui_action", "cloud_postion", "cloud_move", null);
						// Records the finger position and the current computed bubble centre.
						// drawBubble places the bubble at computed centre plus (finger minus
						// recorded centre).
						cloudTouchX = x;
						cloudTouchY = y;
						cloudStartX = (int) cloudX;
						cloudStartY = (int) cloudY;
					}
					if (movingMouth){
						AnalyticsTracker.trackEvent("ui_action", "cloud_postion", "mouth_move", null);
						mouthTouchX = x;
						mouthTouchY = y;
						mouthStartTouchX = (int) mouthX;
						mouthStartTouchY = (int) mouthY;
					}
					break;
				

				// Lifting the finger ends the drag but keeps the offsets, so the bubble stays
				// where it was dropped until they are reset.
				case MotionEvent.ACTION_UP:
					movingCloud = false;
					movingMouth = false;
					break;

				// The start point is refreshed to the current cloudX on every move, so the bubble
				// centre lands on the finger even while the face moves: computed 200 and finger
				// 260 give a centre of 200 + 60 = 260.
				case MotionEvent.ACTION_MOVE:
					if (movingCloud){
						cloudTouchX = Math.round(ev.getX());
						cloudTouchY = Math.round(ev.getY());
						cloudStartX = (int) cloudX;
						cloudStartY = (int) cloudY;
					}
					if (movingMouth){
						mouthTouchX = x;
						mouthTouchY = y;
						mouthStartTouchX = (int) mouthX;
						mouthStartTouchY = (int) mouthY;
					}
					break;		  
			}
			return true;
		} 
	}

	/**
	 * Returns from the share bar to the live camera. The file is deleted before recycleBitmaps,
	 * because recycleBitmaps sets photoFile to null. The preview is restarted because takePicture
	 * stopped it, and the layout is refitted to the preview size, since pictureCallback fitted it
	 * to the photo.
	 */
	private void discardPhoto()
	{
		clearClickListeners();
		photoFile.delete();
		recycleBitmaps();
		showControlLayouts();
		try
		{
			camera.startPreview();
		}
		catch (Exception e1)
		{
			AnalyticsTracker.trackException(Thread.currentThread().getName(), e1, "exceptPoint2", getApplication());
			Log.d("ABC", "Error setting camera preview: " + e1.getMessage());
		}
		setClickListeners();
		adjustPreviewLayout(previewWidth, previewHeight, displayRotation);
	}

 // Load Preferences
 	
 	private void loadPreferences()
 	{
 		// Restore preferences
 		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
 		// Each stored value falls back to the current static value, so the field initialisers act
 		// as first-run defaults.
 		MainActivity.cameraFacing = settings.getInt(PREF_KEY_CAMERA, MainActivity.cameraFacing);
 		MainActivity.flashMode = settings.getString(PREF_KEY_FLASH, MainActivity.flashMode);
 		MainActivity.resolutionWidth = settings.getInt(PREF_KEY_RESOLUTION, MainActivity.resolutionWidth);
 		MainActivity.talkIcon = settings.getInt(PREF_KEY_TALK, MainActivity.talkIcon);
 		MainActivity.bubbleStyle = settings.getInt(PREF_KEY_BUBBLESTYLE, MainActivity.bubbleStyle);
 		MainActivity.bubbleBackColor = settings.getInt(PREF_KEY_BUBBLECOLORBACK, MainActivity.bubbleBackColor);
 		MainActivity.bubbleForeColor = settings.getInt(PREF_KEY_BUBBLECOLORFORE, MainActivity.bubbleForeColor);
 		MainActivity.bubbleType = settings.getInt(PREF_KEY_BUBBLETYPE, MainActivity.bubbleType);
 		MainActivity.bubbleTypeface = settings.getInt(PREF_KEY_BUBBLETYPEFACE, MainActivity.bubbleTypeface);
 		MainActivity.bubbleFontSize = settings.getInt(PREF_KEY_BUBBLEFONTSIZE, MainActivity.bubbleFontSize);
 		MainActivity.showQuickHelp = settings.getInt(PREF_KEY_QUICKHELP, MainActivity.showQuickHelp);
 		MainActivity.startCount = settings.getInt(PREF_KEY_STARTEDNUM, MainActivity.startCount);
 		MainActivity.showEvaluation = settings.getBoolean(PREF_KEY_SHOWEVALUATION, MainActivity.showEvaluation);
 		
 		MainActivity.talkAndOriginal = settings.getBoolean(PREF_KEY_ANDORIGINAL, MainActivity.talkAndOriginal);
 	}
 	
 	private void savePreferences()
 	{
 		// Open settings
 		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
 		// commit writes synchronously. This runs from onStop, onDestroy and before the
 		// camera-switch restart.
 		SharedPreferences.Editor editor = settings.edit();

 		// Put values to editor
 		editor.putInt(PREF_KEY_CAMERA, MainActivity.cameraFacing);
 		editor.putString(PREF_KEY_FLASH, MainActivity.flashMode);
 		editor.putInt(PREF_KEY_RESOLUTION, MainActivity.resolutionWidth);
 		editor.putInt(PREF_KEY_TALK, MainActivity.talkIcon);
 		editor.putInt(PREF_KEY_BUBBLESTYLE, MainActivity.bubbleStyle);
 		editor.putInt(PREF_KEY_BUBBLECOLORBACK, MainActivity.bubbleBackColor);
 		editor.putInt(PREF_KEY_BUBBLECOLORFORE, MainActivity.bubbleForeColor);
 		editor.putInt(PREF_KEY_BUBBLETYPE, MainActivity.bubbleType);
 		editor.putInt(PREF_KEY_BUBBLETYPEFACE, MainActivity.bubbleTypeface);
 		editor.putInt(PREF_KEY_BUBBLEFONTSIZE, MainActivity.bubbleFontSize);
 		editor.putInt(PREF_KEY_QUICKHELP, MainActivity.showQuickHelp);
 		editor.putInt(PREF_KEY_STARTEDNUM, MainActivity.startCount);
 		editor.putBoolean(PREF_KEY_SHOWEVALUATION, MainActivity.showEvaluation);
 		
 		editor.putBoolean(PREF_KEY_ANDORIGINAL, MainActivity.talkAndOriginal);
 		
 		// Commit to save the changes
 		editor.commit();
 	}

	private void releaseCamera()
	{
		if (camera != null)
		{
			// The preview callback is removed first, so no frame is delivered to onPreviewFrame
			// after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private boolean hasCamera()
	{
		//check for availability of a camera
		boolean hasCamera = false;
		PackageManager pm = getPackageManager();
		// True when the device reports either a back or a front camera.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) { hasCamera = true; }// Back camera
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) { hasCamera = true; }// Front camera

		return hasCamera;
	}

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private Camera openFrontCamera()
	{
		Camera frontCameraDevice = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Scans cameras in index order and opens the first front-facing one that opens without a
		// RuntimeException, recording its index in cameraId. It returns null with a toast when
		// none opens, and onResume then tries the other facing.
		int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount > 0)
		{
			for (int camIdx = 0; camIdx < cameraCount; camIdx++)
			{
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					try
					{
						frontCameraDevice = Camera.open(camIdx);
						cameraId = camIdx;
						break;
					}
					catch (RuntimeException e)
					{
						AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint8", getApplication());
					}
				}
			}
			if (frontCameraDevice == null){showToast(this, getResources().getString(R.string.error_no_front_facing_camera_detected), Toast.LENGTH_LONG);}
		}
		else
		{
			//the device does not have any camera
			showToast(this, getResources().getString(R.string.error_no_camera_detected), Toast.LENGTH_LONG);
		}
		return frontCameraDevice;
	}

	@SuppressLint("InlinedApi")
	private Camera openBackCamera()
	{
		// Mirror of openFrontCamera for back-facing cameras: it opens the first one that succeeds,
		// sets cameraId, and returns null with a toast when none opens.
		Camera backCameraDevice = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount > 0)
		{
			for (int camIdx = 0; camIdx < cameraCount; camIdx++)
			{
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					try
					{
						backCameraDevice = Camera.open(camIdx);
						cameraId = camIdx;
						break;
					}
					catch (RuntimeException e)
					{
						AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint9", getApplication());
					}
				}
			}

			if (backCameraDevice == null){showToast(this, getResources().getString(R.string.error_no_back_facing_camera_detected), Toast.LENGTH_LONG);}
		}
		else
		{
			//the device does not have any camera
			showToast(this, getResources().getString(R.string.error_no_camera_detected), Toast.LENGTH_LONG);
		}
		return backCameraDevice;
	}

	/**
	 * SurfaceView that shows the preview and receives its frames. surfaceCreated starts the
	 * preview, and onPreviewFrame feeds face detection.
	 */
	private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
	{
		public CameraPreview(Context context)
		{
			super(context);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			try
			{            
				// Order matters: the display surface, the frame callback and the parameters are
				// set before startPreview. If setPreviewDisplay throws IOException, the preview is
				// not started.
				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(this);
				camera.setParameters(cameraParams);
				camera.startPreview();
			}
			catch (IOException e)
			{
				AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint14", getApplication());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera arg1)
		{
			// The callback is removed while a frame is processed and installed again at the end,
			// so frames that arrive during detection are not delivered.
			camera.setPreviewCallback(null);

			if (data.length > 0 && talkTextReady)
			{
				talkTextReady = false;
				
			    // Keeps the preview aspect ratio at a height of 130: an 800x600 preview gives
			    // round(173.3) = 173, bumped to 174, since FaceDetector needs an even bitmap
			    // width.
			    int faceWidth = Math.round(faceDetectSize * ((float) previewWidth / previewHeight));
			    if ((faceWidth % 2) != 0) faceWidth = faceWidth + 1; // Make sure it is even number
				
				// NV21 preview bytes are decoded and scaled straight into a small RGB_565 bitmap,
				// the pixel format FaceDetector accepts.
				detectBitmap = ImageUtils.decodeYuvScaled(data, previewWidth, previewHeight,
						faceWidth, faceDetectSize, Bitmap.Config.RGB_565);
				
				//Rotate image before picking the face
				if (cameraFacing == 1)
				{
					// Rotated by displayRotation, so face coordinates line up with the upright
					// overlay. The front camera passes true as the third argument where the back
					// camera passes false.
					detectBitmap = ImageUtils.rotateBitmap(detectBitmap, displayRotation, true, false);
				}
				else if (cameraFacing == 2)
				{
					detectBitmap = ImageUtils.rotateBitmap(detectBitmap, displayRotation, false, false);
				}

				// A detector is built for this bitmap's size and asked for at most one face.
				FaceDetector fd = new FaceDetector(detectBitmap.getWidth(), detectBitmap.getHeight(), 1);

				// faceCount is read by OverlayView.onDraw. The overlay is invalidated for every
				// frame, including frames that skip detection.
				faceCount = fd.findFaces(detectBitmap, faces);
				
				talkTextReady = true;
			}

			// The overlay is redrawn after each frame, so the bubble keeps easing toward its
			// target even when detection was skipped.
			overlayView.invalidate();
			camera.setPreviewCallback(this);
		}

	}

	// Return scale ratio of the size.
	private float computeScale(int width, int height)
	{
		// Longer side over 800, so a 1280x720 area gives 1.6 and 640x480 gives 0.8. It sets the
		// bubble scale for both the screen and the photo.
		int effectiveWidth = (width > height) ? width : height;
		return (float)(effectiveWidth) / MainActivity.mediumWidth;  // scale = 1 if size = 800x600.
	}

	
	// Selects nearest edge point of the square.
	private Point nearestEdgePoint(int x, int y, int oX, int oY, Rect rect)
	{
		// Walks every integer point on the four edges of rect moved by (oX, oY) and returns the
		// point closest to (x, y). It is used to put the bubble tail on the side of the mouth box
		// that faces the bubble centre. Ties keep the first point found, in top, bottom, left,
		// right order. With a rect of zero width or height, some loops never run.
		int nX = oX + rect.left;
		int nY = oY + rect.top;
		double distance = -1;
		Point nearestPoint = new Point(nX, nY);

		int currentY = oY + rect.top;
		for (int currentX = rect.left + oX; currentX < rect.right + oX; currentX++)
		{
			double currentDistance = Math.sqrt(Math.pow(x - currentX, 2) + Math.pow(y - currentY, 2));
			if (distance == -1 || distance > currentDistance)
			{
				distance = currentDistance;
				nearestPoint.x = currentX;
				nearestPoint.y = currentY;
			}
		}

		currentY = oY + rect.bottom;
		for (int currentX = rect.left + oX; currentX < rect.right + oX; currentX++)
		{
			double currentDistance = Math.sqrt(Math.pow(x - currentX, 2) + Math.pow(y - currentY, 2));
			if (distance == -1 || distance > currentDistance)
			{
				distance = currentDistance;
				nearestPoint.x = currentX;
				nearestPoint.y = currentY;
			}
		}

		int currentX = oX + rect.left;
		for (currentY = rect.top + oY; currentY < rect.bottom + oY; currentY++)
		{
			double currentDistance = Math.sqrt(Math.pow(x - currentX, 2) + Math.pow(y - currentY, 2));
			if (distance == -1 || distance > currentDistance)
			{
				distance = currentDistance;
				nearestPoint.x = currentX;
				nearestPoint.y = currentY;
			}
		}

		currentX = oX + rect.right;
		for (currentY = rect.top + oY; currentY < rect.bottom + oY; currentY++)
		{
			double currentDistance = Math.sqrt(Math.pow(x - currentX, 2) + Math.pow(y - currentY, 2));
			if (distance == -1 || distance > currentDistance)
			{
				distance = currentDistance;
				nearestPoint.x = currentX;
				nearestPoint.y = currentY;
			}
		}

		return nearestPoint;
	}

	// Saves bitmap to file.
	private File saveBitmap(Bitmap bitmap, int lvl)
	{
		// lvl 0 writes the original under a new timestamp, and lvl 1 writes the composed photo
		// under the last one. It writes a quality-100 JPEG, shows a success toast only for lvl 1,
		// and returns null with a toast when the file cannot be created or written.
		File photoFile = MainActivity.createMediaFile(lvl);
		if (photoFile == null){
			showToast(MainActivity.this, getResources().getString(R.string.failed_to_store_to_sd), Toast.LENGTH_LONG);
			return null;
		}

		try
		{
			OutputStream fOut = new FileOutputStream(photoFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			
			if (lvl != 0){
				showToast(MainActivity.this, getResources().getString(R.string.successful_store_to_sd) + photoFile.toString(), Toast.LENGTH_LONG);
			}
			
			return photoFile;
			
		}catch (IOException e){
			showToast(MainActivity.this, getResources().getString(R.string.failed_to_store_to_sd), Toast.LENGTH_LONG);
		}
		
		return null;
	}

	private String pickDifferentTalk(int category, String oldText)
	{
        String newText = "";
		// Up to eight random draws to avoid repeating the old line. If all eight match, the last
		// draw, equal to oldText, is returned. loadTalkText also sets bubbleStyle on each draw, so
		// the style follows the last draw.
		for (int i = 0; i < 8; i++) // Limited number of tries.
		{
			newText = loadTalkText(category);
			if (!newText.equals(oldText)) { break; }
		}
		
		return newText;
	}

	private void adjustPreviewLayout(final int width, final int height, final int rotation)
	{
		// Adjust the preview size.
		final FrameLayout previewLayout = (FrameLayout) findViewById(R.id.camera_view);
		// Posted so it runs after layout, when the main frame has its real width and height.
		previewLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				FrameLayout activityMainLayout = (FrameLayout) findViewById(R.id.mainscreen_view);
				int layoutWidth = activityMainLayout.getWidth();
				int layoutHeight = activityMainLayout.getHeight();

				Point size;
				// Camera sizes are landscape. At 90 or 270 degrees width and height are swapped
				// before fitting, so an 800x600 preview is fitted as 600x800 on a portrait screen.
				if (rotation != 0 && rotation != 180)
				{
					size = ImageUtils.fitSize(layoutWidth, layoutHeight, height, width, true, false);
				}
				else
				{
					size = ImageUtils.fitSize(layoutWidth, layoutHeight, width, height, true, false);
				}
				// The preview frame is centred at the fitted size. Preview and overlay are both
				// children of this frame, so overlay coordinates match the preview image.
				android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER);
				previewLayout.setLayoutParams(layoutParams);
			}
		});
	}

	public static void showToast(Context context, String string, int duration)
	{
		Toast toast = Toast.makeText(context, string, duration);
		// Centres the toast on screen and halves its default offsets.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
				toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}

	private String pickDifferentTimedTalk(int category, String oldText)
	{
        // Same retry scheme as pickDifferentTalk, but it draws from the date and hour tables.
        String newText = "";
		for (int i = 0; i < 8; i++) // Limited number of tries.
		{
			newText = loadTimeTalkText(category);
			if (!newText.equals(oldText)) { break; }
		}
		
		return newText;
	}

	private void drawBubble(TalkBubble cloudBubbleView, Rect area, float photoScale, float offsetX, float offsetY, String inputText, int style, boolean doingFaceDetect)
	{    
		// Fonts are loaded from assets only when the chosen index changes; an index outside 0 to
		// 13 keeps the previous typeface.
		if (bubbleTypeface != lastTypeface)
		{
			lastTypeface = bubbleTypeface;
			switch (bubbleTypeface)
			{
				case 0:
					currentTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
					break;
				case 1:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/Audiowide.ttf");
					break;
				case 2:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/Devonshire.ttf");
					break;
				case 3:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/Dynalight.ttf");
					break;
				case 4:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/JimNightshade.ttf");
					break;
				case 5:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/JustMe.ttf");
					break;
				case 6:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/Kaushan.ttf");
					break;
				case 7:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/Sonsie.ttf");
					break;
				case 8:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/Foo.ttf");
					break;
				case 9:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/FuturaHandwritten.ttf");
					break;
				case 10:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/HateComicSans.ttf");
					break;
				case 11:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/ComicBook.ttf");
					break;
				case 12:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/Mizike.ttf");
					break;
				case 13:
					currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/Yikes.ttf");
					break;
			}
		}
		cloudBubbleView.setTypeface(currentTypeface);
		
		cloudBubbleView.setText(inputText);
		
		// Alpha is reset on every call because only type 5 lowers it and the bubble object is
		// reused.
		cloudBubbleView.setFillAlpha(255);
		// bubbleType 1 to 4 set an effect and stroke width of 1.5, 8, 5 or 10; type 5 has no
		// stroke and a fill alpha of 120.
		if (bubbleType == 1)
		{
			cloudBubbleView.setEffect(1);
			cloudBubbleView.setStrokeWidth(1.5f);
		}
		else if (bubbleType == 2)
		{
			cloudBubbleView.setEffect(1);
			cloudBubbleView.setStrokeWidth(8.0f);
		}
		else if (bubbleType == 3)
		{
			cloudBubbleView.setEffect(3);
			cloudBubbleView.setStrokeWidth(5.0f);
		}
		else if (bubbleType == 4)
		{
			cloudBubbleView.setEffect(2);
			cloudBubbleView.setStrokeWidth(10.0f);
		}
		else if (bubbleType == 5)
		{
			cloudBubbleView.setEffect(1);
			cloudBubbleView.setStrokeWidth(0.0f);
			cloudBubbleView.setFillAlpha(120);
		}
		// Colours, shape, text size, paints and layout are all refreshed before positioning,
		// because the shift below reads the bubble's current width and height.
		cloudBubbleView.setFillColor(bubbleBackColor);
		cloudBubbleView.setStrokeColor(bubbleForeColor);
		cloudBubbleView.setType(style);
		cloudBubbleView.setTextSize(bubbleFontSize);
		cloudBubbleView.updatePaints();
		cloudBubbleView.updateLayout();
		
		// Placement always restarts from the raw detected point. It is then mapped from overlay to
		// target pixels: with a photoScale of 2.4 and no offset, faceX 300 becomes 720.
		mouthX = faceX;
		mouthY = faceY;
		cloudX = mouthX;
		cloudY = mouthY;
		mouthX = mouthX * photoScale + offsetX;
		mouthY = mouthY * photoScale + offsetY;
		cloudX = cloudX * photoScale + offsetX;
		cloudY = cloudY * photoScale + offsetY;
		
		// Eye distance is smoothed only for live frames, at 1 part new to 2 parts old: a new value
		// of 60 against an old value of 30 gives 40.
		if (doingFaceDetect){
			eyesDistance = (eyesDistance + eyesDistanceSmooth * 2) / 3;
			eyesDistanceSmooth = eyesDistance;
		}
		// Shift the cloud to the left or right of the face, towards the image centre.
		float cloudOffsetX = eyesDistance / 90 * photoScale;
		float cloudOffsetY = eyesDistance / 90 * photoScale;
				
		// Dead zone of 15 units either side of the centre. With a centre of 540 and a unit of 1, a
		// mouth right of 555 puts the bubble left, a mouth left of 525 puts it right, and in
		// between the previous side is kept.
		if (mouthX > area.centerX() + (15 * cloudOffsetX)){
			cloudSide = 1;  // Left
		}else if (mouthX < area.centerX() - (15 * cloudOffsetX)){
			cloudSide = 2;  // Right
		}
		
		// A locked bubble keeps the style it had when the lock was set.
		int dynamicStyle;
		if (!locked)
			dynamicStyle = MainActivity.bubbleStyle;
		else
			dynamicStyle = lockedStyle;
		
		// Portrait and landscape use different shift constants; landscape pushes the bubble
		// farther sideways (120 units against 70).
		if ( area.width() < area.height() )
		{
			float cloudShiftX;
			float cloudShiftY;
			// Think bubbles go above the mouth with the tail box above it; other styles go below.
			// Portrait talk example: unit 1, bubble 200x100 gives a shift of 170, 200, so a mouth
			// at 600, 500 on side 1 puts the centre at 430, 700.
			if (dynamicStyle == 2){ // If think mode is on, cloud is on top of face.
				cloudShiftX = (cloudOffsetX * 70) + cloudBubbleView.width / 2.0f;
				cloudShiftY = -cloudBubbleView.height / 2.0f - (cloudOffsetY * 120);
				bubbleRect.set((int)(-50 * cloudOffsetX), (int)(-100 * cloudOffsetY), (int)(50 * cloudOffsetX), (int)(-50 * cloudOffsetY));
			}else{
				cloudShiftX = (cloudOffsetX * 70) + cloudBubbleView.width / 2.0f;
				cloudShiftY = cloudBubbleView.height / 2.0f + (cloudOffsetY * 150);
				bubbleRect.set((int)(-50 * cloudOffsetX), (int)(80 * cloudOffsetY), (int)(50 * cloudOffsetX), (int)(130 * cloudOffsetY));
			}
			
			if (cloudSide == 1){
				cloudX = cloudX - cloudShiftX;
				cloudY = cloudShiftY + cloudY;
			}else if (cloudSide == 2){
				cloudX = cloudShiftX + cloudX;
				cloudY = cloudShiftY + cloudY;
			}
		}
		else
		{
			float cloudShiftX;
			float cloudShiftY;
			if (dynamicStyle == 2){ // If think mode is on, cloud is on top of face.
				cloudShiftX = (cloudOffsetX * 120) + cloudBubbleView.width / 2.0f;
				cloudShiftY = -cloudBubbleView.height / 2.0f - (cloudOffsetY * 80);
				bubbleRect.set((int)(-60 * cloudOffsetX), (int)(-100 * cloudOffsetY), (int)(60 * cloudOffsetX), (int)(-50 * cloudOffsetY));
			}else{
				cloudShiftX = (cloudOffsetX * 120) + cloudBubbleView.width / 2.0f;
				cloudShiftY = cloudBubbleView.height / 2.0f + (cloudOffsetY * 100);
				bubbleRect.set((int)(-60 * cloudOffsetX), (int)(80 * cloudOffsetY), (int)(60 * cloudOffsetX), (int)(130 * cloudOffsetY));
			}
			
			if (cloudSide == 1){
				cloudX = cloudX - cloudShiftX;
				cloudY = cloudShiftY + cloudY;
			}else if (cloudSide == 2){
				cloudX = cloudShiftX + cloudX;
				cloudY = cloudShiftY + cloudY;
			}
		}
		// Live frames only. The mouth moves a third of the way to its new value, and the bubble a
		// sixth of the way, so the bubble trails the tail smoothly: new 430 against old 370 gives
		// (430 + 1850) / 6 = 380.
		if (doingFaceDetect){
			mouthX = (mouthX + mouthStartX * 2) / 3;
			mouthY = (mouthY + mouthStartY * 2) / 3;
			mouthStartX = mouthX;
			mouthStartY = mouthY;
			cloudX = (cloudX + cloudSmoothX * 5) / 6;
			cloudY = (cloudY + cloudSmoothY * 5) / 6;
			cloudSmoothX = cloudX;
			cloudSmoothY = cloudY;
		}
		
		// Screen drag offsets are multiplied by photoScale, so a drag made on the overlay lands at
		// the same relative place in the photo.
		if (cloudTouchX >= 0 && cloudTouchY >= 0){
			cloudBubbleView.setBoxCenter((int)(cloudX + (cloudTouchX - cloudStartX) * photoScale), (int)(cloudY + (cloudTouchY - cloudStartY) * photoScale));
		}else{
			cloudBubbleView.setBoxCenter((int)cloudX, (int)cloudY);
		}
		
		// A dragged tail is offset from the mouth. Otherwise the tail goes to the point on the
		// mouth box nearest the bubble centre.
		if (mouthTouchX >= 0 && mouthTouchY >= 0){
			cloudBubbleView.setTarget((int)(mouthX + (mouthTouchX - mouthStartTouchX) * photoScale), (int)(mouthY + (mouthTouchY - mouthStartTouchY) * photoScale));
		}else{
			Point mouthPoint = nearestEdgePoint(cloudBubbleView.getCenterX(), cloudBubbleView.getCenterY(), (int)mouthX, (int)mouthY, bubbleRect);
		    cloudBubbleView.setTarget(mouthPoint.x, mouthPoint.y);
		}
		
		// clampToRect runs after the final updateLayout, so the clamped shape is the one that is
		// drawn.
		cloudBubbleView.updateLayout();
		cloudBubbleView.clampToRect(area);
	}

	// Opens the photo in PhotoTalks if a recent enough version is installed,
	// otherwise offers to install it.
	private void sendToPhotoTalks(File file)
	{
		// Hands the captured photo to the external app named by R.string.photo_talks_parkageName,
		// then returns to the live camera.
		PackageInfo packageInfo;
		int targetVersion = 0;
		
		// targetVersion stays 0 when the package is not installed.
		try {
			packageInfo = getPackageManager().getPackageInfo(getResources().getString(R.string.photo_talks_parkageName), 0);
			targetVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		
		// Version 20 or newer receives the photo and bubble data. An older installed version gets
		// install dialog 2, and a missing one gets dialog 1.
		if (targetVersion >= 20 )
        {
			Intent intent = new Intent();
			// Photo pixels per overlay pixel, used to turn bubble positions back into screen
			// coordinates: a 1600-wide photo on an 800-wide overlay gives 2, so a centre at 1000
			// is sent as 500.
			float wR = photoBitmap.getWidth() / (float) overlayView.getWidth();
	        float hR = photoBitmap.getHeight() / (float) overlayView.getHeight();

			intent.putExtra("com.evrivio.from", "com.evrivio.cam.talks.MainActivity");
	        intent.putExtra("com.evrivio.cam.talks.uri", Uri.fromFile(file).toString());
	        intent.putExtra("com.evrivio.cam.talks.properRotation", 0);
	        
	        // The bubble extras are added only when pictureCallback drew a bubble; otherwise only
	        // the source, image uri and rotation are sent.
	        if (cloudBubble != null)
	        {
		        intent.putExtra("com.evrivio.cam.talks.imgFontSize", cloudBubble.getTextSize());
		        intent.putExtra("com.evrivio.cam.talks.cloudThicknessLine", cloudBubble.getStrokeWidth());
		        intent.putExtra("com.evrivio.cam.talks.cloudTransparency", cloudBubble.getFillAlpha());
		        
		        intent.putExtra("com.evrivio.cam.talks.cloudBackColor", cloudBubble.getFillColor());
		        intent.putExtra("com.evrivio.cam.talks.cloudForeColor", cloudBubble.getStrokeColor());
		        intent.putExtra("com.evrivio.cam.talks.cloudEffect", cloudBubble.getEffect());
		        
		        intent.putExtra("com.evrivio.cam.talks.cloudType", cloudBubble.getType());
			    intent.putExtra("com.evrivio.cam.talks.cloudText", cloudBubble.getText());
			    
			    try {
			    	packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					intent.putExtra("com.evrivio.cam.talks.version", packageInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			    
			    //If version is lower, reduce the typeface index
				int finalBubbleTypeface = 0;
				// Receivers below version 25 use a shorter font list. Indices below 8 trigger a
				// warning toast and are sent as 0; indices 8 to 13 are shifted down by 7, so 10 is
				// sent as 3.
				if (targetVersion < 25){
					if (bubbleTypeface < 8){
						//The typeface is not available, show warning.
						showToast(MainActivity.this, getResources().getString(R.string.installphototalks_screen_lowversiontypeset), Toast.LENGTH_LONG);
					}else{
						finalBubbleTypeface = bubbleTypeface - 7;
					}
				}else{
					finalBubbleTypeface = bubbleTypeface;
				}
			    intent.putExtra("com.evrivio.cam.talks.cloudTypeface", finalBubbleTypeface);
			    intent.putExtra("com.evrivio.cam.talks.cloudPosX", Math.round(cloudBubble.getCenterX() / wR));
			    intent.putExtra("com.evrivio.cam.talks.cloudPosY", Math.round(cloudBubble.getCenterY() / hR));
			    intent.putExtra("com.evrivio.cam.talks.mouthPosX", Math.round(cloudBubble.targetX / wR));
			    intent.putExtra("com.evrivio.cam.talks.mouthPosY", Math.round(cloudBubble.targetY / hR));
			    intent.putExtra("com.evrivio.cam.talks.screenRatio", cloudBubble.getScale());
			    intent.putExtra("com.evrivio.cam.talks.screenWidth", overlayView.getWidth());
			    intent.putExtra("com.evrivio.cam.talks.screenHeight", overlayView.getHeight());
	        }
	        
	        // Open PhotoTalks
			intent.setAction("com.evrivio.talking.photos.LAUNCHGD");
			startActivity(intent);
		
        }
		else
		{
			if (targetVersion > 0 && targetVersion < 20)
			{
				showInstallDialog(2);
			}
			else
			{
				showInstallDialog(1);
			}
		}


		// Back to live camera mode. Unlike discardPhoto, the file is kept; the caller recycles
		// photoBitmap.
		showControlLayouts();
		try
		{
			camera.startPreview();
		}
		catch (Exception e)
		{
			AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint2", getApplication());
			Log.d("ABC", "Error setting camera preview: " + e.getMessage());
		}
		setClickListeners();
		adjustPreviewLayout(previewWidth, previewHeight, displayRotation);
	}

	// Creates the folder on external storage if it is missing.
	@SuppressLint("SdCardPath")
	private static boolean ensureFolder(String name)
	{
		// True when the folder exists or was created. False makes createMediaFile return null.
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		if (folder.exists())
		{
			return true;
		}
		return folder.mkdirs();
	}

	private void printFile(File file)
	{
		PrintHelper printHelper = new PrintHelper(this);
		printHelper.setScaleMode(1);
		Uri fileUri = Uri.fromFile(file);
		try
		{
			// The bitmap is read from the file uri. A missing file or resource ends in a failure
			// toast.
			printHelper.printBitmap(getResources().getString(R.string.app_name) + " - print", fileUri);
		}
		catch (FileNotFoundException | Resources.NotFoundException e)
		{
			showToast(this, getResources().getString(R.string.failed_to_print), Toast.LENGTH_LONG);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateFlashIcon(String mode)
	{
		// Takes the mode that was actually applied. A mode not listed leaves the icon unchanged.
		if (Parameters.FLASH_MODE_AUTO.equals(mode))
		{
			flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_auto));
		}
		else if (Parameters.FLASH_MODE_ON.equals(mode))
		{
			flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
		}
		else if (Parameters.FLASH_MODE_OFF.equals(mode))
		{
			flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
		}
	}

	@SuppressWarnings("deprecation")
	private void updateTalkOriginalIcon(boolean flag)
	{
		if (flag)
		{
			talkOriginalButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_talk_and_original_photo));
		}
		else
		{
			talkOriginalButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_talk_photo_only));
		}
	}

	/**
	 * Two independent scanner slots, so the original and the composed photo can be scanned at the
	 * same time. Each client scans its stored path once connected, then disconnects and clears its
	 * slot when done.
	 */
	private MediaScannerConnection mediaScanner1;
	private MediaScannerConnection mediaScanner2;
	private String scanPath1;
	private String scanPath2;
	private MediaScannerConnection.MediaScannerConnectionClient scanClient1 = new MediaScannerConnection.MediaScannerConnectionClient()
	{
		@Override
		public void onMediaScannerConnected()
		{
			mediaScanner1.scanFile(scanPath1, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri)
		{
			mediaScanner1.disconnect();
			mediaScanner1 = null;
		}
	};
	private MediaScannerConnection.MediaScannerConnectionClient scanClient2 = new MediaScannerConnection.MediaScannerConnectionClient()
	{
		@Override
		public void onMediaScannerConnected()
		{
			mediaScanner2.scanFile(scanPath2, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri)
		{
			mediaScanner2.disconnect();
			mediaScanner2 = null;
		}
	};

	private void scanMediaFile(String path)
	{
		// The path is stored before connecting because onMediaScannerConnected reads it. A pending
		// connection in this slot is disconnected, so only the latest path for the slot is
		// scanned.
		scanPath1 = path;
		if (mediaScanner1 != null)
		{
			mediaScanner1.disconnect();
		}
		mediaScanner1 = new MediaScannerConnection(this, scanClient1);
		mediaScanner1.connect();
	}

	private void scanOtherMediaFile(String path)
	{
		// Second slot, used by the accept button for the composed photo while the first slot may
		// still be scanning the original.
		scanPath2 = path;
		if (mediaScanner2 != null)
		{
			mediaScanner2.disconnect();
		}
		mediaScanner2 = new MediaScannerConnection(this, scanClient2);
		mediaScanner2.connect();
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void showInstallDialog(int lvl)
	{
		LayoutInflater inflater = getLayoutInflater();
		View installDialogLayout = inflater.inflate(R.layout.photo_talks_install, null);
		installDialog = new Dialog(this);
		installDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		installDialog.getWindow().setBackgroundDrawableResource(R.drawable.style_background_help_dialog);
		installDialog.setContentView(installDialogLayout);
		TextView textView1b = (TextView) installDialog.findViewById(R.id.textView1b);
		// lvl 1 shows the not-installed text and lvl 2 the version-too-old text. Both buttons go
		// to installClickListener.
		if (lvl == 1)
		{
			textView1b.setText(getResources().getString(R.string.installphototalks_screen));
		}
		else if (lvl == 2)
		{
			textView1b.setText(getResources().getString(R.string.installphototalks_screen_lowversion));
		}
		Button notNowButton = (Button) installDialogLayout.findViewById(R.id.ptButtonNotNow);
		Button installButton = (Button) installDialogLayout.findViewById(R.id.ptButtonInstall);
		notNowButton.setOnClickListener(installClickListener);
		installButton.setOnClickListener(installClickListener);
		installDialog.show();
	}

	private String loadTalkText(int category)
	{
        // Parses #-separated records with talkabout, cloudtype and clouddialog columns from two
        // string resources, then picks a random row whose talkabout equals the category.
        // Categories in use are 1 (normal), 2 (love) and 4 (birthday).
        DelimitedStrings mc = new DelimitedStrings(this, "#", "talkabout#cloudtype#clouddialog");
        mc.setResourceIds(new int[]{R.string.DialogsDBNormal_Part1, R.string.DialogsDBNormal_Part2});
        List<DelimitedStrings.Cell> list = mc.matchAll("talkabout", Integer.toString(category));
        DelimitedStrings.Cell matched = mc.pickRandom(list);
        list.clear();

        String currentTalkText = mc.getCellPart("clouddialog", matched);
        String currentBubbleStyle = mc.getCellPart("cloudtype", matched);
        // The parsed values are dropped once the chosen cell has been read.
        mc.values = null;
        
        // Cloud type codes S, T and C set bubbleStyle to 1, 2 or 3. Any other code leaves it as it
        // was.
        if (currentBubbleStyle.equals("S")) { bubbleStyle = 1; }
        else if (currentBubbleStyle.equals("T")) { bubbleStyle = 2; }
        else if (currentBubbleStyle.equals("C")) { bubbleStyle = 3; }
        
		return StringDecoder.decode(currentTalkText);
	}

	private String loadTimeTalkText(int category)
	{
        // The not-available text and style from resources are returned when no row matches.
        String notAvailableTalkText = getResources().getString(R.string.talk_text_not_available);
        String notAvailableBubbleStyle = getResources().getString(R.string.talk_style_not_available);
        String talkText = notAvailableTalkText;
        String currentTalkText = notAvailableTalkText;
        String currentBubbleStyle = notAvailableBubbleStyle;
        
        DelimitedStrings mc = new DelimitedStrings(this, "#", "time#talkabout#cloudtype#clouddialog");
        mc.setResourceIds(new int[]{R.string.DialogsDBTimeDependant_Part1, R.string.DialogsDBTimeDependant_Part2, R.string.DialogsDBTimeDependant_Part3});
        Calendar calendar = GregorianCalendar.getInstance();

        if (category == 1)  // Calendar
        {
	        // Calendar rows are keyed by MMDD: 7 March gives "0307". The month is 0-based in
	        // Calendar, hence the +1.
	        String currentMonthDate = String.format(Locale.US, "%02d%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
	        
	        // No row for today falls back to the generic "0000" rows of the same category.
	        List<DelimitedStrings.Cell> dateList = mc.matchAll("time#talkabout", currentMonthDate + "#" + Integer.toString(category));
	        if (dateList == null)
	        { 
	        	dateList = mc.matchAll("time#talkabout", "0000#" + Integer.toString(category)); 
	        }
	        if (dateList != null)
	        {
                DelimitedStrings.Cell matched = mc.pickRandom(dateList);
                currentTalkText = mc.getCellPart("clouddialog", matched);
                currentBubbleStyle = mc.getCellPart("cloudtype", matched);
                talkText = StringDecoder.decode(currentTalkText);
                dateList.clear();
	        }
        }
        else if (category == 2)  // Clock
        {
            // Clock rows are keyed by the 24-hour hour followed by "00", so 14:35 looks up "1400".
            // There is no fallback key.
            String currentHour = String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY));

            List<DelimitedStrings.Cell> timeList = mc.matchAll("time#talkabout", currentHour + "00#" + Integer.toString(category));
            if (timeList != null)
            {
                DelimitedStrings.Cell matched = mc.pickRandom(timeList);
                currentTalkText = mc.getCellPart("clouddialog", matched);
                currentBubbleStyle = mc.getCellPart("cloudtype", matched);
                talkText = StringDecoder.decode(currentTalkText);
                timeList.clear();
            }
        }

        mc.values = null;
        // The style code is applied even when nothing matched, in which case it comes from the
        // not-available style resource.
        if (currentBubbleStyle.equals("S")) { bubbleStyle = 1; }
        else if (currentBubbleStyle.equals("T")) { bubbleStyle = 2; }
        else if (currentBubbleStyle.equals("C")) { bubbleStyle = 3; }
        
		return talkText;
	}
	
	/**
	 * Returns null when the folder cannot be made or lvl is neither 0 nor 1. A lvl 1 call before
	 * any lvl 0 call in the process uses the initial timestamp "0".
	 */
	private static File createMediaFile(int lvl)
	{
		File result = null;
		if (ensureFolder(MainActivity.folderName))
		{
			if (lvl == 0)
			{
				// Level 0 is the original photo; a new timestamp is taken for each photo.
				timestamp = "" + System.currentTimeMillis();
				result = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName + "/", originalFilePrefix + timestamp + ".jpg");
			}
			else if (lvl == 1)
			{
				// Level 1 is the talk photo; it reuses the timestamp of the last original.
				result = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName + "/", filePrefix + timestamp + ".jpg");
			}
		}
		return result;
	}

	private void updateResolutionIcon(int width)
	{
		// A width that matches no preset leaves the icon unchanged.
		if (width == largeWidth) { 
			resolutionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_resolution_1024x768));
		}else if (width == mediumWidth) {
			resolutionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_resolution_800x600));
		}else if (width == smallWidth) {
			resolutionButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_resolution_640x480));
		}
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void showQuickHelp()
	{
		LayoutInflater inflater = getLayoutInflater();
		View quickHelpLayout = inflater.inflate(R.layout.quick_help, null);
		// Kept in a field so onStop can dismiss it and helpClickListener can close it.
		helpDialog = new Dialog(this);
		helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		helpDialog.getWindow().setBackgroundDrawableResource(R.drawable.style_background_help_dialog);
		helpDialog.setContentView(quickHelpLayout);
		Button moreHelpButton = (Button) quickHelpLayout.findViewById(R.id.qhButtonMoreHelp);
		Button closeButton = (Button) quickHelpLayout.findViewById(R.id.qhButtonClose);
		Button noShowAgainButton = (Button) quickHelpLayout.findViewById(R.id.qhButtonNoShowAgain);
		moreHelpButton.setOnClickListener(helpClickListener);
		closeButton.setOnClickListener(helpClickListener);
		noShowAgainButton.setOnClickListener(helpClickListener);
		helpDialog.show();
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void showRateDialog()
	{
		LayoutInflater inflater = getLayoutInflater();
		View rateAppLayout = inflater.inflate(R.layout.rate_app, null);
		// Kept in a field so onStop can dismiss it and rateClickListener can close it.
		rateDialog = new Dialog(this);
		rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rateDialog.getWindow().setBackgroundDrawableResource(R.drawable.style_background_help_dialog);
		rateDialog.setContentView(rateAppLayout);
		Button noRateButton = (Button) rateAppLayout.findViewById(R.id.raButtonNoRate);
		Button neverRateButton = (Button) rateAppLayout.findViewById(R.id.raButtonNeverRate);
		Button yesRateButton = (Button) rateAppLayout.findViewById(R.id.raButtonYesRate);
		noRateButton.setOnClickListener(rateClickListener);
		neverRateButton.setOnClickListener(rateClickListener);
		yesRateButton.setOnClickListener(rateClickListener);
		rateDialog.show();
	}

	private void setClickListeners()
	{
		// Every button here routes to mainClickListener, which switches on the view id.
		// pictureCallback and the share-bar handlers call this again once a capture or export is
		// finished.
		cameraButton.setOnClickListener(mainClickListener);
		talkButton.setOnClickListener(mainClickListener);
		talkSetupButton.setOnClickListener(mainClickListener);
		bubbleFormatButton.setOnClickListener(mainClickListener);
		helpButton.setOnClickListener(mainClickListener);
		lockButton.setOnClickListener(mainClickListener);
		talkOriginalButton.setOnClickListener(mainClickListener);
		cameraSwitchButton.setOnClickListener(mainClickListener);
		resolutionButton.setOnClickListener(mainClickListener);
		flashButton.setOnClickListener(mainClickListener);
		normalTalkButton.setOnClickListener(mainClickListener);
		loveTalkButton.setOnClickListener(mainClickListener);
		birthdayTalkButton.setOnClickListener(mainClickListener);
		clockTalkButton.setOnClickListener(mainClickListener);
		calendarTalkButton.setOnClickListener(mainClickListener);
		customTalkButton.setOnClickListener(mainClickListener);
		editAcceptButton.setOnClickListener(mainClickListener);
		editCancelButton.setOnClickListener(mainClickListener);
		whiteColorButton.setOnClickListener(mainClickListener);
		yellowColorButton.setOnClickListener(mainClickListener);
		orangeColorButton.setOnClickListener(mainClickListener);
		redColorButton.setOnClickListener(mainClickListener);
		pinkColorButton.setOnClickListener(mainClickListener);
		blueColorButton.setOnClickListener(mainClickListener);
		greenColorButton.setOnClickListener(mainClickListener);
		blackColorButton.setOnClickListener(mainClickListener);
		normalTypeButton.setOnClickListener(mainClickListener);
		fatTypeButton.setOnClickListener(mainClickListener);
		magicTypeButton.setOnClickListener(mainClickListener);
		threeDTypeButton.setOnClickListener(mainClickListener);
		transparentTypeButton.setOnClickListener(mainClickListener);
		normalFontButton.setOnClickListener(mainClickListener);
		audiowideFontButton.setOnClickListener(mainClickListener);
		devonshireFontButton.setOnClickListener(mainClickListener);
		dynalightFontButton.setOnClickListener(mainClickListener);
		jimNightFontButton.setOnClickListener(mainClickListener);
		justMeFontButton.setOnClickListener(mainClickListener);
		kaushanFontButton.setOnClickListener(mainClickListener);
		sonsieFontButton.setOnClickListener(mainClickListener);
		yikesFontButton.setOnClickListener(mainClickListener);
		hateComicSansFontButton.setOnClickListener(mainClickListener);
		mizikeFontButton.setOnClickListener(mainClickListener);
		comicBookFontButton.setOnClickListener(mainClickListener);
		fooFontButton.setOnClickListener(mainClickListener);
		futuraFontButton.setOnClickListener(mainClickListener);
		smallSizeButton.setOnClickListener(mainClickListener);
		normalSizeButton.setOnClickListener(mainClickListener);
		largeSizeButton.setOnClickListener(mainClickListener);
		flashOffButton.setOnClickListener(mainClickListener);
		flashAutoButton.setOnClickListener(mainClickListener);
		flashOnButton.setOnClickListener(mainClickListener);
		resolution1024Button.setOnClickListener(mainClickListener);
		resolution800Button.setOnClickListener(mainClickListener);
		resolution640Button.setOnClickListener(mainClickListener);
		shareButton.setOnClickListener(mainClickListener);
		
		shareAcceptButton.setOnClickListener(mainClickListener);
		shareCancelButton.setOnClickListener(mainClickListener);
		shareEditButton.setOnClickListener(mainClickListener);
		sharePrintButton.setOnClickListener(mainClickListener);
		
		addCloudButton.setOnClickListener(mainClickListener);
	}

	private void clearClickListeners()
	{
		// Detaches listeners so taps do nothing while a picture is taken or exported;
		// setClickListeners attaches them again.
		cameraButton.setOnClickListener(null);
		talkButton.setOnClickListener(null);
		talkSetupButton.setOnClickListener(null);
		bubbleFormatButton.setOnClickListener(null);
		helpButton.setOnClickListener(null);
		lockButton.setOnClickListener(null);
		talkOriginalButton.setOnClickListener(null);
		cameraSwitchButton.setOnClickListener(null);
		resolutionButton.setOnClickListener(null);
		flashButton.setOnClickListener(null);
		normalTalkButton.setOnClickListener(null);
		loveTalkButton.setOnClickListener(null);
		birthdayTalkButton.setOnClickListener(null);
		clockTalkButton.setOnClickListener(null);
		calendarTalkButton.setOnClickListener(null);
		customTalkButton.setOnClickListener(null);
		editAcceptButton.setOnClickListener(null);
		editCancelButton.setOnClickListener(null);
		whiteColorButton.setOnClickListener(null);
		yellowColorButton.setOnClickListener(null);
		orangeColorButton.setOnClickListener(null);
		redColorButton.setOnClickListener(null);
		pinkColorButton.setOnClickListener(null);
		blueColorButton.setOnClickListener(null);
		greenColorButton.setOnClickListener(null);
		blackColorButton.setOnClickListener(null);
		normalTypeButton.setOnClickListener(null);
		fatTypeButton.setOnClickListener(null);
		magicTypeButton.setOnClickListener(null);
		threeDTypeButton.setOnClickListener(null);
		transparentTypeButton.setOnClickListener(null);
		normalFontButton.setOnClickListener(null);
		fooFontButton.setOnClickListener(null);
		futuraFontButton.setOnClickListener(null);
		yikesFontButton.setOnClickListener(null);
		hateComicSansFontButton.setOnClickListener(null);
		mizikeFontButton.setOnClickListener(null);
		comicBookFontButton.setOnClickListener(null);
		smallSizeButton.setOnClickListener(null);
		normalSizeButton.setOnClickListener(null);
		largeSizeButton.setOnClickListener(null);
		flashOffButton.setOnClickListener(null);
		flashAutoButton.setOnClickListener(null);
		flashOnButton.setOnClickListener(null);
		resolution1024Button.setOnClickListener(null);
		resolution800Button.setOnClickListener(null);
		resolution640Button.setOnClickListener(null);
		shareButton.setOnClickListener(null);
		shareAcceptButton.setOnClickListener(null);
		shareCancelButton.setOnClickListener(null);
		shareEditButton.setOnClickListener(null);
		sharePrintButton.setOnClickListener(null);
		addCloudButton.setOnClickListener(null);
	}

	private void recycleBitmaps()
	{
		// Frees the pixel memory of both photo bitmaps and drops the photoFile reference; the file
		// on disk is not touched here.
		if (photoBitmap != null) { photoBitmap.recycle(); }
		photoBitmap = null;
		if (rawBitmap != null) { rawBitmap.recycle(); }
		rawBitmap = null;
		photoFile = null;
	}

	private void showControlLayouts()
	{
		// Restores the camera-mode controls and hides the share bar, undoing what pictureCallback
		// shows.
		mainLayout.setVisibility(View.VISIBLE);
		sideLayout.setVisibility(View.VISIBLE);
		secondaryFirstLayout.setVisibility(View.VISIBLE);
		secondarySecondLayout.setVisibility(View.VISIBLE);
		shareLayout.setVisibility(View.GONE);
	}

	public int getCameraDisplayRotation(Activity activity, int cameraIdx)
	{
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(cameraIdx, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		// Converts the display rotation constant to degrees for the orientation formula below.
		switch (rotation)
		{
			case Surface.ROTATION_0:
				degrees = 0;
				break; //Natural orientation
			case Surface.ROTATION_90:
				degrees = 90;
				break; //Landscape left
			case Surface.ROTATION_180:
				degrees = 180;
				break;//Upside down
			case Surface.ROTATION_270:
				degrees = 270;
				break;//Landscape right
		}
		int rotate;
		// Front camera
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// Front example: a sensor orientation of 270 at display 0 gives 270, and the mirror
			// compensation turns it into 90.
			rotate = (info.orientation + degrees) % 360;
			rotate = (360 - rotate) % 360;  // compensate the mirror
		}
		else
		{  // Back-facing
			// Back example: a sensor orientation of 90 at display 90 gives (90 - 90 + 360) % 360 =
			// 0.
			rotate = (info.orientation - degrees + 360) % 360;
		}

		return rotate;
	}

	// Load bitmap from the path
	public Bitmap loadBitmap(Context context, Uri uri) throws IOException
	{
		// Decodes the photo at resolutionWidth, then rotates it by cropOffsets[0], flipping when
		// cropOffsets[1] is 0.
		boolean useFlip = false;
		if (cropOffsets[1] == 0) { useFlip = true; }
		return ImageUtils.rotateBitmap(ImageUtils.decodeScaledBitmap(memoryClass, uri, context, resolutionWidth, Bitmap.Config.ARGB_8888), cropOffsets[0], useFlip, true);
	}

	// Shares the file through the system chooser.
	public void shareFile(File file)
	{
		// Signature and subject come from the default shared preferences, with resource defaults.
		String defaultSignature = getResources().getString(R.string.preferences_signature_default_value);
		String defaultSubject   = getResources().getString(R.string.preferences_subject_default_value);
		
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String signature = sPref.getString("APP_PREFERENCES_SIGNATURE", defaultSignature);
		String subject = sPref.getString("APP_PREFERENCES_SUBJECT", defaultSubject);
		
		// Inserting into MediaStore gives a content uri that receiving apps can open.
		ContentValues values = new ContentValues(2);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpg");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		
		share.putExtra(android.content.Intent.EXTRA_TEXT, signature);
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		// Request code 1 lets onActivityResult restore the camera controls when the chooser
		// returns.
		startActivityForResult(Intent.createChooser(share, getResources().getText(R.string.share_talk_via)), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Controls are restored for any result code, whether or not something was shared.
		if (requestCode == 1) showControlLayouts();
	}

	@Override
	public void onBackPressed()
	{
		// With no panel or share bar open, back exits or shows the rate prompt. With the share bar
		// open, it discards the photo. Otherwise it closes every panel and deselects its button.
		if (editTalkLayout.getVisibility() == View.GONE
			&& bubbleFormatLayout.getVisibility() == View.GONE
			&& talkSetupLayout.getVisibility() == View.GONE
			&& flashLayout.getVisibility() == View.GONE
			&& resolutionLayout.getVisibility() == View.GONE
			&& shareLayout.getVisibility() == View.GONE
			)
		{
			// Example: with startCount at 4, the rate dialog shows, the count goes to 0 and then
			// 1, and the activity stays open; the rate dialog buttons decide whether it finishes.
			if (showEvaluation)
			{
				if (startCount >= 4)
				{
					showRateDialog();
					startCount = 0;
				}
				else
				{
					super.onBackPressed();
				}
				startCount++;
			}
			else
			{
				super.onBackPressed();
			}
		}
		else if (shareLayout.getVisibility() != View.GONE) {
			discardPhoto();
		}
		else
		{
			editTalkLayout.setVisibility(View.GONE);
			bubbleFormatLayout.setVisibility(View.GONE);
			talkSetupLayout.setVisibility(View.GONE);
			flashLayout.setVisibility(View.GONE);
			resolutionLayout.setVisibility(View.GONE);
			cameraButton.setSelected(false);
			flashButton.setSelected(false);
			resolutionButton.setSelected(false);
			bubbleFormatButton.setSelected(false);
			talkSetupButton.setSelected(false);
		}
	}

	//// onCreate()
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Full screen without a title, and the screen stays on while the camera is in use.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Read before photoWidth is chosen below.
		memoryClass = activityManager.getMemoryClass(); // in MB.

		setContentView(R.layout.main);

		loadPreferences();

		// Devices with 24 MB or more of heap get the 800-wide preview; others get 320.
		if (memoryClass >= 24)
		{
			photoWidth = highMemoryWidth;
		}else{
			photoWidth = tinyWidth;
		}

		// Records who launched the activity. The stored intent later decides which share-bar
		// buttons the shutter hides and what the accept button does.
		launchIntent = getIntent();
		if (launchIntent != null)
        {
			Bundle extras = launchIntent.getExtras();
			if (extras != null){
				String extraString = extras.getString("com.evrivio.from");
				if (extraString != null){
					AnalyticsTracker.trackEvent("intent_action", "lunch_only", "started_from_" + extraString, null);
				}
			}

			String launchAction = launchIntent.getAction();
			if (launchAction != null)
			{
				if (launchAction.equals(MediaStore.ACTION_IMAGE_CAPTURE))
				{
					//ACTION_IMAGE_CAPTURE is called from other activity for intent.
					ComponentName callingApp = getCallingActivity();
					AnalyticsTracker.trackEvent("intent_action", "image_capture", "started_from_" + ((callingApp != null) ? callingApp.getPackageName() : ""), null);
				}
			}
        }

		FrameLayout controlFrame = (FrameLayout) findViewById(R.id.control_view);
		controlPanelView = getLayoutInflater().inflate(R.layout.control_panel, null);
		controlFrame.addView(controlPanelView);
		
		
		talkText = loadTalkText(1);
		// Surface callbacks are registered now, but the preview view is added to the layout only
		// in onResume after the camera opens, so surfaceCreated finds a camera.
		cameraPreview = new CameraPreview(this);
		surfaceHolder = cameraPreview.getHolder();
		surfaceHolder.addCallback(cameraPreview);
		// Push buffers are required for camera preview surfaces on old Android versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mainLayout = (LinearLayout) findViewById(R.id.lll1_main);
		sideLayout = (LinearLayout) findViewById(R.id.lll1_main_side);
		secondaryFirstLayout = (LinearLayout) findViewById(R.id.lll1_main_secondary_first);
		secondarySecondLayout = (LinearLayout) findViewById(R.id.lll1_main_secondary_second);
		cameraButton = (ImageButton) findViewById(R.id.btl1_camera);
		talkButton = (ImageButton) findViewById(R.id.btl1_talk);
		talkSetupButton = (ImageButton) findViewById(R.id.btl1_talksetup);
		bubbleFormatButton = (ImageButton) findViewById(R.id.btl1_bblformat);
		helpButton = (ImageButton) findViewById(R.id.btl1_help);
		lockButton = (ImageButton) findViewById(R.id.btl1_lock);
		talkOriginalButton = (ImageButton) findViewById(R.id.btl1_talkandoriginal);
		shareLayout = (LinearLayout) findViewById(R.id.lll1_share);
		shareCancelButton = (ImageButton) findViewById(R.id.btl1s_cancel);
		shareAcceptButton = (ImageButton) findViewById(R.id.btl1s_accept);
		shareButton = (ImageButton) findViewById(R.id.btl1s_share);
		shareEditButton = (ImageButton) findViewById(R.id.btl1s_edit);
		sharePrintButton = (ImageButton) findViewById(R.id.btl1s_print);
		// Printing through PrintHelper needs system print support, which arrived with KitKat, so
		// the print button is hidden below it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			sharePrintButton.setVisibility(View.GONE);
		}
		cameraSwitchButton = (ImageButton) findViewById(R.id.btl1_camera_switch);
		resolutionButton = (ImageButton) findViewById(R.id.btl1_camera_resolution);
		flashButton = (ImageButton) findViewById(R.id.btl1_camera_flash);
		talkSetupLayout = (LinearLayout) findViewById(R.id.lll2_talksetup);
		normalTalkButton = (ImageButton) findViewById(R.id.btl2_talk_normal);
		loveTalkButton = (ImageButton) findViewById(R.id.btl2_talk_love);
		birthdayTalkButton = (ImageButton) findViewById(R.id.btl2_talk_birthday);
		clockTalkButton = (ImageButton) findViewById(R.id.btl2_talk_clock);
		calendarTalkButton = (ImageButton) findViewById(R.id.btl2_talk_calendar);
		customTalkButton = (ImageButton) findViewById(R.id.btl2_talk_custom);
		editTalkLayout = (LinearLayout) findViewById(R.id.lll2_edittalk);
		talkEditText = (EditText) findViewById(R.id.etl2_edittalk);
		editAcceptButton = (ImageButton) findViewById(R.id.btl2_edittalk_accept);
		editCancelButton = (ImageButton) findViewById(R.id.btl2_edittalk_cancel);
		talkRadio = (RadioButton) findViewById(R.id.rtl2_edittalk_talkbbl);
		thinkRadio = (RadioButton) findViewById(R.id.rtl2_edittalk_thinkbbl);
		screamRadio = (RadioButton) findViewById(R.id.rtl2_edittalk_screambbl);
		bubbleFormatLayout = (LinearLayout) findViewById(R.id.lll2_bblformat);
		whiteColorButton = (ImageButton) findViewById(R.id.btl2_bblformat_normal_white);
		yellowColorButton = (ImageButton) findViewById(R.id.btl2_bblformat_normal_yellow);
		orangeColorButton = (ImageButton) findViewById(R.id.btl2_bblformat_normal_orange);
		redColorButton = (ImageButton) findViewById(R.id.btl2_bblformat_normal_red);
		pinkColorButton = (ImageButton) findViewById(R.id.btl2_bblformat_normal_pink);
		blueColorButton = (ImageButton) findViewById(R.id.btl2_bblformat_normal_blue);
		greenColorButton = (ImageButton) findViewById(R.id.btl2_bblformat_normal_green);
		blackColorButton = (ImageButton) findViewById(R.id.btl2_bblformat_normal_black);
		normalTypeButton = (ImageButton) findViewById(R.id.btl2_bbltype_normal);
		fatTypeButton = (ImageButton) findViewById(R.id.btl2_bbltype_fat);
		magicTypeButton = (ImageButton) findViewById(R.id.btl2_bbltype_magic);
		threeDTypeButton = (ImageButton) findViewById(R.id.btl2_bbltype_3d);
		transparentTypeButton = (ImageButton) findViewById(R.id.btl2_bbltype_transparent);
		normalFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_normal);
		audiowideFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_audiowide);
		devonshireFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_devonshire);
		dynalightFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_dynalight);
		jimNightFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_jimnight);
		justMeFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_justme);
		kaushanFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_kaushan);
		sonsieFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_sonsie);
		yikesFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_yikes);
		hateComicSansFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_hatecomicsans);
		mizikeFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_mizike);
		comicBookFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_comicbook);
		fooFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_foo);
		futuraFontButton = (ImageButton) findViewById(R.id.btl2_bblfont_futurahandwritten);
		smallSizeButton = (ImageButton) findViewById(R.id.btl2_bblfont_size_small);
		normalSizeButton = (ImageButton) findViewById(R.id.btl2_bblfont_size_normal);
		largeSizeButton = (ImageButton) findViewById(R.id.btl2_bblfont_size_large);
		flashLayout = (LinearLayout) findViewById(R.id.lll3_flash);
		flashOffButton = (ImageButton) findViewById(R.id.btl3_flash_off);
		flashAutoButton = (ImageButton) findViewById(R.id.btl3_flash_auto);
		flashOnButton = (ImageButton) findViewById(R.id.btl3_flash_on);
		resolutionLayout = (LinearLayout) findViewById(R.id.lll3_resolution);
		resolution1024Button = (ImageButton) findViewById(R.id.btl3_resolution_1024);
		resolution800Button = (ImageButton) findViewById(R.id.btl3_resolution_800);
		resolution640Button = (ImageButton) findViewById(R.id.btl3_resolution_640);
		facePointLayout = (RelativeLayout) findViewById(R.id.rll1_point_face);
		addCloudButton = (Button) findViewById(R.id.btn1_add_cloud_manually);
		// Talk mode starts as smile on every create, whatever loadPreferences restored.
		talkIcon = R.drawable.ic_talk_smile;  // Default talk style is smile.

		talkText = loadTalkText(1);
		previousTalkText = talkText;

		//// Ad creation
		// Create an ad.
		adView = new AdView(this);
		adView.setAdUnitId(StringDecoder.decode("0788944A4DC6036AE9C1ABBD363077FDF6777EFD3C3DB8C87B82FE373BBCCA7E7FFA3238BBC68283FE373AC1C6"));
		adView.setAdSize(AdSize.SMART_BANNER);

		// Create an ad request with test devices.
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("3508ADC5193E510BB54B0866C1E778E1")
			.addTestDevice("9801D613D075A2708897CBF21BA91C13")
			.addTestDevice("3D9A2B41CDD3742D09C14D8407782326")
			.build();

		adView.setMinimumWidth(AdSize.SMART_BANNER.getWidthInPixels(this));
		adView.setMinimumHeight(AdSize.SMART_BANNER.getHeightInPixels(this));
		((FrameLayout) findViewById(R.id.adFrame)).addView(adView);
		// The ad view is made visible only after an ad has loaded; a failed load leaves it as it
		// was.
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int errorCode)
			{
			}

			@Override
			public void onAdLoaded()
			{
				adView.setVisibility(View.VISIBLE);
			}
		});

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
		
		talkButton.setImageDrawable(getResources().getDrawable(talkIcon));
		talkEditText.clearFocus(); //Disable auto launch of soft keyboard.

		// showQuickHelp here is the static flag; the call is the method of the same name that
		// builds the dialog.
		if (showQuickHelp == 1)
		{
			showQuickHelp();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Settings are saved before the ad view is torn down.
		savePreferences();
		
		if (adView != null)
		{
		    adView.removeAllViews();
		    adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// talkTextReady is reset so detection can run after resume even if the pause arrived
		// mid-frame. The camera is released, and the preview and overlay are removed so onResume
		// can add fresh ones.
		adView.pause();

		talkTextReady = true;
		
		releaseCamera();

		((FrameLayout) findViewById(R.id.camera_view)).removeAllViews();
		clearClickListeners();

		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Opens the preferred facing and falls back to the other one, updating cameraFacing to
		// match.
		if (hasCamera())
		{
			if (cameraFacing == 2)
			{
				camera = openBackCamera();
				if (camera == null)
				{
					camera = openFrontCamera();
					cameraFacing = 1;
				}
			}
			else if (cameraFacing == 1)
			{
				camera = openFrontCamera();
				if (camera == null)
				{
					camera = openBackCamera();
					cameraFacing = 2;
				}
			}

			if (camera != null)
			{
				if (Build.VERSION.SDK_INT >= 17)
				{
					android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
					android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);
					// Only cameras that allow disabling the shutter sound get this call, and it
					// needs API 17.
					if (cameraInfo.canDisableShutterSound){
						camera.enableShutterSound(true);
					}
				}
				
				//Check the display rotation
				displayRotation = getCameraDisplayRotation(MainActivity.this, cameraId);

				int layoutViewWidth = 0;
				int layoutViewHeight = 0;
				// Display size used only to seed the smoothing positions near the screen centre.
				if (Build.VERSION.SDK_INT < 13)
				{
					layoutViewHeight = getWindowManager().getDefaultDisplay().getHeight();
					layoutViewWidth = getWindowManager().getDefaultDisplay().getWidth();
				}
				else
				{
					Point size = new Point();
					getWindowManager().getDefaultDisplay().getSize(size);
					layoutViewWidth = size.x;
					layoutViewHeight = size.y;
				}

				cameraParams = camera.getParameters();
				cameraSettings = new CameraConfigurator(cameraParams);
				// Asks for a preview of at least photoWidth by 0.75 of that (800 by 600), and a
				// picture of at least resolutionWidth by 0.75 of that. Preview frames arrive as
				// NV21, the format onPreviewFrame decodes.
				cameraSettings.choosePreviewSizeAtLeast(photoWidth, Math.round(photoWidth * 0.75f), 0);
				cameraSettings.choosePictureSizeAtLeast(resolutionWidth, Math.round(resolutionWidth * 0.75f), 0);
				cameraParams.setPreviewFormat(ImageFormat.NV21);
				cameraParams.setPictureFormat(ImageFormat.JPEG);
				cameraParams.setJpegQuality(90);

				updateResolutionIcon(resolutionWidth);

				if (cameraSettings.hasFlashSupport())
				{
					// Tries the saved flash mode, then on, then off, and shows the icon of the
					// mode that was actually set.
					updateFlashIcon(cameraSettings.setFirstSupportedFlashMode(flashMode, Parameters.FLASH_MODE_ON, Parameters.FLASH_MODE_OFF));
					flashButton.setVisibility(View.VISIBLE);
				}
				else
				{
					flashButton.setVisibility(View.GONE);
				}

				List<String> currentFocusModes = cameraParams.getSupportedFocusModes();
				if (currentFocusModes != null && currentFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{// Autofocus mode
					cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
				camera.setParameters(cameraParams);

				camera.setDisplayOrientation(displayRotation);

				// The size is read back because the camera may choose a size other than the one
				// requested.
				previewWidth = camera.getParameters().getPreviewSize().width;
				previewHeight = camera.getParameters().getPreviewSize().height;
				
				adjustPreviewLayout(previewWidth, previewHeight, displayRotation);
				// Gives detectBitmap a value before the first frame; pictureCallback passes it to
				// matchOrientation.
				detectBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565); //Pre start detect bitmap.
				
				// Smoothing starts near the centre, with the mouth 30 pixels below and the bubble
				// 30 pixels above, so the first bubble glides from there toward the face.
				mouthStartX = layoutViewWidth / 2;
		        mouthStartY = layoutViewHeight / 2 + 30;
				cloudSmoothX = layoutViewWidth / 2;
		        cloudSmoothY = layoutViewHeight / 2 - 30;

				updateTalkOriginalIcon(talkAndOriginal);

				try
				{
					// A new overlay is built on every resume, because onPause removed the old one
					// from the frame.
					overlayView = new OverlayView(this);
				}
				catch (IOException e)
				{
					AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint7", getApplication());
				}
				FrameLayout cameraFrame = (FrameLayout) findViewById(R.id.camera_view);
				
				// The preview is added first, so the overlay draws on top of it.
				cameraFrame.addView(cameraPreview);
				cameraFrame.addView(overlayView);

				setClickListeners();
			}
			else //kill ourselves if camera failed to connect
			{
				// Without an open camera the activity finishes.
				finish();
			}
			
			adView.resume();
		}
		else
		{
			showToast(this, getResources().getString(R.string.error_no_camera_detected), Toast.LENGTH_LONG);
			finish();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		EuCookieMessage.showIfEuUser(this);
	}

	@Override
	protected void onStop()
	{
		// Open dialogs are dismissed before the activity stops, and settings are saved.
		if (helpDialog != null) { helpDialog.dismiss(); }
		if (rateDialog != null) { rateDialog.dismiss(); }
		if (installDialog != null) { installDialog.dismiss(); }

		savePreferences();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}


//Dialog onClickListeners.******
	private View.OnClickListener helpClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			AnalyticsTracker.trackButtonClick(MainActivity.this.getClass().getSimpleName(), v, MainActivity.this.getApplication());
			
			switch (v.getId())
			{
				case R.id.qhButtonMoreHelp:
					//Jump to help activity
					Intent quickHelpIntent = new Intent(MainActivity.this, HelpActivity.class); 
					quickHelpIntent.putExtra("helpNum", 0);
					startActivity(quickHelpIntent);
					helpDialog.dismiss();
					break;

				case R.id.qhButtonClose:
					//Simply close
					helpDialog.dismiss();
					break;

				case R.id.qhButtonNoShowAgain:
					//Never show quick help again
					helpDialog.dismiss();
					// Persisted by savePreferences, so the quick help stays hidden on later
					// launches.
					showQuickHelp = 0;
					break;

				default:
					break;
			}
		}
	};

	private View.OnClickListener rateClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			AnalyticsTracker.trackButtonClick(MainActivity.this.getClass().getSimpleName(), v, MainActivity.this.getApplication());
			
			switch (v.getId())
			{
				case R.id.raButtonNoRate:
					//No rate. Close the dialog and exit the app.
					rateDialog.dismiss();
					// Declining once keeps the prompt enabled; startCount was already reset when
					// the dialog opened.
					finish();
					break;

				case R.id.raButtonNeverRate:
					//No rate forever.
					showEvaluation = false;
					// Never-rate turns the prompt off for good; the count is reset as well.
					startCount = 1;
					rateDialog.dismiss();
					finish();
					break;

				case R.id.raButtonYesRate:
					//Yes, rate. Open the store page, then finish the app.
					String medium = getResources().getString(R.string.version_for_market);
					// After opening the store page the prompt is turned off and the activity
					// finishes.
					MarketLinks.openCamTalksPage(MainActivity.this, medium);
					AnalyticsTracker.trackEvent("intent_action", "action_view", "raButtonYesRate_" + medium, null);
					
					showEvaluation = false;
					rateDialog.dismiss();
					finish();
					break;

				default:
					break;
			}
		}
	};

  	
	private View.OnClickListener installClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			AnalyticsTracker.trackButtonClick(MainActivity.this.getClass().getSimpleName(), v, MainActivity.this.getApplication());
			
			switch (v.getId())
			{
				case R.id.ptButtonNotNow:
					// Install opens the store page but leaves this dialog open; only "not now"
					// closes it.
					installDialog.dismiss();
					break;

				case R.id.ptButtonInstall:
					String medium = getResources().getString(R.string.version_for_market);
					MarketLinks.openPhotoTalksPage(MainActivity.this, medium);
					AnalyticsTracker.trackEvent("intent_action", "action_view", "PhotoTalksIntegration_OK_" + medium, null);
					break;

				default:
					break;
			}
		}
	};
	
	
// OnClickListeners
	private View.OnClickListener mainClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// Every tap is tracked, the soft keyboard is hidden, and exportFile is cleared before
			// the switch on the view id.
			AnalyticsTracker.trackButtonClick(MainActivity.this.getClass().getSimpleName(), v, MainActivity.this.getApplication());
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); // Hide the soft keyboard.
			imm.hideSoftInputFromWindow(talkEditText.getWindowToken(), 0);

			exportFile = null;  // Clear the exported file path.
			switch (v.getId())
			{
				/// Step 3 series clickListeners.
				//flash option buttons
				case R.id.btl3_flash_off:
					flashButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					flashMode = Parameters.FLASH_MODE_OFF;
					// Off has no fallback. On falls back to auto, and auto falls back to on. The
					// icon shows the mode actually applied, and the parameters are pushed to the
					// camera.
					updateFlashIcon(cameraSettings.setFirstSupportedFlashMode(flashMode));
					camera.setParameters(cameraSettings.getParameters());
					break;

				case R.id.btl3_flash_on:
					flashButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					flashMode = Parameters.FLASH_MODE_ON;
					updateFlashIcon(cameraSettings.setFirstSupportedFlashMode(flashMode, Parameters.FLASH_MODE_AUTO));
					camera.setParameters(cameraSettings.getParameters());
					break;

				case R.id.btl3_flash_auto:
					flashButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					flashMode = Parameters.FLASH_MODE_AUTO;
					updateFlashIcon(cameraSettings.setFirstSupportedFlashMode(flashMode, Parameters.FLASH_MODE_ON));
					camera.setParameters(cameraSettings.getParameters());
					break;

				//resolution option buttons
				case R.id.btl3_resolution_640:
					resolutionButton.setSelected(false);
					resolutionLayout.setVisibility(View.GONE);
					resolutionWidth = smallWidth;
					updateResolutionIcon(resolutionWidth);
					// Only the picture size changes; the preview keeps its size. The new size
					// applies to the next takePicture.
					cameraSettings.choosePictureSizeAtLeast(resolutionWidth, Math.round(resolutionWidth * 0.75f), 0);
					camera.setParameters(cameraSettings.getParameters());
					break;

				case R.id.btl3_resolution_800:
					resolutionButton.setSelected(false);
					resolutionLayout.setVisibility(View.GONE);
					resolutionWidth = mediumWidth;
					updateResolutionIcon(resolutionWidth);
					cameraSettings.choosePictureSizeAtLeast(resolutionWidth, Math.round(resolutionWidth * 0.75f), 0);
					camera.setParameters(cameraSettings.getParameters());
					break;

				case R.id.btl3_resolution_1024:
					resolutionButton.setSelected(false);
					resolutionLayout.setVisibility(View.GONE);
					resolutionWidth = largeWidth;
					updateResolutionIcon(resolutionWidth);
					cameraSettings.choosePictureSizeAtLeast(resolutionWidth, Math.round(resolutionWidth * 0.75f), 0);
					camera.setParameters(cameraSettings.getParameters());
					break;

				/// Step 2 series clickListeners.
				//Edit text buttons
				case R.id.btl2_edittalk_accept:
					editTalkLayout.setVisibility(View.GONE);
					talkButton.setSelected(false);
					// An empty edit field is refilled with the previous text, so the custom bubble
					// never ends up blank.
					if (talkEditText.getText().toString().equals(""))
					{
						talkEditText.setText(previousTalkText);
					}
					break;

				case R.id.btl2_edittalk_cancel:
					talkEditText.setText(previousTalkText);
					editTalkLayout.setVisibility(View.GONE);
					talkButton.setSelected(false);
					break;

				//Bubble format buttons
				case R.id.btl2_bblformat_normal_white:
					// Fill and outline colours are set in pairs; drawBubble reads them on the next
					// frame.
					bubbleBackColor = Color.WHITE;
					bubbleForeColor = Color.BLACK;
					break;

				case R.id.btl2_bblformat_normal_yellow:
					bubbleBackColor = Color.YELLOW;
					bubbleForeColor = Color.BLACK;
					break;

				case R.id.btl2_bblformat_normal_orange:
					bubbleBackColor = 0xFFFFC000;
					bubbleForeColor = Color.BLACK;
					break;

				case R.id.btl2_bblformat_normal_red:
					bubbleBackColor = Color.RED;
					bubbleForeColor = Color.WHITE;
					break;

				case R.id.btl2_bblformat_normal_pink:
					bubbleBackColor = 0xFFDB00D9;
					bubbleForeColor = Color.WHITE;
					break;

				case R.id.btl2_bblformat_normal_blue:
					bubbleBackColor = Color.BLUE;
					bubbleForeColor = Color.WHITE;
					break;

				case R.id.btl2_bblformat_normal_green:
					bubbleBackColor = 0xFF00AA00;
					bubbleForeColor = Color.WHITE;
					break;

				case R.id.btl2_bblformat_normal_black:
					bubbleBackColor = Color.BLACK;
					bubbleForeColor = Color.WHITE;
					break;

				case R.id.btl2_bbltype_normal:
					bubbleType = 1;
					break;

				case R.id.btl2_bbltype_fat:
					bubbleType = 2;
					break;

				case R.id.btl2_bbltype_magic:
					bubbleType = 3;
					break;

				case R.id.btl2_bbltype_3d:
					bubbleType = 4;
					break;

				case R.id.btl2_bbltype_transparent:
					bubbleType = 5;
					break;

				case R.id.btl2_bblfont_normal:
					// Button-to-index mapping is not in button order: for example yikes is 13 and
					// foo is 8. It must match the switch in drawBubble and the version shift in
					// sendToPhotoTalks.
					bubbleTypeface = 0;
					break;

				case R.id.btl2_bblfont_audiowide:
					bubbleTypeface = 1;
					break;

				case R.id.btl2_bblfont_devonshire:
					bubbleTypeface = 2;
					break;

				case R.id.btl2_bblfont_dynalight:
					bubbleTypeface = 3;
					break;

				case R.id.btl2_bblfont_jimnight:
					bubbleTypeface = 4;
					break;

				case R.id.btl2_bblfont_justme:
					bubbleTypeface = 5;
					break;

				case R.id.btl2_bblfont_kaushan:
					bubbleTypeface = 6;
					break;

				case R.id.btl2_bblfont_sonsie:
					bubbleTypeface = 7;
					break;

				case R.id.btl2_bblfont_yikes:
					bubbleTypeface = 13;
					break;

				case R.id.btl2_bblfont_hatecomicsans:
					bubbleTypeface = 10;
					break;

				case R.id.btl2_bblfont_mizike:
					bubbleTypeface = 12;
					break;

				case R.id.btl2_bblfont_comicbook:
					bubbleTypeface = 11;
					break;

				case R.id.btl2_bblfont_foo:
					bubbleTypeface = 8;
					break;

				case R.id.btl2_bblfont_futurahandwritten:
					bubbleTypeface = 9;
					break;

				case R.id.btl2_bblfont_size_small:
					bubbleFontSize = 18;
					break;

				case R.id.btl2_bblfont_size_normal:
					bubbleFontSize = 24;
					break;

				case R.id.btl2_bblfont_size_large:
					bubbleFontSize = 32;
					break;

				case R.id.btl2_talk_custom:
					talkIcon = R.drawable.ic_talk_custom;
					talkSetupLayout.setVisibility(View.GONE);
					talkButton.setImageDrawable(getResources().getDrawable(talkIcon));
					talkSetupButton.setSelected(false);

					// The editor is prefilled with the current text and its matching style radio
					// only when empty, so existing custom text is kept.
					if (talkEditText.getText().toString().equals(""))
					{
						talkEditText.setText(talkText);
						switch (bubbleStyle){
						case 1:
							talkRadio.setChecked(true);
							break;
						case 2:
							thinkRadio.setChecked(true);
							break;
						case 3:
							screamRadio.setChecked(true);
							break;
						}
					}
					editTalkLayout.setVisibility(View.VISIBLE);
                    showToast(MainActivity.this, getResources().getString(R.string.help_talktype_custom), Toast.LENGTH_LONG);
					break;

				case R.id.btl2_talk_birthday:
					talkIcon = R.drawable.ic_talk_birthday;
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					talkButton.setImageDrawable(getResources().getDrawable(talkIcon));
					// Text for the new mode is loaded at once, so the bubble changes without
					// pressing the talk button.
					talkText = loadTalkText(4);
		            showToast(MainActivity.this, getResources().getString(R.string.help_talktype_birthday), Toast.LENGTH_LONG);
					break;

				case R.id.btl2_talk_clock:
					talkIcon = R.drawable.ic_talk_clock;
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					talkButton.setImageDrawable(getResources().getDrawable(talkIcon));
					talkText = loadTimeTalkText(2);
		            showToast(MainActivity.this, getResources().getString(R.string.help_talktype_clock), Toast.LENGTH_LONG);
					break;

				case R.id.btl2_talk_calendar:
					talkIcon = R.drawable.ic_talk_calendar;
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					talkButton.setImageDrawable(getResources().getDrawable(talkIcon));
					talkText = loadTimeTalkText(1);
		            showToast(MainActivity.this, getResources().getString(R.string.help_talktype_calendar), Toast.LENGTH_LONG);
					break;

				case R.id.btl2_talk_normal:
					talkIcon = R.drawable.ic_talk_smile;
					talkButton.setImageDrawable(getResources().getDrawable(talkIcon));
					talkSetupButton.setSelected(false);
					talkSetupLayout.setVisibility(View.GONE);
					talkText = loadTalkText(1);
		            showToast(MainActivity.this, getResources().getString(R.string.help_talktype_smile), Toast.LENGTH_LONG);
					break;

				case R.id.btl2_talk_love:
					talkIcon = R.drawable.ic_talk_love;
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					talkButton.setImageDrawable(getResources().getDrawable(talkIcon));
					talkText = loadTalkText(2);
		            showToast(MainActivity.this, getResources().getString(R.string.help_talktype_love), Toast.LENGTH_LONG);
					break;

				// Second step
				case R.id.btl1s_edit:
					// Hands the photo on, then drops the composed bitmap. The returning steps run
					// inside sendToPhotoTalks.
					clearClickListeners();
					sendToPhotoTalks(photoFile);

					if (photoBitmap != null) { photoBitmap.recycle(); }
					photoBitmap = null;
					break;

				case R.id.btl1s_print:
					clearClickListeners();

					// The composed photo is written with lvl 1 and then scanned and printed;
					// afterwards the camera returns to live mode.
					if (!talkAndOriginal) { photoFile.delete(); } // Keep the original only if talkAndOriginal is enabled.

					//save Bitmap to media
					exportFile = saveBitmap(photoBitmap, 1);

					//print file
					if (exportFile != null)
					{
						scanMediaFile(exportFile.getAbsolutePath());
						printFile(exportFile);
					}
					if (photoBitmap != null) { photoBitmap.recycle(); }
					photoBitmap = null;

					showControlLayouts();
					setClickListeners();
					adjustPreviewLayout(previewWidth, previewHeight, displayRotation);
					try
					{
						camera.startPreview();
					}
					catch (Exception e)
					{
						AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint23", getApplication());
					}
					break;

				case R.id.btl1s_share:
					clearClickListeners();

					// After saving and scanning, the chooser opens; onActivityResult restores the
					// camera controls when it returns.
					if (!talkAndOriginal) { photoFile.delete(); } // Keep the original only if talkAndOriginal is enabled.

					//save Bitmap to media
					exportFile = saveBitmap(photoBitmap, 1);

					if (exportFile != null)
					{
						scanMediaFile(exportFile.getAbsolutePath());
						shareFile(exportFile);
					}
					if (photoBitmap != null) { photoBitmap.recycle(); }
					photoBitmap = null;
					break;

				case R.id.btl1s_cancel:
					// Discards the capture and returns to live preview through discardPhoto.
					photoFile.delete();
					discardPhoto();

					break;

				case R.id.btl1s_accept:
					// Accept has three paths: return the image to an ACTION_IMAGE_CAPTURE caller,
					// hand it to the sending app, or save it locally and resume the preview.
					clearClickListeners();

					//Tell other apps whether the photo has been taken or not.
					if (launchIntent != null)
					{
						if (launchIntent.getAction() != null)
						{
							String launchAction = launchIntent.getAction();
							if (launchAction != null)
							{
								if (launchAction.equals(MediaStore.ACTION_IMAGE_CAPTURE))
								{
									// Same keep-or-delete rule for the original as in the local
									// save path below.
									if (!talkAndOriginal) { photoFile.delete(); } // Keep the original only if talkAndOriginal is enabled.

									// Under the ACTION_IMAGE_CAPTURE contract, the caller either
									// gives EXTRA_OUTPUT to receive the JPEG, or gets a small copy
									// of the bitmap in the data extra, which outlives the recycle
									// below. The activity then finishes.
									Uri targetUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
									// With an output uri, the composed photo is written there as a
									// quality-100 JPEG. A write failure is tracked and reported
									// with a toast, and the activity still finishes.
									if (targetUri != null)
									{
										ByteArrayOutputStream outStream = new ByteArrayOutputStream();
										photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
										try {
											OutputStream stdOutStream = getContentResolver().openOutputStream(targetUri);
											stdOutStream.write(outStream.toByteArray());
											stdOutStream.close();
											MainActivity.this.setResult(RESULT_OK);
										} catch (IOException exception1) {
											AnalyticsTracker.trackException(Thread.currentThread().getName(), exception1, "exceptPoint1", getApplication());
                                            showToast(MainActivity.this, getResources().getString(R.string.error_not_enough_memory), Toast.LENGTH_LONG);
										}
										AnalyticsTracker.trackEvent("intent_action", "image_capture", "URI_response_to_other_app", null);
									}
									else
									{
										AnalyticsTracker.trackEvent("intent_action", "image_capture", "nonURI_response_to_other_app", null);
										// Without an output uri, a quarter-size copy is returned:
										// a 1024x768 photo gives 256x192.
										MainActivity.this.setResult(RESULT_OK, new Intent("inline-data").putExtra("data", Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth() / 4, photoBitmap.getHeight() / 4, true)));
									}

									if (photoBitmap != null) { photoBitmap.recycle(); }
									photoBitmap = null;

									MainActivity.this.finish();  // Exit this app. Back to other app with URI and RESULT.
									break;
								}
								else if (launchIntent.getExtras() != null)
                                {
									// When the stored sender name matches, accept hands the photo
									// back through sendToPhotoTalks instead of saving it locally.
									if (launchIntent.getExtras().containsKey("com.evrivio.from"))
									{
										String senderName = launchIntent.getExtras().getString("com.evrivio.from");
										if (senderName.equals("com.evrivio.talking.photos.TalkInPicMain")) {
                                            sendToPhotoTalks(photoFile);
                                            if (photoBitmap != null) { photoBitmap.recycle(); }
                                            photoBitmap = null;
                                            break;
                                        }
									}
                                }
							}

						}
					}

					// On the local path the original is deleted, or scanned when it is kept. The
					// composed photo then goes through the second scanner, so both scans can run
					// at once.
					if (!talkAndOriginal) { photoFile.delete(); } // Keep the original only if talkAndOriginal is enabled.
					else{
						if ((photoFile != null) && photoFile.exists())
						{
							scanMediaFile(photoFile.getAbsolutePath());
						}
					}

					//save Bitmap to media
					exportFile = saveBitmap(photoBitmap, 1);
					if (exportFile != null)
					{
						scanOtherMediaFile(exportFile.getAbsolutePath());  // Make the saved photo visible to other apps.
					}
					if (photoBitmap != null) { photoBitmap.recycle(); }
					photoBitmap = null;

					showControlLayouts();
					try
					{
						camera.startPreview();
					}
					catch (Exception e)
					{
						AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint2", getApplication());
						Log.d("ABC", "Error setting camera preview: " + e.getMessage());
					}
					setClickListeners();
					adjustPreviewLayout(previewWidth, previewHeight, displayRotation);
					break;

				case R.id.btl1_camera_switch:
					flashButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					// Toggles the facing, saves it, then restarts the activity with the same
					// intent; onResume opens the newly chosen camera.
					if (cameraFacing == 2)
					{
						cameraFacing = 1;
					}
					else{
						cameraFacing = 2;
					}

					savePreferences();  // Save the camera choice before restarting.
					Intent intent = getIntent();
					MainActivity.this.finish();
					startActivity(intent);
					break;

				case R.id.btl1_camera_resolution:
					bubbleFormatLayout.setVisibility(View.GONE);
					bubbleFormatButton.setSelected(false);
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					shareLayout.setVisibility(View.GONE);
					editTalkLayout.setVisibility(View.GONE);
					flashButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					// Closes the other panels, then toggles the resolution panel and its button's
					// selected state.
					if (resolutionLayout.getVisibility() == View.GONE)
					{
						resolutionButton.setSelected(true);
						resolutionLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						resolutionButton.setSelected(false);
						resolutionLayout.setVisibility(View.GONE);
					}
					break;

					case R.id.btl1_camera_flash:
						bubbleFormatLayout.setVisibility(View.GONE);
						bubbleFormatButton.setSelected(false);
						talkSetupLayout.setVisibility(View.GONE);
						talkSetupButton.setSelected(false);
						shareLayout.setVisibility(View.GONE);
						editTalkLayout.setVisibility(View.GONE);
						resolutionButton.setSelected(false);
						resolutionLayout.setVisibility(View.GONE);

						// Toggles the flash panel after closing the other panels.
						if (flashLayout.getVisibility() == View.GONE)
						{
							flashButton.setSelected(true);
							flashLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							flashButton.setSelected(false);
							flashLayout.setVisibility(View.GONE);
						}
						break;

				case R.id.btl1_talkandoriginal:
					talkAndOriginal = !talkAndOriginal;
					updateTalkOriginalIcon(talkAndOriginal);
					if (talkAndOriginal) {
						showToast(MainActivity.this, getResources().getString(R.string.talk_and_original_true), Toast.LENGTH_SHORT);
					}else{
						showToast(MainActivity.this, getResources().getString(R.string.talk_and_original_false), Toast.LENGTH_SHORT);
					}
					break;

				case R.id.btl1_lock:
					// Locking needs a tracked face. Unlocking clears the manual offsets, so the
					// bubble returns to its computed place.
					if (!locked){
						if (faceStability > 0){
							locked = true;
							lockedStyle = bubbleStyle;
							lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
						}
					}else{
						cloudTouchX = -1;
						cloudTouchY = -1;
						mouthTouchX = -1;
						mouthTouchY = -1;
						locked = false;
						lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlock));
					}
					break;

				case R.id.btn1_add_cloud_manually:
					// With no face, places a locked bubble at the smoothed mouth position. A
					// faceStability of 1 is enough for onDraw to draw, and because the lock skips
					// the detection branch it does not decay.
					if (faceStability == 0){
						cloudTouchX = -1;
						cloudTouchY = -1;
						mouthTouchX = -1;
						mouthTouchY = -1;
						faceX = mouthStartX;
						faceY = mouthStartY;
						locked = true;
						faceStability = 1;
						lockedStyle = bubbleStyle;
						lockButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
					}
					break;
					
				case R.id.btl1_help:
					//Jump to help activity
					bubbleFormatLayout.setVisibility(View.GONE);
					bubbleFormatButton.setSelected(false);
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					shareLayout.setVisibility(View.GONE);
					editTalkLayout.setVisibility(View.GONE);
					flashButton.setSelected(false);
					resolutionButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					resolutionLayout.setVisibility(View.GONE);

					Intent helpIntent = new Intent(MainActivity.this, HelpActivity.class);
					helpIntent.putExtra("helpNum", 0);
					startActivity(helpIntent);
					break;

				case R.id.btl1_talksetup:
					editTalkLayout.setVisibility(View.GONE);
					flashLayout.setVisibility(View.GONE);
					bubbleFormatLayout.setVisibility(View.GONE);
					bubbleFormatButton.setSelected(false);
					flashButton.setSelected(false);
					resolutionButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					resolutionLayout.setVisibility(View.GONE);
					// Toggles the talk-mode panel after closing the other panels.
					if (talkSetupLayout.getVisibility() == View.GONE)
					{
						talkSetupLayout.setVisibility(View.VISIBLE);
						talkSetupButton.setSelected(true);
					}
					else if (talkSetupLayout.getVisibility() == View.VISIBLE)
					{
						talkSetupLayout.setVisibility(View.GONE);
						talkSetupButton.setSelected(false);
					}
					break;

				case R.id.btl1_bblformat:
					editTalkLayout.setVisibility(View.GONE);
					cameraButton.setSelected(false);
					flashButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					resolutionButton.setSelected(false);
					resolutionLayout.setVisibility(View.GONE);
					// Toggles the bubble-format panel after closing the other panels.
					if (bubbleFormatLayout.getVisibility() == View.GONE)
					{
						bubbleFormatLayout.setVisibility(View.VISIBLE);
						bubbleFormatButton.setSelected(true);
					}
					else if (bubbleFormatLayout.getVisibility() == View.VISIBLE)
					{
						bubbleFormatLayout.setVisibility(View.GONE);
						bubbleFormatButton.setSelected(false);
					}
					break;

				// First step.
				case R.id.btl1_talk:
					bubbleFormatLayout.setVisibility(View.GONE);
					bubbleFormatButton.setSelected(false);
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					shareLayout.setVisibility(View.GONE);
					editTalkLayout.setVisibility(View.GONE);
					flashButton.setSelected(false);
					resolutionButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					resolutionLayout.setVisibility(View.GONE);

					// When unlocked the bubble returns to its computed place. A locked bubble
					// keeps its drag offsets.
					if (!locked){
						//When face is detected, cloud position is about the same every time. Clear the adjusted position.
						cloudTouchX = -1;
						cloudTouchY = -1;
						mouthTouchX = -1;
						mouthTouchY = -1;
					}
					
					// Saved for the edit cancel button. Custom mode does not pick new text; it
					// only shows or hides the editor.
					previousTalkText = talkText;
					switch (talkIcon)
					{
						case R.drawable.ic_talk_smile:
							talkText = pickDifferentTalk(1, talkText);
							break;

						case R.drawable.ic_talk_love:
							talkText = pickDifferentTalk(2, talkText);
							break;

						case R.drawable.ic_talk_birthday:
							talkText = pickDifferentTalk(4, talkText);
							break;

						case R.drawable.ic_talk_clock:
							talkText = pickDifferentTimedTalk(2, talkText);
							break;

						case R.drawable.ic_talk_calendar:
							talkText = pickDifferentTimedTalk(1, talkText);
							break;

						case R.drawable.ic_talk_custom:
							if (editTalkLayout.getVisibility() == View.GONE)
							{
								editTalkLayout.setVisibility(View.VISIBLE);
							}
							else
							{
								editTalkLayout.setVisibility(View.GONE);
							}
							break;
					}
					break;

				case R.id.btl1_camera:
					// Listeners stay cleared until pictureCallback finishes, so no second capture
					// or panel change can start during processing.
					clearClickListeners();
					
					facePointLayout.setVisibility(View.GONE);
					
					bubbleFormatLayout.setVisibility(View.GONE);
					bubbleFormatButton.setSelected(false);
					talkSetupLayout.setVisibility(View.GONE);
					talkSetupButton.setSelected(false);
					editTalkLayout.setVisibility(View.GONE);
					flashButton.setSelected(false);
					resolutionButton.setSelected(false);
					flashLayout.setVisibility(View.GONE);
					resolutionLayout.setVisibility(View.GONE);
					
					// Share, edit and print are hidden when the activity serves an
					// ACTION_IMAGE_CAPTURE caller or the matching sender, since accept handles the
					// photo then.
					shareButton.setVisibility(View.VISIBLE);
					if (launchIntent != null)
					{
						if (launchIntent.getAction() != null)
						{
							String currentIntentAction = launchIntent.getAction();
							if (currentIntentAction != null)
							{
								if (currentIntentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE))
								{
									shareButton.setVisibility(View.GONE);
									shareEditButton.setVisibility(View.GONE);
									sharePrintButton.setVisibility(View.GONE);
								}
								else if (launchIntent.getExtras() != null)
                        		{
									if (launchIntent.getExtras().containsKey("com.evrivio.from"))
									{
										String senderName = launchIntent.getExtras().getString("com.evrivio.from");
										if (senderName.equals("com.evrivio.talking.photos.TalkInPicMain"))
										{
											shareButton.setVisibility(View.GONE);
											shareEditButton.setVisibility(View.GONE);
											sharePrintButton.setVisibility(View.GONE);
										}
									}
                        		}
							}
						}
					}
					// Only the JPEG callback is given. takePicture stops the preview, and later
					// handlers restart it.
					camera.takePicture(null, null, pictureCallback);
					break;
			}
		}
	};

	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			// lvl 0 takes a new timestamp, so each capture gets its own pair of file names.
			photoFile = createMediaFile(0);
			if (photoFile == null){
				Log.d("ABC", "Error creating media file, check storage permissions: ");
				// takePicture stopped the preview and the shutter cleared the listeners.
				camera.startPreview();
				setClickListeners();
			}else{
				try{
					// The raw camera JPEG is written first so it can be decoded from a file uri.
					// Write failures are tracked, and decoding below is still attempted.
					FileOutputStream fos = new FileOutputStream(photoFile);
					fos.write(data);
					fos.flush();
					fos.close();
					
					Log.d("ABC", "File stored.");

				}catch (FileNotFoundException e){
					AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint4", getApplication());
					Log.d("ABC", "File not found: " + e.getMessage());
				}catch (IOException e){
					AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint5", getApplication());
					Log.d("ABC", "Error accessing file: " + e.getMessage());
				}
				
				try
				{
					// The decoded photo is compared with the upright detection frame to find its
					// rotation and flip; loadBitmap then decodes it again with those applied.
					cropOffsets = ImageUtils.matchOrientation(detectBitmap,
							ImageUtils.decodeScaledBitmap(memoryClass, Uri.fromFile(photoFile), MainActivity.this, resolutionWidth, Bitmap.Config.ARGB_8888));
					rawBitmap = loadBitmap(MainActivity.this, Uri.fromFile(photoFile));
				}
				catch (IOException e)
				{
					AnalyticsTracker.trackException(Thread.currentThread().getName(), e, "exceptPoint6", getApplication());
				}

				// A mutable copy receives the bubble and banner, so rawBitmap stays untouched. A
				// failed decode leaves both null.
				photoBitmap = (rawBitmap != null) ? rawBitmap.copy(ImageUtils.configOf(rawBitmap), true) : null;
				if (photoBitmap != null)
				{
					// The camera JPEG is replaced by the upright bitmap, saved before any bubble
					// is drawn, so the kept original has no bubble. saveBitmap with lvl 0 takes a
					// new timestamp here.
					photoFile.delete();
					photoFile = saveBitmap(photoBitmap, 0);
					
					// Fit the preview area to the photo.
					adjustPreviewLayout(photoBitmap.getWidth(), photoBitmap.getHeight(), 0);
					
					Canvas canvas = new Canvas(photoBitmap);
					Rect imageRect = new Rect();
					imageRect.set(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
					
					// The overlay is treated as a centred crop of the photo, scaled by the smaller
					// ratio. For a 1600x1200 photo on a 1000x600 overlay, wR is 1.6 and hR is 2,
					// so the scale is 1.6 and offsetY is (1200 - 960) / 2 = 120; overlay point
					// 500, 300 maps to 800, 600.
					float wR = imageRect.width() / (float)overlayView.getWidth();
					float hR = imageRect.height() / (float)overlayView.getHeight();
					
					float scale = 1;
					float offsetX = 0;
					float offsetY = 0;
					
					if (wR > hR) 
					{
						scale = hR;
						offsetX = (imageRect.width() - overlayView.getWidth()*scale) / 2;
					}
					else
					{
						scale = wR;
						offsetY = (imageRect.height() - overlayView.getHeight()*scale) / 2;
					}
					
					// The bubble is drawn only when a face is tracked and text exists. Smoothing
					// is off because doingFaceDetect is false, and the scale comes from the photo
					// size.
					if (faceStability > 0 && talkText.length() >= 1){
						cloudBubble = new TalkBubble(1, computeScale(imageRect.width(), imageRect.height()), 20.0f, 1.0f, 255, Color.WHITE, Color.BLACK, 1);
						drawBubble(cloudBubble, imageRect, scale, offsetX, offsetY, talkText, bubbleStyle, false);
						cloudBubble.draw(canvas);
					}
					else
					{
						cloudBubble = null;
					}
					
					// The banner is drawn twice, in translucent white and then translucent black
					// one pixel up and left, giving shadowed small text near the bottom-right
					// corner.
					TextPaint banner = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
					banner.setTextSize(11.0f);
					banner.setAntiAlias(true);
					
					banner.setColor(Color.argb(120, 255, 255, 255));
					canvas.drawText(getResources().getString(R.string.photo_banner),
							imageRect.width() - banner.measureText(getResources().getString(R.string.photo_banner)) - 10.0f,
							imageRect.height() - 11,
							banner);
					
					banner.setColor(Color.argb(120, 0, 0, 0));
					canvas.drawText(getResources().getString(R.string.photo_banner),
							imageRect.width() - banner.measureText(getResources().getString(R.string.photo_banner)) - 11.0f,
							imageRect.height() - 12,
							banner);

					// Switches to share mode; onDraw now shows photoBitmap instead of the live
					// bubble.
					mainLayout.setVisibility(View.GONE);
					sideLayout.setVisibility(View.GONE);
					secondaryFirstLayout.setVisibility(View.GONE);
					secondarySecondLayout.setVisibility(View.GONE);
					shareLayout.setVisibility(View.VISIBLE);

					overlayView.invalidate();
				}
                else {
                    // When decoding fails, the preview restarts and an out-of-memory toast is
                    // shown; the controls stay in camera mode.
                    camera.startPreview();
					showToast(MainActivity.this, getResources().getString(R.string.error_not_enough_memory), Toast.LENGTH_LONG);
                }

				// Buttons cleared when the shutter was pressed come back only once the photo is
				// handled, so no second picture can start while this one is processed.
				setClickListeners();
			}
		}
	};
}
