/*
 * Row tap in the contact picker: toggles the row's checkbox, adds or removes the matching adapter
 * item in selectedContacts, then lets the activity refresh its selection state.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.Contact;

class PickContactItemClickListener implements AdapterView.OnItemClickListener {
    final PickContactActivity activity;

    public PickContactItemClickListener(PickContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // Checkbox and list are flipped separately, so they stay in step only if they matched
        // before the tap.
        checkBox.toggle();
        Contact contact = (Contact) activity.listView.getAdapter().getItem(i);
        if (activity.selectedContacts.contains(contact)) {
            activity.selectedContacts.remove(contact);
        } else {
            activity.selectedContacts.add(contact);
        }
        activity.updateSelectionState();
    }
}
