/*
 * Robolectric tests that drive the editor screen from end to end. They write small test pictures
 * to external storage, open the editor with the extras the start screen passes, press its buttons,
 * and then check the shown bitmap, the button drawables, the saved files, the started intents, the
 * toasts and the dialogs. The colour filter finishes on the main looper only after some waiting,
 * so tests that press a colour call waitForFilter before they read the result. doSaturation,
 * calculateInSampleSize and checkRotationAngle are also checked directly against tables of cases.
 */
package com.calvofen.effect.editing.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import helpers.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Native graphics mode makes pixel reads, JPEG and PNG compression and decoding real, and the
 * pixel and size assertions below depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

	/** Hues of the six colour buttons, blue to magenta. */
	static final float[] HUES = { 240, 180, 120, 60, 0, 300 };
	/**
	 * BUTTONS, PLAIN, SELECTED and HUES are parallel: index i is the same colour in all four, and
	 * the tests pair them by index.
	 */
	static final int[] BUTTONS = { R.id.button_blue, R.id.button_cyan, R.id.button_green, R.id.button_yellow,
			R.id.button_red, R.id.button_magenta };
	static final int[] PLAIN = { R.drawable.color1, R.drawable.color2, R.drawable.color3, R.drawable.color4,
			R.drawable.color5, R.drawable.color6 };
	static final int[] SELECTED = { R.drawable.color1_sel, R.drawable.color2_sel, R.drawable.color3_sel,
			R.drawable.color4_sel, R.drawable.color5_sel, R.drawable.color6_sel };

	/** Six upright stripes, one of each button's hue, as a PNG file. */
	static File stripes() throws IOException {
		// Each of the six stripes is 40 pixels wide, and x / 40 picks the stripe, so x = 130 falls
		// in stripe 3 with hue 60.
		Bitmap bitmap = Bitmap.createBitmap(240, 60, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 60; y++)
				bitmap.setPixel(x, y, Color.HSVToColor(new float[] { HUES[x / 40], 1, 1 }));
		// PNG is lossless, so each stripe keeps its full saturation, and the test of the
		// unfiltered stripe can expect above 0.9.
		return write(bitmap, Bitmap.CompressFormat.PNG, "stripes.png");
	}

	/** A landscape JPEG file whose EXIF orientation is the given one. */
	static File photo(int orientation) throws IOException {
		// The pixels are blank and only the EXIF tag matters; the file is landscape, so a 90
		// degree turn can be seen as height greater than width.
		File file = write(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG,
				"photo" + orientation + ".jpg");
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	static File write(Bitmap bitmap, Bitmap.CompressFormat format, String name) throws IOException {
		// Every fixture lands in the external storage root, and a second call with the same name
		// overwrites the first.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		}
		return file;
	}

	/** Opens the editor with the extras that Main gives it. */
	static EditorActivity open(int requestCode, String path, Uri uri) {
		// These three extra keys are the ones MainTest checks that Main puts on the editor intent.
		Intent intent = new Intent().putExtra("selectedImagePath", path).putExtra("imageUri", uri)
				.putExtra("requestCode", requestCode);
		// setup() takes the activity through create, start and resume, so the picture is already
		// loaded when this returns.
		return Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
	}

	static EditorActivity openFromGallery(File file) {
		// Request code 1 is the one Main uses for a gallery pick; the file is registered in a
		// fresh media store so the content Uri resolves back to its path.
		return open(1, file.getPath(), TestMediaStore.register().add(file));
	}

	static Bitmap shown(EditorActivity editor) {
		// Null means the editor put no picture in the view; the cast expects a BitmapDrawable
		// whenever it did.
		BitmapDrawable drawable = (BitmapDrawable) editor.pictureImageView.getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	static void click(EditorActivity editor, int id) {
		editor.findViewById(id).performClick();
	}

	/** Lets the colour filter's background task finish and its result reach the UI thread. */
	static void waitForFilter(EditorActivity editor) throws InterruptedException {
		// Waits at most about 10 seconds (1000 rounds of 10 ms) while pDialog is set, and idles
		// the main looper each round so that results posted to the UI thread can run.
		for (int i = 0; editor.pDialog != null && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(editor.pDialog);
	}

	static boolean shows(EditorActivity editor, int viewId, int drawableId) {
		// Drawables loaded from the same resource share one constant state, so comparing them by
		// identity shows which resource the button displays.
		return ((ImageView) editor.findViewById(viewId)).getDrawable().getConstantState() == editor
				.getDrawable(drawableId).getConstantState();
	}

	static float saturation(int pixel) {
		float[] hsv = new float[3];
		Color.colorToHSV(pixel, hsv);
		return hsv[1];
	}

	@Test
	public void opensTheTurnedPictureFromGalleryAndCamera() throws Exception {
		// Both entry paths are checked, gallery with a content Uri and camera with request code 0
		// and a file Uri; each must turn the landscape photo to portrait and display the very
		// bitmap kept as currentBitmap.
		File photo = photo(ExifInterface.ORIENTATION_ROTATE_90);
		for (EditorActivity editor : new EditorActivity[] { openFromGallery(photo),
				open(0, photo.getPath(), Uri.fromFile(photo)) }) {
			Bitmap shown = shown(editor);
			assertTrue(shown.getHeight() > shown.getWidth());
			assertSame(editor.currentBitmap, shown);
		}

		// A path containing "http" is refused with a toast and nothing is shown; a colour click
		// afterwards must still clear pDialog and leave the view empty.
		EditorActivity web = open(1, "/sdcard/http/a.jpg", Uri.parse("content://media/external/images/media/9"));
		assertEquals(web.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shown(web));
		click(web, R.id.button_blue);
		waitForFilter(web);
		assertNull(shown(web));

		File missing = new File("/sdcard/missing.jpg");
		// Each request code is tried on a missing file; resetting the toasts first makes sure the
		// toast checked comes from this open.
		for (int requestCode = 0; requestCode < 2; requestCode++) {
			ShadowToast.reset();
			assertNull(shown(open(requestCode, missing.getPath(), Uri.fromFile(missing))));
			assertEquals(web.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void eachColourButtonKeepsItsHueAndGraysTheRest() throws Exception {
		EditorActivity editor = openFromGallery(stripes());
		for (int i = 0; i < 6; i++) {
			// After each click the reset button must show and the progress dialog must be up while
			// the filter runs.
			click(editor, BUTTONS[i]);
			assertEquals(View.VISIBLE, editor.resetButton.getVisibility());
			assertTrue(editor.pDialog.isShowing());
			waitForFilter(editor);
			Bitmap shown = shown(editor);
			int y = shown.getHeight() / 2;
			for (int stripe = 0; stripe < 6; stripe++) {
				// The shown bitmap may be scaled, so the centre of each stripe is mapped to its
				// width: with width 120, stripe 2 is sampled at 100 * 120 / 240 = 50.
				int pixel = shown.getPixel((stripe * 40 + 20) * shown.getWidth() / 240, y);
				// Only the chosen stripe keeps its saturation above 0.9, and only its button shows
				// the selected drawable.
				assertEquals(stripe == i, saturation(pixel) > 0.9f);
				assertTrue(shows(editor, BUTTONS[stripe], stripe == i ? SELECTED[stripe] : PLAIN[stripe]));
			}
		}
	}

	@Test
	public void resetShowsTheUnfilteredPicture() throws Exception {
		EditorActivity editor = openFromGallery(stripes());
		// Reset must bring back the same Bitmap object that was first shown, not a copy, and hide
		// itself and unselect every button.
		Bitmap unfiltered = shown(editor);
		click(editor, R.id.button_green);
		waitForFilter(editor);
		click(editor, R.id.reset_button);
		assertSame(unfiltered, shown(editor));
		assertEquals(View.GONE, editor.resetButton.getVisibility());
		for (int i = 0; i < 6; i++)
			assertTrue(shows(editor, BUTTONS[i], PLAIN[i]));
	}

	@Test
	public void colourMenuOpensAndCloses() throws IOException {
		EditorActivity editor = openFromGallery(stripes());
		click(editor, R.id.colors_button);
		assertEquals(View.GONE, editor.mainMenu.getVisibility());
		assertEquals(View.VISIBLE, editor.colorsMenu.getVisibility());
		click(editor, R.id.back_button);
		assertEquals(View.VISIBLE, editor.mainMenu.getVisibility());
		assertEquals(View.GONE, editor.colorsMenu.getVisibility());

		click(editor, R.id.colors_button);
		// With the colour menu open, back only closes the menu and keeps the activity.
		editor.onBackPressed();
		assertEquals(View.GONE, editor.colorsMenu.getVisibility());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void saveWritesWhatTheContentShows() throws Exception {
		EditorActivity editor = openFromGallery(stripes());
		click(editor, R.id.button_red);
		waitForFilter(editor);
		click(editor, R.id.save_button);
		// Saving must create exactly one file in Pictures/<app name>, sized like ContentLayout,
		// which shows that the layout view is what gets captured.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				editor.getString(R.string.app_name)).listFiles();
		assertEquals(1, saved.length);
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(editor.ContentLayout.getWidth(), picture.getWidth());
		assertEquals(editor.ContentLayout.getHeight(), picture.getHeight());
		assertEquals(editor.getString(R.string.messageSaved), ShadowToast.getTextOfLatestToast());
		// After a save, back finishes at once with no dialog.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void shareSendsTheShownPictureThroughAChooser() throws IOException {
		EditorActivity editor = openFromGallery(stripes());
		// The shared picture is inserted into this newly registered store, so its Uri can be
		// turned back into a file below.
		TestMediaStore media = TestMediaStore.register();
		click(editor, R.id.share_button);
		IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
		// The chooser is started for a result with request code 3 and wraps an ACTION_SEND whose
		// stream is the captured picture.
		assertEquals(3, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(editor.getString(R.string.select_app_to_share), chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(editor.ContentLayout.getWidth(), BitmapFactory.decodeFile(media.file(image).getPath()).getWidth());
		// The chooser's result is delivered back so that the editor's result handling runs for
		// request code 3.
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void leavingWithChangesAsksFirst() throws Exception {
		EditorActivity editor = openFromGallery(stripes());
		click(editor, R.id.button_blue);
		waitForFilter(editor);
		// With a filter applied, back must show the unsaved-changes dialog instead of finishing;
		// once the dialog is dismissed and the looper idles, the activity finishes.
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());

		EditorActivity unchanged = openFromGallery(stripes());
		// With no change made, back finishes at once.
		unchanged.onBackPressed();
		assertTrue(unchanged.isFinishing());
	}

	@Test
	public void hueBandsKeepHalveOrGray() {
		// A bare instance is enough here because doSaturation is only called on a bitmap; no
		// lifecycle runs.
		EditorActivity editor = new EditorActivity();
		// mode, hue, the share of saturation kept
		float[][] cases = { { 0, 240, 1 }, { 0, 213, 0.5f }, { 0, 100, 0 },
				{ 4, 10, 1 }, { 4, 350, 1 }, { 4, 28, 0.5f }, { 4, 200, 0 },
				{ 5, 300, 1 }, { 5, 268, 0.5f }, { 5, 335, 0.5f }, { 5, 200, 0 } };
		for (float[] c : cases) {
			Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			pixel.setPixel(0, 0, Color.HSVToColor(new float[] { c[1], 0.8f, 1 }));
			// Dividing by the input saturation of 0.8 gives the share kept: an output of 0.4 reads
			// as 0.5, within a tolerance of 0.03.
			float kept = saturation(editor.doSaturation(pixel, (int) c[0]).getPixel(0, 0)) / 0.8f;
			assertEquals("mode " + c[0] + ", hue " + c[1], c[2], kept, 0.03f);
		}
	}

	@Test
	public void sampleSizeFitsTheScreen() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// width, height, angle, sample size on a 1080x1920 screen
		int[][] cases = { { 800, 600, 0, 1 }, { 4000, 3000, 0, 3 }, { 4000, 3000, 90, 2 }, { 3000, 6000, 270, 3 } };
		for (int[] c : cases) {
			options.outWidth = c[0];
			options.outHeight = c[1];
			assertEquals(c[3], EditorActivity.calculateInSampleSize(options, 1080, 1920, c[2]));
		}
	}

	@Test
	public void sampleSizeRoundsUpToAPowerOfTwo() throws Exception {
		EditorActivity editor = openFromGallery(stripes());
		// The screen fields are overwritten after setup, so the decode sizes against 320x470;
		// reflection is needed because returnScaledResource is private.
		editor.ScreenWidth = 320;
		editor.ScreenHeight = 470;
		File big = write(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG, "big.png");
		Method decode = EditorActivity.class.getDeclaredMethod("returnScaledResource", Uri.class, float.class);
		decode.setAccessible(true);
		// 1000/320 gives 3, rounded up to 4
		assertEquals(250, ((Bitmap) decode.invoke(editor, Uri.fromFile(big), 0f)).getWidth());
	}

	@Test
	public void rotationAngleComesFromExif() throws IOException {
		EditorActivity editor = new EditorActivity();
		// EXIF rotation tags map to degrees, while a flip tag and an unreadable file both give 0.
		assertEquals(90, editor.checkRotationAngle(photo(ExifInterface.ORIENTATION_ROTATE_90).getPath()));
		assertEquals(180, editor.checkRotationAngle(photo(ExifInterface.ORIENTATION_ROTATE_180).getPath()));
		assertEquals(270, editor.checkRotationAngle(photo(ExifInterface.ORIENTATION_ROTATE_270).getPath()));
		assertEquals(0, editor.checkRotationAngle(photo(ExifInterface.ORIENTATION_FLIP_HORIZONTAL).getPath()));
		assertEquals(0, editor.checkRotationAngle("/sdcard/missing.jpg"));
	}
}
