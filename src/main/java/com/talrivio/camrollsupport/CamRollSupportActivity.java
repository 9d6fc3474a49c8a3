/*
 * Starts the CamRollSupport activity for a result from the given activity. The request code tells
 * the caller's onActivityResult which SDK branch ran.
 */
package com.talrivio.camrollsupport;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public class CamRollSupportActivity extends Activity {
	private static final int REQUEST_GALLERY_KITKAT_ABOVE = 1;
	private static final int REQUEST_GALLERY_JELLYBEAN_BELOW = 2;
	
	/**
	 * Starts CamRollSupport for an image, with a request code chosen by the SDK version.
	 */
	public static void ShowImageSelector(Activity activity) {
		
		Intent selectorIntent = new Intent(activity, CamRollSupport.class);
		// API levels below KITKAT get request code 2, and all others get 1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			activity.startActivityForResult(selectorIntent, REQUEST_GALLERY_JELLYBEAN_BELOW);
		} else {
			activity.startActivityForResult(selectorIntent, REQUEST_GALLERY_KITKAT_ABOVE);
		}
    }
}
