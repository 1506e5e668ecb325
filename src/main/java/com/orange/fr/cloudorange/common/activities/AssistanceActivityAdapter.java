/*
 * Feeds the assistance screen's list from the activity's menuItems array. Each row shows only the
 * entry's title in a chevron list-item layout, and the count and items are read from that array at
 * call time.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;

class AssistanceActivityAdapter extends BaseAdapter {
    final AssistanceActivity activity;

    AssistanceActivityAdapter(final AssistanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // The count is read on every call, so the list length follows whatever array the activity
        // holds at that moment.
        return activity.menuItems.length;
    }

    @Override
    public View getView(final int position, View rowView, final ViewGroup parent) {
        AssistanceActivity.MenuItem2 item = getItemAt(position);

        // A recycled row is reused as it is. Only a fresh row is inflated, and it is inflated with
        // no parent attached.
        if (rowView == null) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_simple_list_item_1_chevron, null);
        }

        // texte du menu
        TextView view = (TextView) rowView.findViewById(android.R.id.text1);
        view.setText(item.title);

        return rowView;
    }

    public AssistanceActivity.MenuItem2 getItemAt(final int position) {
        return activity.menuItems[position];
    }
}
