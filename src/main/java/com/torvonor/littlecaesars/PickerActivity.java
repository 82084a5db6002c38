package com.torvonor.littlecaesars;

import android.app.Activity;

/**
 * Place picker for a Facebook check-in. Nothing starts it (both startPickerActivity methods are
 * private and never called); only the class they name is kept.
 */
public class PickerActivity extends Activity {
}
