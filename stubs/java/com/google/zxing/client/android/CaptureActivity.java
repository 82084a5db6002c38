// Stand-in for the zxing barcode scanner activity com.google.zxing.client.android.CaptureActivity:
// a plain local replacement, see README. There is no camera: it finishes at once with
// RESULT_CANCELED, and a run or test plays the scanner by handing a result with the extras
// SCAN_RESULT and SCAN_RESULT_FORMAT back to the activity that asked.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
