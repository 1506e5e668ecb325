/*
 * Base class for folder rows and cells. It holds the bound FolderDto and a checked flag, and
 * implements Checkable by copying the flag onto the checkbox with id checkboxListItem when the
 * layout has one. Unlike the file base class, it looks the checkbox up on every call instead of
 * caching it. Subclasses inflate their layout and implement bindItem.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.providers.CacheProvider;

public abstract class FolderView extends LinearLayout implements Checkable {

    protected FolderDto item;
    protected boolean checked;

    public FolderView(Context context) {
        super(context);
    }

    public FolderDto getItem() {
        return item;
    }

    public abstract void bindItem(FolderDto folder, CacheProvider.RowSource itemParam);

    /*
     * Methods/Classes for Checkable implementation
     */

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // The flag is updated before the lookup, so isChecked is right even for layouts with no
        // checkbox.
        this.checked = checked;
        CheckBox checkbox = (CheckBox) this.findViewById(R.id.checkboxListItem);
        if (checkbox != null) {
            checkbox.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        this.checked = !checked;
        CheckBox checkbox = (CheckBox) this.findViewById(R.id.checkboxListItem);
        if (checkbox != null) {
            checkbox.setChecked(checked);
        }
    }

    /*
     * Methods/Classes for Checkbox
     */

    public void showCheckBox() {
        CheckBox checkbox = (CheckBox) this.findViewById(R.id.checkboxListItem);
        if (checkbox != null) {
            // The height is set to the checkbox's width as measured at the time of the call, which
            // keeps the box square.
            checkbox.setHeight(checkbox.getWidth());
            checkbox.setVisibility(VISIBLE);
        }
    }

    public void hideCheckBox() {
        CheckBox checkbox = (CheckBox) this.findViewById(R.id.checkboxListItem);
        if (checkbox != null) {
            checkbox.setVisibility(GONE);
        }
    }

}
