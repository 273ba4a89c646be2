/*
 * Builds one vertical form row from a DeviceInfo: an optional label above a single-line EditText
 * whose hint, preset text and masking all come from that info. Callers read the entered value back
 * through getDictionaryValue, which prefers a stored dictionary value over typed text. Callers
 * also chain rows with setNextFocus and setPosition. When an Enter key release reaches the field,
 * the row reports its position to the listener set by setOnEnterPressedListener, and
 * setPrimaryFocus later focuses the field and asks the window for the soft keyboard.
 */
package com.cymelia.XrxSecurity.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelia.mobileprint.DeviceInfo;
import com.cymelia.mobileprint.IntCallback;

/**
 * One labelled input row built from a DeviceInfo: its label, placeholder as hint, dictionary value
 * as preset, isRequired the required flag and isSecure the masking.
 */
public class DynamicItem extends LinearLayout implements View.OnKeyListener {
	/**
	 * Created only in addInputField, so it stays null when the constructor receives a null
	 * DeviceInfo.
	 */
	private EditText inputField;
	private String dictionaryName;
	private String dictionaryValue;
	private boolean required = false;
	private IntCallback enterPressedListener;
	private int position;
	/**
	 * Resolved once in the constructor before populate runs, because the label, the text and the
	 * hint all read it.
	 */
	private int textColor;

	public DynamicItem(Context context, DeviceInfo info) {
		super(context);

		textColor = context.getResources().getColor(android.R.color.white);
		populate(info);
	}

	public void setOnEnterPressedListener(IntCallback listener) {
		this.enterPressedListener = listener;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	private void populate(DeviceInfo info) {
		if (info != null) {
			this.dictionaryName = info.getDictionaryName();
			this.setTag(info.getDictionaryName());
			this.dictionaryValue = info.getDictionaryValue();
			this.required = info.isRequired();
			this.setOrientation(LinearLayout.VERTICAL);

			// A label equal to "password" in any letter case is not shown; getLabel must not
			// return null here since it is dereferenced directly.
			if (!info.getLabel().equalsIgnoreCase("password")) {
				addLabel(info.getLabel());
			}

			addInputField(info);
		}
	}

	private void addLabel(String label) {
		if (label != null && label.length() != 0) {
			TextView textView = new TextView(getContext());
			textView.setText(label);
			textView.setTextColor(textColor);
			textView.setPadding(2, 0, 0, 0);
			this.addView(textView);
		}
	}

	private void addInputField(DeviceInfo info) {
		inputField = new EditText(getContext());
		inputField.setTextColor(textColor);
		inputField.setHintTextColor(textColor);
		inputField.setSingleLine();

		String hostname = info.getPlaceHolder();
		if (hasText(hostname)) {
			inputField.setHint(hostname);
		}

		String location = info.getDictionaryValue();
		if (hasText(location)) {
			inputField.setText(location);
		}

		if (info.isSecure()) { // password input
			inputField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			// Non-secure fields show plain characters and ask for no suggestions by using the
			// visible-password variation.
			inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}

		// The row listens to its own field, so onKey receives the field's key events and can
		// report this row's position.
		inputField.setOnKeyListener(this);
		this.addView(inputField);
	}

	/**
	 * Treats both a null reference and the literal text null, in any letter case, as no text; an
	 * empty string passes and is applied as it is.
	 */
	@SuppressLint("DefaultLocale")
	private boolean hasText(String str) {
		return (str != null && !str.toLowerCase().equals("null"));
	}

	public String getDictionaryName() {
		return dictionaryName;
	}

	public String getDictionaryValue() {
		// Example: a stored value "abc" is returned even after the user types "xyz"; only a null
		// or empty stored value falls back to the field's current text.
		return (dictionaryValue != null && dictionaryValue.length() != 0 ? dictionaryValue
				: inputField.getText().toString());
	}

	public boolean isRequired() {
		return required;
	}

	public void setNextFocus(int id) {
		inputField.setNextFocusDownId(id);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Only the key release triggers, so one press fires once; the event is consumed only when
		// a listener exists, otherwise it passes on.
		if (keyCode == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (enterPressedListener != null) {
				enterPressedListener.onProgress(position);
				consumed = true;
			}
		}

		return consumed;
	}

	public void setDictionaryValue(String value) {
		dictionaryValue = value;
	}

	public void setPrimaryFocus() {
		// The Handler posts to the calling thread's looper, so focus and keyboard are requested
		// one second after this call; the context must be an Activity for the cast inside the
		// runnable.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputField.requestFocus();
				((Activity) getContext()).getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		}, 1000);
	}
}
