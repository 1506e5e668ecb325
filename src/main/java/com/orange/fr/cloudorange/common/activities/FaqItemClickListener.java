/*
 * Opens one FAQ entry from the list. The clicked position is bounds-checked against the adapter
 * and tracked one-based. The entry's link and title are then sent to FaqActivity, after which the
 * list activity finishes.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.parsers.FaqsDOM;
import com.orange.fr.cloudorange.common.support.TrackingManager;

/**
 * Navigation onclick handler for FaqActivity ListView
 */
class FaqItemClickListener implements AdapterView.OnItemClickListener {

    final private FaqsActivity activity;
    final private ListView listView;

    FaqItemClickListener(FaqsActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is read from the stored ListView rather than from the parent argument, and
        // the cast expects a FaqAdapter.
        FaqsActivity.FaqAdapter adapter = (FaqsActivity.FaqAdapter) listView.getAdapter();

        // Positions outside the adapter's count, such as an added footer row, are ignored.
        if (position < 0 || position >= adapter.getCount()) {
            // test if click on footer
            return;
        }

        // Tracking counts from 1, so the first row is reported as 1 and the fifth as 5.
        TrackingManager.getInstance().trackFaq(position+1);
        FaqsDOM.faq faq = adapter.getFaq(position);
        Intent intent = new Intent(activity, FaqActivity.class);
        intent.putExtra("lien", faq.lien);
        intent.putExtra("title", faq.nom_faq.__content);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        activity.finish();
    }
}
