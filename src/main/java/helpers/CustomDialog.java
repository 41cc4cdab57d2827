package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calvofen.effect.editing.template.R;

/**
 * Tells that the editor's changes are not saved; whoever shows it decides what dismissing it does.
 */
public class CustomDialog extends AlertDialog {

	public CustomDialog(Activity activity) {
		super(activity);
		setMessage(activity.getString(R.string.changes_not_saved));
		setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
	}
}
