/*
 * A WebView whose touch input goes only to a GestureDetector driven by SlingGestureListener. Every
 * constructor calls setup, which stores the context and builds the detector.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class SlingWebview extends WebView {
    Context context;
    GestureDetector gestureDetector;
    NavigationListener navigationListener;
    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * setup builds the detector.
     */
    GestureDetector.SimpleOnGestureListener gestureListener = new SlingGestureListener(this);

    public SlingWebview(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public SlingWebview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public SlingWebview(final Context context) {
        super(context);
        this.setup(context);

    }

    public void setup(final Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, gestureListener);

    }

    @Override
    public boolean onTouchEvent(final MotionEvent evt) {
        // super.onTouchEvent is never called; the detector's return value decides whether the
        // event counts as consumed.
        return gestureDetector.onTouchEvent(evt);
    }

}
