/*
 * A ScrollView that treats a touch lifted almost where it went down as a click on its own
 * listener, while other gestures still scroll as usual.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ClickableScrollView extends ScrollView {

    /**
     * A copy of the listener is kept here so onTouchEvent can call it directly.
     */
    private OnClickListener clickListener;
    private float downX, downY;

    public ClickableScrollView(Context context) {
        super(context);
    }

    public ClickableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
        super.setOnClickListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The down position is recorded so the lift can be compared against it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = ev.getX();
            this.downY = ev.getY();
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float upX = ev.getX();
            float upY = ev.getY();

            float deltaX = Math.abs(upX - downX);
            float deltaY = Math.abs(upY - downY);

            final int CLICK_ACTION_THRESHOLD = 1;
            // A lift within 1 pixel on both axes counts as a click. For example, a down at (10,10)
            // and a lift at (10.5,11) clicks, while a lift at (10,12) does not.
            if (deltaX <= CLICK_ACTION_THRESHOLD && deltaY <= CLICK_ACTION_THRESHOLD) {
                if (clickListener != null) {
                    clickListener.onClick(this);
                    // Returning true here skips super's handling of this lift. Without a listener,
                    // or after a larger move, super processes the lift as usual.
                    return true;
                }
            }
        }
        return super.onTouchEvent(ev);
    }
}
