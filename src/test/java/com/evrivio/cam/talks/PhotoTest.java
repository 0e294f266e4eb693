/*
 * Drives the whole photo flow on the simulated device: a face is shown, a photo is taken, and each
 * review button is pressed. It checks which files end up in the photo folder, what gets scanned,
 * what result or intent leaves the activity, and that the live preview resumes. A provider
 * registered under the media store's authority records scan requests, and installed packages
 * decide whether edit and hand-back find the companion app.
 */
package com.evrivio.cam.talks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 12, 13, 14 and 18: the photo, its review and where it goes. */
public class PhotoTest extends DeviceTestBase {

	/** The device's media store: it records the files it is asked to scan. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so the test can read what the provider instance recorded. It is synchronized
		 * because, as the polling in assertScanned allows, scans may arrive on another thread
		 * after a click returns; it is cleared before every test.
		 */
		static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
			return out;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "1");
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUpMediaStore() {
		MediaStoreProvider.scanned.clear();
		// Registering for MediaStore.AUTHORITY makes the app's media store requests reach this
		// provider instead of the platform's.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	private void installPhotoTalks(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.evrivio.talking.photos";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The version code decides the outcome: 30 is accepted by edit and hand-back, while 10
		// gets the update dialog.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void faceAndPhoto() {
		// Two frames pass so the bubble is up before the shot.
		FaceFinder.face = new float[] {65, 87, 20};
		frame();
		frame();
		takePhoto();
	}

	private void assertLiveAgain() {
		assertEquals(View.GONE, activity.findViewById(R.id.lll1_share).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll1_main).getVisibility());
		// The camera must be previewing again and the shutter must have its listener back, so
		// another photo can be taken.
		assertTrue(shadowOf(JpegCamera.current).isPreviewing());
		assertTrue(activity.findViewById(R.id.btl1_camera).hasOnClickListeners());
	}

	private void assertScanned(String name) throws InterruptedException {
		String path = new File(new File(Environment.getExternalStorageDirectory(), "CamTalks"), name).getAbsolutePath();
		// Polls up to 100 times 20 ms, about two seconds, since the scan may be recorded after the
		// click returns.
		for (int i = 0; i < 100 && !MediaStoreProvider.scanned.contains(path); i++) {
			Thread.sleep(20);
		}
		// If the path never appears, the message shows what was scanned.
		assertTrue(MediaStoreProvider.scanned.toString(), MediaStoreProvider.scanned.contains(path));
	}

	@Test
	public void photoGetsTheBubbleAndIsShownForReview() {
		start();
		faceAndPhoto();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll1_share).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.lll1_main).getVisibility());
		assertEquals(1, photos().size());
		// Before any review choice, only the original, named by a prefix and a stamp, is in the
		// folder.
		assertTrue(photos().get(0).startsWith("CamTalksOriginal_"));
		// The overlay shows the photo (grey) with the bubble drawn in (white).
		Bitmap shown = draw();
		assertTrue(count(shown, Color.GRAY) > 1000);
		assertTrue(count(shown, Color.WHITE) > 200);
		assertEquals(View.GONE, activity.findViewById(R.id.rll1_point_face).getVisibility());
	}

	@Test
	public void acceptSavesTheTalkPhotoAndScansIt() throws Exception {
		start();
		faceAndPhoto();
		// The stamp is reused: after accept, the talk photo is expected under the same stamp with
		// the CamTalks_ prefix, and the original is gone.
		String stamp = photos().get(0).substring("CamTalksOriginal_".length());
		click(R.id.btl1s_accept);
		assertEquals(Arrays.asList("CamTalks_" + stamp), photos());
		assertScanned("CamTalks_" + stamp);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.successful_store_to_sd)));
		Bitmap saved = BitmapFactory.decodeFile(new File(new File(Environment.getExternalStorageDirectory(), "CamTalks"), "CamTalks_" + stamp).getPath());
		// Saved at 800 wide, the picture width this device's camera uses, with the bubble drawn
		// in.
		assertEquals(800, saved.getWidth());
		assertTrue(count(saved, Color.WHITE) > 500);
		assertLiveAgain();
	}

	@Test
	public void talkAndOriginalKeepsThePlainPhotoToo() throws Exception {
		start();
		click(R.id.btl1_talkandoriginal);
		assertEquals(R.drawable.ic_talk_and_original_photo, icon(R.id.btl1_talkandoriginal));
		assertEquals(app.getString(R.string.talk_and_original_true), ShadowToast.getTextOfLatestToast());
		faceAndPhoto();
		String stamp = photos().get(0).substring("CamTalksOriginal_".length());
		click(R.id.btl1s_accept);
		// With the option on, the original stays beside the talk photo and is scanned as well.
		assertEquals(Arrays.asList("CamTalksOriginal_" + stamp, "CamTalks_" + stamp), photos());
		assertScanned("CamTalksOriginal_" + stamp);
		click(R.id.btl1_talkandoriginal);
		assertEquals(R.drawable.ic_talk_photo_only, icon(R.id.btl1_talkandoriginal));
	}

	@Test
	public void cancelDiscardsThePhoto() {
		start();
		faceAndPhoto();
		click(R.id.btl1s_cancel);
		// Cancel removes the original too, leaving the folder empty.
		assertEquals(Collections.emptyList(), photos());
		assertLiveAgain();
	}

	@Test
	public void imageCaptureCallerGetsThePhotoAtItsOutput() {
		Uri output = Uri.parse("content://caller/photo.jpg");
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// The caller's output URI writes into a byte buffer, so the test can decode exactly what
		// was delivered.
		shadowOf(app.getContentResolver()).registerOutputStream(output, received);
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
		faceAndPhoto();
		// For an image-capture caller, share and edit are hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btl1s_share).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btl1s_edit).getVisibility());
		click(R.id.btl1s_accept);
		Bitmap photo = BitmapFactory.decodeByteArray(received.toByteArray(), 0, received.size());
		assertEquals(800, photo.getWidth());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// The photo goes only to the caller, so the folder ends up empty.
		assertEquals(Collections.emptyList(), photos());
	}

	@Test
	public void failedOutputIsNoSuccessForTheImageCaptureCaller() {
		Uri output = Uri.parse("content://caller/photo.jpg");
		// Every write fails, as on a full card.
		shadowOf(app.getContentResolver()).registerOutputStream(output, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("No space left on device");
			}
		});
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
		faceAndPhoto();
		click(R.id.btl1s_accept);
		// A failed write still finishes the activity, but with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void photoThatCannotBeStoredOrDecodedLeavesTheLiveViewWorking() throws IOException {
		start();
		File card = Environment.getExternalStorageDirectory();
		// The photo folder cannot be made: the card's path runs through a file.
		ShadowEnvironment.setExternalStorageDirectory(new File(File.createTempFile("card", null), "sd").toPath());
		// The store fails, and the test only requires the view to return to live; the card path is
		// put back before the next part.
		faceAndPhoto();
		assertLiveAgain();
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());

		JpegCamera.jpeg = new byte[] {1, 2, 3}; // a photo that cannot be decoded
		// The shutter is pressed directly here. The undecodable bytes end in the not-enough-memory
		// toast and the live view again.
		click(R.id.btl1_camera);
		assertEquals(app.getString(R.string.error_not_enough_memory), ShadowToast.getTextOfLatestToast());
		assertLiveAgain();
	}

	@Test
	public void imageCaptureCallerWithoutOutputGetsTheDataExtra() {
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		faceAndPhoto();
		click(R.id.btl1s_accept);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Bitmap data = shadowOf(activity).getResultIntent().getParcelableExtra("data");
		assertFalse(data.isRecycled());
		// Without an output URI, the caller gets a small bitmap, 200 wide, in the data extra, and
		// it must not have been recycled after being handed over.
		assertEquals(200, data.getWidth());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchFromPhotoTalksHandsThePhotoBack() {
		installPhotoTalks(30);
		// The from extra names the companion app's main screen. That turns accept into a hand-back
		// of the original file's URI and the bubble text.
		start(new Intent(Intent.ACTION_MAIN).putExtra("com.evrivio.from", "com.evrivio.talking.photos.TalkInPicMain"));
		faceAndPhoto();
		assertEquals(View.GONE, activity.findViewById(R.id.btl1s_share).getVisibility());
		String original = photos().get(0);
		click(R.id.btl1s_accept);
		Intent handed = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.evrivio.talking.photos.LAUNCHGD", handed.getAction());
		assertTrue(handed.getStringExtra("com.evrivio.cam.talks.uri").endsWith(original));
		assertEquals(overlay().cloudBubbleView.getText(), handed.getStringExtra("com.evrivio.cam.talks.cloudText"));
		assertLiveAgain();
	}

	@Test
	public void shareOpensTheChooser() throws Exception {
		start();
		faceAndPhoto();
		click(R.id.btl1s_share);
		// Share saves the talk photo, which replaces the original, and scans it; the chooser wraps
		// a SEND intent carrying a stream.
		String saved = photos().get(0);
		assertTrue(saved.startsWith("CamTalks_"));
		assertEquals(1, photos().size());
		assertScanned(saved);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Returning from the chooser brings back the main controls.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lll1_main).getVisibility());
	}

	@Test
	public void printHandsTheSavedFileToThePrinter() {
		start();
		faceAndPhoto();
		click(R.id.btl1s_print);
		assertTrue(photos().get(0).startsWith("CamTalks_"));
		// Success is judged only by the absence of the failure toast, plus the log below.
		assertNotEquals(app.getString(R.string.failed_to_print), ShadowToast.getTextOfLatestToast());
		// The device has no print service: its PrintManager says so when the job reaches it.
		assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());
		assertLiveAgain();
	}

	@Test
	public void editHandsThePhotoAndBubbleToPhotoTalks() {
		installPhotoTalks(30);
		start();
		faceAndPhoto();
		click(R.id.btl1s_edit);
		Intent handed = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.evrivio.talking.photos.LAUNCHGD", handed.getAction());
		assertEquals(10, handed.getIntExtra("com.evrivio.cam.talks.cloudTypeface", -1));
		assertEquals(overlay().cloudBubbleView.getText(), handed.getStringExtra("com.evrivio.cam.talks.cloudText"));
		assertLiveAgain();
	}

	@Test
	public void editWithoutPhotoTalksOffersToInstallIt() {
		start();
		faceAndPhoto();
		click(R.id.btl1s_edit);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Without the package installed, edit shows the install dialog. Its install button opens
		// the store details page, and not now closes the dialog.
		assertEquals(app.getString(R.string.installphototalks_screen), ((TextView) dialog.findViewById(R.id.textView1b)).getText().toString());
		dialog.findViewById(R.id.ptButtonInstall).performClick();
		assertEquals(Uri.parse("market://details?id=com.evrivio.talking.photos"), shadowOf(activity).getNextStartedActivity().getData());
		dialog.findViewById(R.id.ptButtonNotNow).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void editWithAnOldPhotoTalksAsksForTheUpdate() {
		installPhotoTalks(10);
		start();
		faceAndPhoto();
		click(R.id.btl1s_edit);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An installed version of 10 is too old, so the same dialog shows the update text.
		assertEquals(app.getString(R.string.installphototalks_screen_lowversion), ((TextView) dialog.findViewById(R.id.textView1b)).getText().toString());
	}
}
