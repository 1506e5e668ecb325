/*
 * A LinearLayout that plays an optional animation when it is shown or hidden, and can be set to
 * absorb all touches it receives. The animations and the touch flag come from the
 * AnimatedLinearLayout styleable attributes, which only the attribute-set constructor reads.
 * setVisibility starts the matching animation and then applies the new visibility.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.orange.fr.cloudorange.R;

public class AnimatedLinearLayout extends LinearLayout {

    
    private Animation showAnimation;
    private Animation hideAnimation;
    
    private Context context;
    
    private boolean consumeTouch;

    /**
     * Built this way, the layout has no animations and consumeTouch stays false, so it behaves
     * like a plain LinearLayout.
     */
    public AnimatedLinearLayout(Context context) {
        super(context);
        this.context = context;
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Styleable indexes 0 and 1 hold the show and hide animation resources, where 0 means
        // unset, and index 2 holds the consume-touch flag, which defaults to false.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnimatedLinearLayout, 0, 0);
        if (typedArray.getResourceId(0, 0) != 0) {
        	loadShowAnimation(typedArray.getResourceId(0, 0));
        }
        if (typedArray.getResourceId(1, 0) != 0) {
        	loadHideAnimation(typedArray.getResourceId(1, 0));
        }
        consumeTouch = typedArray.getBoolean(2,false);
        // Recycling returns the TypedArray to the framework's pool, so it must not be read after
        // this line.
        typedArray.recycle();
    }

    private void loadShowAnimation(int animationResource) {
    	showAnimation = AnimationUtils.loadAnimation(context, animationResource);
    }

    private void loadHideAnimation(int animationResource) {
    	hideAnimation = AnimationUtils.loadAnimation(context, animationResource);
    }
        
    @Override
    public void setVisibility(int visibility) {
    	// An animation plays only on a real change. Setting VISIBLE on an already visible layout
    	// does not replay it, but super.setVisibility still runs in every case.
    	if (getVisibility() != visibility) {
    		if (visibility == View.VISIBLE ) {
        		if (showAnimation != null) 
        			startAnimation(showAnimation);    		
        	} else if ((visibility == View.INVISIBLE || visibility == View.GONE) ) {
        		if (hideAnimation != null) {
        			startAnimation(hideAnimation);
        		}
        	} 
    	}
    	super.setVisibility(visibility);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (consumeTouch) {
    		// Returning true claims every touch event that reaches this layout, so super's
    		// handling never runs for it.
    		return true;
    	} else {
    		return super.onTouchEvent(event);
    	}
    	
    }

}
