package com.torvonor.littlecaesars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Place picker for a Facebook check-in. It is handed the place to check in at (extra
 * EXTRA_PLACE_ID, with the intent data) and shows it; tapping it picks that place and returns it
 * with RESULT_OK, back returns RESULT_CANCELED. Without a place it finishes at once, cancelled.
 */
public class PickerActivity extends Activity {
	public static final String EXTRA_PLACE_ID = "com.torvonor.littlecaesars.fbPlaceID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		final String placeID = getIntent().getStringExtra(EXTRA_PLACE_ID);
		if (placeID == null || placeID.length() == 0) {
			finish();
			return;
		}

		setContentView(R.layout.pickers);
		TextView placeTxt = (TextView) findViewById(R.id.picker_subtitle);
		placeTxt.setText(placeID);
		placeTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.setData(getIntent().getData());
				result.putExtra(EXTRA_PLACE_ID, placeID);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
