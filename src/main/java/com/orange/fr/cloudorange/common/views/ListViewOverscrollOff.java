/*
 * A ListView that turns off overscroll from every constructor. The call is made through
 * reflection, so a missing method or field is silently skipped.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ListViewOverscrollOff extends ListView {

    public ListViewOverscrollOff(Context context) {
        super(context);
        disableOverscroll();
    }

    public ListViewOverscrollOff(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableOverscroll();
    }

    public ListViewOverscrollOff(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableOverscroll();
    }

	/**
	 * Below API level 11 it looks up setEnableExcessScroll on the runtime class and calls it with
	 * false. From level 11 on it reads View.OVER_SCROLL_NEVER and passes it to setOverScrollMode.
	 * Any Throwable is swallowed, so the list keeps its default overscroll if the lookup fails.
	 */
	public void disableOverscroll() {
        if (Build.VERSION.SDK_INT < 11) {
            // Removes overScroll in 2.3-
            try {
                Method m = this.getClass().getMethod("setEnableExcessScroll",
                        new Class<?>[] { java.lang.Boolean.TYPE });
                if (m != null) {
                    m.invoke(this, Boolean.FALSE);
                }
            } catch (Throwable ignored) {
                // java.lang.NoSuchMethodException: setEnableExcessScroll
            }
        } else {
            // Removes overScroll in 3.0+
            try {
                // Get OVER_SCROLL_NEVER
                Class<View> c = View.class;
                Field f = c.getField("OVER_SCROLL_NEVER");
                int neverOverScroll = f.getInt(null);
                // Get method setOverScrollMode
                Class<View> viewClass = View.class;
                Method m = viewClass.getMethod("setOverScrollMode",
                new Class[] { java.lang.Integer.TYPE });
                if (m != null) {
                // Invoke
                    m.invoke(this, neverOverScroll);
                }
            } catch (Throwable ignored) {
            }
        }
    }

}
