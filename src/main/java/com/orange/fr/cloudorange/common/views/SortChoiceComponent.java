/*
 * A RelativeLayout that inflates a sort-option row holding a label and a toggle, and stands for
 * one sort choice. setSortOrder and setSortCriteria set the label text from the model objects.
 * activate and deactivate switch the toggle and the label's color and weight together. Equality
 * uses sortId and sortOrder's ordinal when sortOrder is set.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.SortChoice;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class SortChoiceComponent extends RelativeLayout {

    private final static AppLogger log = AppLogger.forClass(SortChoiceComponent.class);

    private SortOrder sortCriteria;
    private SortChoice sortOrder;
    private int sortId;

    private TextView nameView;
    private ToggleButton toggle;


    public SortChoiceComponent(final Context context) {
        // Passing null attrs keeps the inflation and view lookup in one constructor.
        this(context, null);
    }


    public SortChoiceComponent(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the row's views its children, which is what lets the
        // findViewById calls below find them.
        layoutInflater.inflate(R.layout.view_sort_option_item, this, true);

        nameView = (TextView) findViewById(R.id.sort_option_name);

        toggle = (ToggleButton) findViewById(R.id.sortOptionToggle);
    }

    /**
     * Forwards click events both to the main component and to the children views
     */
    @Override
    public void setOnClickListener(final View.OnClickListener l) {
        super.setOnClickListener(l);
        // A null listener is cleared only on the layout itself; the label and toggle keep whatever
        // listener they had before.
        if (l != null) {
            nameView.setOnClickListener(l);
            toggle.setOnClickListener(l);
        }
    }

    public void setSortId(final int id) {
        sortId = id;
    }

    public int getSortId() {
        return sortId;
    }

    public void activate() {
        // Checked toggle, orange bold label; deactivate reverses all three settings.
        toggle.setChecked(true);
        nameView.setTextColor(getResources().getColor(R.color.orange));
        nameView.setTypeface(null, Typeface.BOLD);
    }

    public void deactivate() {
        toggle.setChecked(false);
        nameView.setTextColor(getResources().getColor(R.color.grey_lighter));
        nameView.setTypeface(null, Typeface.NORMAL);
    }

    public void setSortOrder(final SortChoice sortOrder) {
        this.sortOrder = sortOrder;
        if (this.sortOrder != null) {
            // Text comes from the model's label here but from a resource id in setSortCriteria;
            // whichever setter runs last sets the label.
            nameView.setText(this.sortOrder.getLabel());
        }
    }

    public SortChoice getSortOrder() {
        return sortOrder;
    }

    public void setSortCriteria(final SortOrder sortName) {
        sortCriteria = sortName;
        if (this.sortCriteria != null) {
            nameView.setText(this.sortCriteria.getLabelResId());
        }
    }

    public SortOrder getSortCriteria() {
        return sortCriteria;
    }


    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o != null && o instanceof SortChoiceComponent) {
            if (sortOrder != null) {
                final SortChoiceComponent s = (SortChoiceComponent) o;
                // Equal only when the other component has the same sortId and a non-null sortOrder
                // with the same ordinal.
                result = sortId == s.sortId && s.sortOrder != null && sortOrder.ordinal() == s.sortOrder.ordinal();
            } else {
                // With no sortOrder, equality falls back to the superclass.
                result = super.equals(o);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Follows the same split as equals: sortOrder's hash when it is set, the superclass hash
        // otherwise.
        return sortOrder != null ? sortOrder.hashCode() : super.hashCode();
    }
}
