package helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.calvofen.effect.editing.template.EditorActivity;
import com.calvofen.effect.editing.template.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Helper {

	/**
	 * Writes what the view shows as a JPEG file into the folder, creating it, and lets the media
	 * store know of the new file.
	 */
	public static void SavePic(String folder, View view, Context context) {
		File pictureDirectory = new File(folder);
		pictureDirectory.mkdirs();
		File imageFile = new File(pictureDirectory, Main.createFileName());
		try {
			FileOutputStream out = new FileOutputStream(imageFile);
			EditorActivity.getViewBitmap(view).compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
