/*
 * An alert dialog with a single text field and Save and Cancel buttons. Subclasses implement
 * doSaveAction, which gets the field's text when Save is pressed. The constructors chain down to
 * the five-argument one, which by default uses empty initial text, no TextWatcher and plain text
 * input. onCreate builds the field and the buttons before calling the superclass onCreate, and
 * both buttons hide the soft keyboard before acting.
 */
package com.garvirex.snapsave.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garvirex.snapsave.R;

public abstract class EditTextDialog extends AlertDialog {
	private Context mContext;
	private String mTitle;
	private String mInitialInputText;
	private TextWatcher mTextWatcher;
	private int mInputType;

	protected EditTextDialog(Context context, String title) {
		this(context, title, "");
	}

	protected EditTextDialog(Context context, String title,
			String initialInputText) {
		this(context, title, initialInputText, null, InputType.TYPE_CLASS_TEXT);
	}

	protected EditTextDialog(Context context, String title,
			String initialInputText, TextWatcher textWatcher, int inputType) {
		super(context);
		mContext = context;
		mTitle = title;
		mInitialInputText = initialInputText;
		mTextWatcher = textWatcher;
		mInputType = inputType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final EditText input = new EditText(mContext);
		input.setInputType(mInputType);
		if (mInitialInputText != null) {
			input.append(mInitialInputText);
		}

		// white text on older platforms' dark dialog theme
		if (Build.VERSION.SDK_INT < 14) {
			input.setTextColor(0xFFFFFFFF);
		}

		// Replaces the type set above, adding the no-suggestions flag to whatever type the caller
		// chose.
		input.setInputType(mInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		setView(input);
		setTitle(mTitle);

		setCancelable(true);
		setButton(BUTTON_POSITIVE, mContext.getString(R.string.save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						InputMethodManager imm = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Uses the field's window token so the keyboard does not stay up after the
						// dialog closes.
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

						doSaveAction(input.getText().toString());

					}

				});
		setButton(BUTTON_NEGATIVE, mContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						InputMethodManager imm = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						dialog.cancel();
					}
				});

		// Asks for the soft keyboard whenever the field gains focus, so typing can start without
		// another tap.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		if (mTextWatcher != null) {
			input.addTextChangedListener(mTextWatcher);
		}

		// Called last because AlertDialog builds its layout from the view, title and buttons
		// configured above during its own onCreate.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called from the Save button's click handler with the field's current text, which may be
	 * empty.
	 */
	protected abstract void doSaveAction(String text);
}
