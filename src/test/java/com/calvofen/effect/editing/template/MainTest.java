/*
 * Robolectric tests of the start screen. Each test builds a fresh Main and clears whatever it
 * started during setup, so the intent checks see only what the test triggers. They cover the
 * gallery pick, which opens the editor or refuses an "http" path; the camera capture, which must
 * survive the activity being recreated; and the back press.
 */
package com.calvofen.effect.editing.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The controller is kept so that the camera test can recreate the activity in the middle of
	 * the flow.
	 */
	ActivityController<Main> controller;
	Main main;
	ShadowActivity shadow;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		shadow = shadowOf(main);
		shadow.clearNextStartedActivities();
	}

	@Test
	public void startShowsButtonsAndBanner() {
		assertTrue(main.findViewById(R.id.gallery_button).isShown());
		assertTrue(main.findViewById(R.id.camera_button).isShown());
		assertTrue(main.findViewById(R.id.banner_layout).isShown());
	}

	@Test
	public void galleryPickOpensEditorOrRefusesUrl() {
		// The picked content Uri has to resolve to a file path, which this store provides through
		// its DATA column.
		TestMediaStore media = TestMediaStore.register();
		main.findViewById(R.id.gallery_button).performClick();
		IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		assertEquals(1, pick.requestCode);
		// Clearing here keeps the pick intent from being read as the editor intent later on.
		shadow.clearNextStartedActivities();

		// A cancelled pick starts nothing.
		shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivity());

		Uri picture = media.add(new File("/sdcard/DCIM/a.jpg"));
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		Intent editor = shadow.getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/a.jpg", editor.getStringExtra("selectedImagePath"));
		assertEquals(picture, editor.getParcelableExtra("imageUri"));
		// Gallery picks pass request code 1 on to the editor.
		assertEquals(1, editor.getIntExtra("requestCode", -1));

		// A picked file whose path contains "http" is refused with a toast, and no editor is
		// opened.
		Uri web = media.add(new File("/cache/http_pictures/b.jpg"));
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(web));
		assertNull(shadow.getNextStartedActivity());
		assertEquals(main.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPhotoIsScannedAndOpened() {
		main.findViewById(R.id.camera_button).performClick();
		// Until the package manager reports a camera, the camera button starts nothing.
		assertNull(shadow.getNextStartedActivity());

		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		main.findViewById(R.id.camera_button).performClick();
		IntentForResult capture = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(0, capture.requestCode);
		shadow.clearNextStartedActivities();
		// The camera writes to a file Uri in public Pictures named IMG_ followed by 8 digits, an
		// underscore, 6 digits and .jpg.
		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

		// The start screen is rebuilt from its saved state while the camera app is in front.
		main = controller.recreate().get();
		shadow = shadowOf(main);
		// The result comes to the new instance with null data, so Main must have kept the photo
		// path across recreation to scan it and open the editor.
		shadow.callOnActivityResult(0, Activity.RESULT_OK, null);
		assertEquals(main.getString(R.string.messageSaved), ShadowToast.getTextOfLatestToast());
		// The first broadcast sent must be the media scan of the photo file.
		Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(photo), scan.getData());
		Intent editor = shadow.getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(photo.getPath(), editor.getStringExtra("selectedImagePath"));
		assertEquals(0, editor.getIntExtra("requestCode", -1));
	}

	@Test
	public void backClosesTheApp() {
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
