/*
 * Shows a non-cancellable, borderless dialog with an optional title and a message text, both set
 * through chainable calls. For example, a caller can write new
 * LoadingDialog(ctx).showTitle(R.string.x).showMessage("..."). It also swallows the search key
 * while it is shown.
 */
package com.orange.fr.cloudorange.common.utilities.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;

public class LoadingDialog extends Dialog {

	private TextView loadingTitleText; 
	private TextView messageText; 
	
	private LinearLayout topLayout ;
	private LinearLayout centerLayout ;
	/**
	 * This field is protected so subclasses can reach the bottom area of the layout.
	 */
	protected LinearLayout bottomLayout;;

	public LoadingDialog(Context context) {
		super(context);

		// The no-title feature is requested before setContentView, since window features cannot be
		// changed after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		getWindow().setAttributes(lp);

		topLayout = (LinearLayout) findViewById(R.id.popup_layout_top);
		centerLayout = (LinearLayout) findViewById(R.id.popup_layout_center);
		bottomLayout = (LinearLayout) findViewById(R.id.popup_layout_bottom);
		loadingTitleText = (TextView) findViewById(R.id.loadingTitle);
		messageText = (TextView) findViewById(R.id.message_text);

		// Because the dialog is not cancellable, the back key does not dismiss it, so the owner
		// must dismiss it explicitly.
		this.setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consuming the search key on release keeps the key's default handling from running while
		// the dialog is shown.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * The string resource is resolved, then handled like a literal title, so an empty resource
	 * string also hides the title.
	 */
	public LoadingDialog showTitle(int idTitle) {
		return showTitle(getContext().getString(idTitle));
	}
	
	public LoadingDialog showTitle(String newTitle) {
		// A non-empty title is shown; an empty string collapses the title view with GONE, so it
		// takes no space.
		if (!"".equals(newTitle)) {
			loadingTitleText.setText(newTitle);
			loadingTitleText.setVisibility(View.VISIBLE);
		} else {
			loadingTitleText.setVisibility(View.GONE);
		}
		return this;
	}

	public LoadingDialog showMessage(int idMsg) {
		return showMessage(getContext().getString(idMsg));
	}

	/**
	 * The message is always set as given, with no hiding, and the method returns this so calls can
	 * be chained.
	 */
	public LoadingDialog showMessage(String newMsg) {
		messageText.setText(newMsg);
		return this;
	}
}
