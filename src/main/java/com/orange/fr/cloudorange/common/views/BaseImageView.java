/*
 * An ImageView that notifies an optional Callback just before setImageBitmap replaces the image.
 * The callback runs first, so it sees the old image still in place, and super then sets the new
 * bitmap.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BaseImageView extends ImageView {

	/** Told before the image changes. */
	interface Callback {
		void onImageChanged();
	}

	private Callback pressedListener;
	
	public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseImageView(Context context) {
		super(context);
	}

	@Override
	public void setImageBitmap(Bitmap b) {
		if (pressedListener != null) {
			pressedListener.onImageChanged();	
		}
		super.setImageBitmap(b);
	}

}
