/*
 * Supplies the rows of the settings list straight from the activity's items array, one row per
 * entry, each showing the entry's title and icon. The array is read again on every call, so the
 * list shows it as it stands when the view asks.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;

class SettingsMenuAdapter extends BaseAdapter {

    final SettingsActivity activity;

    SettingsMenuAdapter(SettingsActivity p_activity) {
        super();
        activity = p_activity;
    }

    @Override
    public Object getItem(int position) {
        return getSettingsItem(position);
    }

    @Override
    public int getCount() {
        return activity.items.length;
    }

    public SettingsActivity.SettingItem getSettingsItem(int p_position) {
        return activity.items[p_position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsActivity.SettingItem item = getSettingsItem(position);
        // A recycled row is reused, and only its text and icon are reset; a new row is inflated
        // without a parent.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.view_settings_main_item, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.text);
        if (tv != null) {
            tv.setText(item.title);
        }
        ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
        if (iv != null) {
            iv.setImageResource(item.iconRes);
        }

        return convertView;
    }
}
