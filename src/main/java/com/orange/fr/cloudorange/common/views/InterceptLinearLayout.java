/*
 * A LinearLayout whose touch listener sees every touch event, including events headed for its
 * children. Interception is routed to onTouchEvent, which returns the listener's result, so a
 * listener that returns true takes the whole gesture away from the children.
 */
package com.orange.fr.cloudorange.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class InterceptLinearLayout extends LinearLayout {
    
    private View.OnTouchListener touchListener;

    public InterceptLinearLayout(Context context) {
        super(context);
    }

    public InterceptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InterceptLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent ev) {
        return onTouchEvent(ev);
    }
    
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // The listener is kept here instead of being handed to View, so it runs only through
        // onTouchEvent.
        touchListener = l;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            return touchListener.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

}
