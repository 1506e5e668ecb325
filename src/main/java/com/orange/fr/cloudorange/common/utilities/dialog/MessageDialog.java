/*
 * Wraps AlertDialog with convenience setters, several of which are aliases for the same message,
 * button or cancelable setting. Extra views go into one lazily created vertical container. Button
 * listeners are recorded so that, when auto dismiss is off, onStart can rebind each button to call
 * its listener without closing the dialog.
 */
package com.orange.fr.cloudorange.common.utilities.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * The app's message popup: a title, a message, up to three buttons, and optionally an input view
 * and a "remember" check box whose state is the dialog's result. With auto dismiss off, a button
 * click runs its listener and leaves the dialog open.
 */
public class MessageDialog extends AlertDialog {

	private LinearLayout content;
	private CheckBox checkBox;
	private boolean autoDismiss = true;
	private Object listener;
	/**
	 * Indexed by -1 - which: BUTTON_POSITIVE (-1) maps to 0, BUTTON_NEGATIVE (-2) to 1 and
	 * BUTTON_NEUTRAL (-3) to 2.
	 */
	private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

	public MessageDialog(Context context) {
		super(context);
	}

	public void setMessage(int messageId) {
		setMessage(getContext().getString(messageId));
	}

	public void setMessageRes(int messageId) {
		setMessage(messageId);
	}

	public void setMessageResource(int messageId) {
		setMessage(messageId);
	}

	public void setText(String message) {
		setMessage(message);
	}

	public void setPluralMessage(int pluralsId, int quantity) {
		setMessage(getContext().getResources().getQuantityString(pluralsId, quantity));
	}

	public void addButton(int whichButton, String text, DialogInterface.OnClickListener listener) {
		// Any other button value falls outside 0..2 and throws ArrayIndexOutOfBoundsException, and
		// a second call for the same button replaces the stored listener.
		buttonListeners[-1 - whichButton] = listener;
		setButton(whichButton, text, listener);
	}

	public void addButton(String text, DialogInterface.OnClickListener listener) {
		addButton(BUTTON_POSITIVE, text, listener);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		addButton(BUTTON_POSITIVE, text, listener);
	}

	public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		addButton(BUTTON_POSITIVE, getContext().getString(textId), listener);
	}

	public void setOkButton(int textId, DialogInterface.OnClickListener listener) {
		setPositiveButton(textId, listener);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		addButton(BUTTON_NEGATIVE, text, listener);
	}

	public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		addButton(BUTTON_NEGATIVE, getContext().getString(textId), listener);
	}

	public void setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
		addButton(BUTTON_NEUTRAL, getContext().getString(textId), listener);
	}

	public void setDismissable(boolean dismissable) {
		setCancelable(dismissable);
	}

	public void setDismissible(boolean dismissible) {
		setCancelable(dismissible);
	}

	public void setCloseable(boolean closeable) {
		setCancelable(closeable);
	}

	private LinearLayout getContent() {
		// Created once and installed as the dialog's view, so the custom view and the check box
		// share it.
		if (content == null) {
			content = new LinearLayout(getContext());
			content.setOrientation(LinearLayout.VERTICAL);
			setView(content);
		}
		return content;
	}

	public void setCustomView(View view) {
		// Index 0 puts the view above anything added before it, such as the check box.
		getContent().addView(view, 0);
	}

	/**
	 * The input field doubles as the listener of the dialog: it is shown in it, and its class is
	 * what getListenerClass reports.
	 */
	public void setListener(View input) {
		// Kept only so that getListenerClass can report its class.
		listener = input;
		setCustomView(input);
	}

	public Class<?> getListenerClass() {
		return listener == null ? null : listener.getClass();
	}

	public void setCheckboxText(int textId) {
		checkBox = new CheckBox(getContext());
		checkBox.setText(textId);
		getContent().addView(checkBox);
	}

	public Boolean getResult() {
		// False when no check box was ever added.
		return checkBox != null && checkBox.isChecked();
	}

	public void setResult(boolean result) {
		// Does nothing until setCheckboxText has created the box.
		if (checkBox != null) {
			checkBox.setChecked(result);
		}
	}

	/**
	 * Read in onStart, so it must be set before the dialog is shown.
	 */
	public void setAutoDismiss(boolean autoDismiss) {
		this.autoDismiss = autoDismiss;
	}

	public boolean isAutoDismiss() {
		return autoDismiss;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Replaces the click handlers that AlertDialog puts on its buttons, which dismiss after
		// calling the listener, so the caller must then dismiss the dialog itself.
		if (!autoDismiss) {
			for (int i = 0; i < buttonListeners.length; i++) {
				final int which = -1 - i;
				final DialogInterface.OnClickListener buttonListener = buttonListeners[i];
				Button button = getButton(which);
				// Buttons added without a listener keep the default behaviour and still close the
				// dialog.
				if (button != null && buttonListener != null) {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Passes the same dialog and button constant that the default path
							// would.
							buttonListener.onClick(MessageDialog.this, which);
						}
					});
				}
			}
		}
	}
}
