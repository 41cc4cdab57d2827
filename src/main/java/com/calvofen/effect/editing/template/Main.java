/*
 * Lets the user pick a photo from the gallery or take one with the camera, then opens
 * EditorActivity with that image's path and Uri. Clicks start the picker (request code 1) or the
 * camera (request code 0), and onActivityResult branches on that code. The selectedImagePath field
 * carries the chosen or target file path from the click to the result, and is saved and restored
 * across recreation. Ad calls on AdHelper are made from creation, resume, stop and back-press.
 */
package com.calvofen.effect.editing.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import helpers.AdHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Main extends Activity implements View.OnClickListener {

	ImageView GalleryBtn, CameraBtn;
	/**
	 * Holds either the camera's target file path, set before launch, or the path resolved from a
	 * gallery Uri; in both cases it is the value sent to the editor.
	 */
	private String selectedImagePath;
	private Uri chosenImageUri;

	boolean appStart = true;
	RelativeLayout banner;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Restoring here matters for the camera flow: if the activity is recreated while the
		// camera is open, case 0 would otherwise build a File from a null path.
		if (savedInstanceState != null)
			selectedImagePath = savedInstanceState.getString("selectedImagePath");

		GalleryBtn = findViewById(R.id.gallery_button);
		GalleryBtn.setOnClickListener(this);

		CameraBtn = findViewById(R.id.camera_button);
		CameraBtn.setOnClickListener(this);

		banner = findViewById(R.id.banner_layout);
		AdHelper.getInstance(this).addBanner(banner);

		AdHelper.getInstance(this).showAppStartInterstitial();
		AdHelper.getInstance(this).showStickee(this);


	}

	@Override
	public void onResume() {
		super.onResume();
		AdHelper.getInstance(this).onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's target path must outlive a recreation while the camera app is in front.
		outState.putString("selectedImagePath", selectedImagePath);
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.gallery_button:
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			// Request code 1 is what routes the result to the gallery branch of onActivityResult.
			startActivityForResult(intent, 1);
			break;

		case R.id.camera_button:
			// On a device without the camera feature the click does nothing, with no message
			// shown.
			if (deviceHasCamera(this)) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					File file = createImageFile();
					// The path is recorded before launch because, with EXTRA_OUTPUT set, the
					// result handler finds the photo through this field.
					selectedImagePath = file.getAbsolutePath();
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(cameraIntent, 0);
				} catch (IOException e) {
					// If the file cannot be created, the camera is not started and the user sees
					// nothing.
					e.printStackTrace();
				}

			}
			break;

		}
	}

	public static boolean deviceHasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	private File createImageFile() throws IOException {
		File pictureDirectory = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String filename = createFileName();

		// The result of mkdirs is not checked; it is false when the directory already exists,
		// which is the usual case after the first photo.
		pictureDirectory.mkdirs();
		File imageFile = new File(pictureDirectory, filename);
		return imageFile;
	}

	public static String createFileName() {
		// The name has seconds resolution, so it is always 23 characters ("IMG_", 8 digits, "_", 6
		// digits, ".jpg"), and two captures within the same second get the same file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";
		return imageFileName;
	}

	/**
	 * Asks the content resolver for the single DATA column and returns the first row's value, or
	 * null when the query yields no rows.
	 */
	public String getPath(Uri uri) {
		String path = null;

		Cursor cursor = getContentResolver()
				.query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);

		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			path = cursor.getString(column_index);
		}
		cursor.close();

		return path;
	}

	private boolean checkIfImageIsURL(String imagePath) {
		// Matches the substring anywhere in the path, not only as a prefix, so a local path that
		// merely contains those letters is also treated as a URL.
		if (imagePath.contains("http")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled or failed results are ignored, so on a cancelled capture no editor opens.
		if (resultCode == RESULT_OK) {

			Intent i;
			switch (requestCode) {
			case 0:
				Toast.makeText(getApplicationContext(), getString(R.string.messageSaved), Toast.LENGTH_SHORT).show();
				// Broadcasting the scan makes the new photo appear in the device's media store and
				// gallery.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f = new File(selectedImagePath);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);

				i = new Intent(Main.this, EditorActivity.class);
				i.putExtra("selectedImagePath", selectedImagePath);
				i.putExtra("imageUri", contentUri);
				// The editor receives 0 or 1 here, which tells it whether the image came from the
				// camera or the gallery.
				i.putExtra("requestCode", requestCode);
				startActivity(i);
				break;

			case 1:
				// The gallery branch passes the picker's own content Uri to the editor, while the
				// camera branch passes a file Uri built from the path.
				chosenImageUri = intent.getData();

				try {
					// An empty cursor gives a null path, which throws in checkIfImageIsURL and
					// lands in the catch below, so no editor opens and the read-failed toast shows.
					selectedImagePath = getPath(chosenImageUri);
					boolean bImageIsURL = checkIfImageIsURL(selectedImagePath);
					if (!bImageIsURL) {


						i = new Intent(Main.this, EditorActivity.class);
						i.putExtra("selectedImagePath", selectedImagePath);
						i.putExtra("imageUri", chosenImageUri);
						i.putExtra("requestCode", requestCode);
						startActivity(i);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.read_from_gallery_failed),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.read_from_gallery_failed),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	}



	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the default finish does not happen here; leaving
		// the screen depends on what showAppExitInterstitial does.
		AdHelper.getInstance(this).showAppExitInterstitial();
	}





	@Override
	protected void onStop() {
		appStart= false;
		AdHelper.getInstance(this).onStop();
		super.onStop();
	}


}
