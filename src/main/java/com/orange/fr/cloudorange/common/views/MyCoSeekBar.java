/*
 * A SeekBar that consumes every touch and trackball event without acting on it, so the user cannot
 * move it and only code changes its progress.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class MyCoSeekBar extends SeekBar {
    public MyCoSeekBar(Context context) {
        super(context);
    }

    public MyCoSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyCoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        return true;
    } 

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    } 
}
