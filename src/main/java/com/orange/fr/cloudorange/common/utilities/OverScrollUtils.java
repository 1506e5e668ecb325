/*
 * Turns off a view's overscroll effect through reflection, picking the method by platform version;
 * every failure is swallowed, so an unsupported view is left unchanged.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OverScrollUtils {

    /**
     * Disable the glow color when you overscrolling.
     */
    @SuppressWarnings("deprecation")
    public static void disableOverScroll(View pView) {
        // Before Honeycomb, the view's setEnableExcessScroll(boolean) is tried. getMethod throws
        // when it is absent, and the empty catch turns that into a no-op.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method m = pView.getClass().getMethod("setEnableExcessScroll", boolean.class);
                if (m != null) {
                    m.invoke(pView, false);
                }
            } catch (Throwable t) { }
        } else {
            try {
                // Use reflection since OVER_SCROLL_NEVER may not be defined on older SDKs
                // noinspection JavaReflectionMemberAccess
                final Field fOverScrollModeNever = View.class.getField("OVER_SCROLL_NEVER");
                // The field is static, so getInt takes null as its instance.
                final int currentOverScrollMode = fOverScrollModeNever.getInt(null);

                final Method overScrollMode = View.class.getMethod("setOverScrollMode", int.class);
                if(overScrollMode != null) {
                    overScrollMode.invoke(pView, currentOverScrollMode);
                }
            } catch (Throwable t) {
            }
        }
    }
}
