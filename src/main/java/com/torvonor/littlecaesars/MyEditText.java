package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * EditText with the custom font attribute that tells one listener about its text changes and
 * another about the soft keyboard: shown when the box takes focus or is tapped while focused,
 * hidden on the back key or when the box loses focus, and the IME "Done" action.
 */
public class MyEditText extends EditText {

	public interface KeyboardListener {
		public void onKeyboardChange(boolean isShown);

		public void onDone();
	}

	public interface TextChangeListener {
		public void onTextChange(CharSequence text);
	}

	private KeyboardListener mKeyboardListener;
	private TextChangeListener mTextListener;
	private boolean mKeyboardShown = false;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		UtilFunctions.setCustomFont(this, context, attrs, R.styleable.com_torvonor_littlecaesars_MyEditText, R.styleable.com_torvonor_littlecaesars_MyEditText_font);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mTextListener != null) {
					mTextListener.onTextChange(s);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * One listener at a time; a new call replaces the earlier one.
	 */
	public void setKeyboardListener(KeyboardListener listener) {
		mKeyboardListener = listener;
	}

	public void setTextListener(TextChangeListener listener) {
		mTextListener = listener;
	}

	private void setKeyboardShown(boolean shown) {
		if (shown == mKeyboardShown) {
			return;
		}
		mKeyboardShown = shown;
		if (mKeyboardListener != null) {
			mKeyboardListener.onKeyboardChange(shown);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setKeyboardShown(focused);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		// A tap on the focused box brings the keyboard back after the back key closed it.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && isFocused()) {
			setKeyboardShown(true);
		}
		return handled;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The back key reaches the box before the IME, which closes the keyboard with it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			setKeyboardShown(false);
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public void onEditorAction(int actionCode) {
		if (mKeyboardListener != null
				&& (actionCode == EditorInfo.IME_ACTION_DONE || actionCode == EditorInfo.IME_ACTION_GO
						|| actionCode == EditorInfo.IME_ACTION_SEND || actionCode == EditorInfo.IME_ACTION_SEARCH)) {
			mKeyboardListener.onDone();
		}
		super.onEditorAction(actionCode);
	}
}
