package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that drops layout requests raised while its content is being replaced. A new image
 * therefore never re-measures the view and is drawn within its current bounds.
 */
public class BlockingImageView extends ImageView {

	private boolean updating;
	
	public BlockingImageView(Context context) {
		super(context);
	}
	
	public BlockingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BlockingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void requestLayout() {
		// updating is true only inside the three image setters below; requests at other times pass
		// through.
		if (!updating) {
			super.requestLayout();
		}
	}
	
	/**
	 * Sets a drawable as the content of this ImageView.
	 *   
	 * @param resId
	 *            the resource identifier of the the drawable
	 *            
	 * @see #setImageDrawable(android.graphics.drawable.Drawable)
	 * @see #setImageBitmap(android.graphics.Bitmap)
	 * @see #setImageURI(Uri)
	 * @see #setScaleType(android.widget.ImageView.ScaleType)
	 */
	@Override
	public void setImageResource(int resId) {
		// Set before the super call so the layout request ImageView makes while swapping content
		// is ignored.
		updating = true;
		super.setImageResource(resId);
		updating = false;
	}
	
	/**
	 * Sets the content of this ImageView to the specified Uri.
	 *
	 * @param uri The Uri of an image
	 *  
	 * @see #setImageDrawable(android.graphics.drawable.Drawable)
	 * @see #setImageBitmap(android.graphics.Bitmap)
	 * @see #setImageResource(int)
	 * @see #setScaleType(android.widget.ImageView.ScaleType)
	 */
	@Override
	public void setImageURI(Uri uri) {
		updating = true;
		super.setImageURI(uri);
		updating = false;
	}

	/**
	 * Sets a drawable as the content of this ImageView.
	 *
	 * @param drawable The drawable to set
	 * 
	 * @see #setImageBitmap(android.graphics.Bitmap)
	 * @see #setImageURI(Uri)
	 * @see #setImageResource(int)
	 * @see #setScaleType(android.widget.ImageView.ScaleType)
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		updating = true;
		super.setImageDrawable(drawable);
		updating = false;
	}

}
