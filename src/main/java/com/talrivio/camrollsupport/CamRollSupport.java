package com.talrivio.camrollsupport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the system image picker and hands what it returns (the result code and the picked image's
 * Uri) back to the activity that started it.
 */
public class CamRollSupport extends Activity {
	/**
	 * The only request this activity makes, which is why onActivityResult doesn't check the code.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state means the activity is being recreated with the picker already started.
		// Starting it again would open a second picker.
		if (savedInstanceState == null) {
			Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
			startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker's result code and intent are passed on unchanged, including a cancel with
		// null data.
		setResult(resultCode, data);
		finish();
	}
}
