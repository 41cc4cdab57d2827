package helpers;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads, so every
 * call does nothing and no interstitial is ever shown. With no exit ad to show,
 * showAppExitInterstitial closes the activity at once.
 */
public class AdHelper {

	private final Context context;

	private AdHelper(Context context) {
		this.context = context;
	}

	public static AdHelper getInstance(Context context) {
		return new AdHelper(context);
	}

	public void addBanner(RelativeLayout banner) {
	}

	public void showAppStartInterstitial() {
	}

	public void showStickee(Activity activity) {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void showAppExitInterstitial() {
		((Activity) context).finish();
	}

	/** Returns whether an ad was shown for the action: never here. */
	public boolean showInterstitalForActionName(String actionName) {
		return false;
	}
}
