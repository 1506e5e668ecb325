/*
 * Builds the app's custom views from attribute sets made with Robolectric and checks what each
 * attribute does. For FlowLayout, spacing, orientation and a child's layout_newLine decide where
 * the children land after measure and layout. For AnimatedLinearLayout, showAnimation decides when
 * an animation is set.
 */
package com.orange.fr.cloudorange.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.views.AnimatedLinearLayout;
import com.orange.fr.cloudorange.common.views.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's views read their XML attributes through R.styleable at the indices they expect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewAttributesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flowLayoutSpacesAndWrapsItsChildrenAsItsAttributesSay() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.horizontalSpacing, "10px")
                .addAttribute(R.attr.verticalSpacing, "5px")
                .addAttribute(R.attr.flowOrientation, "horizontal")
                .build();
        FlowLayout layout = new FlowLayout(context, attrs);
        // The two 40x20 children plus the 10px horizontal spacing fit within the 200px width, so
        // they share the first line.
        View first = child(layout, new FlowLayout.LayoutParams(40, 20));
        View second = child(layout, new FlowLayout.LayoutParams(40, 20));
        // a child that asks for a line of its own through its layout attributes
        View third = child(layout, layout.createLayoutParams(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "40px")
                .addAttribute(android.R.attr.layout_height, "20px")
                .addAttribute(R.attr.layout_newLine, "true")
                .build()));

        // The exact width of 200 bounds each line, and the unspecified height lets the layout
        // report the height its lines need.
        layout.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 200, layout.getMeasuredHeight());

        // Worked through: the first child is at x 0 and the second at 0 + 40 + 10 = 50. The third
        // is forced onto a new line at x 0 and y 20 + 5 = 25, so the total height is 25 + 20 = 45.
        assertEquals(0, first.getLeft());
        assertEquals(50, second.getLeft());
        assertEquals(0, third.getLeft());
        assertEquals(25, third.getTop());
        assertEquals(45, layout.getMeasuredHeight());
    }

    @Test
    public void animatedLinearLayoutPlaysOnlyTheAnimationItIsGiven() {
        AnimatedLinearLayout layout = new AnimatedLinearLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.showAnimation, "@anim/push_up_in")
                .build());
        // With only showAnimation given, going GONE must leave no animation set and going VISIBLE
        // must set one.
        layout.setVisibility(View.GONE);
        assertNull(layout.getAnimation());
        layout.setVisibility(View.VISIBLE);
        assertNotNull(layout.getAnimation());
    }

    /**
     * Adds a plain View with the given params and returns it, so its position can be read after
     * layout.
     */
    private View child(FlowLayout layout, FlowLayout.LayoutParams params) {
        View view = new View(context);
        layout.addView(view, params);
        return view;
    }
}
