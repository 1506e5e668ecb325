/*
 * Lists the FAQ entries returned by CloudContentLoader in a ListView. FaqAdapter renders each
 * entry's name and summary into a two-line row. An item-click listener built with this activity
 * and the list handles the selection. Back navigation returns to AssistanceActivity and finishes
 * this screen.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.parsers.CloudContentLoader;
import com.orange.fr.cloudorange.common.parsers.FaqsDOM;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;

public class FaqsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listview);

        CloudContentLoader contentLoader = new CloudContentLoader();
        ListView listview = (ListView) findViewById(R.id.listview);
        // The entries are loaded synchronously while onCreate runs, and the result is handed to
        // the adapter as is, even when it is null.
        listview.setAdapter(new FaqAdapter(contentLoader.getFaqs()));
        listview.setOnItemClickListener(new FaqItemClickListener(this, listview));

        configureActionBarDefault();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public void handleTopicMessage(TopicMessage msg) {

    }

    @Override
    public boolean canGoBack() {

        startActivity(new Intent(this, AssistanceActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
        return true;
    }

    /**
     * Adapter over the parsed FAQ list; it keeps a reference to the list it was given rather than
     * a copy.
     */
    class FaqAdapter extends BaseAdapter {
        private final FaqsDOM.faqs faqs;

        public FaqAdapter(FaqsDOM.faqs faqs) {
            this.faqs = faqs;
        }


        @Override
        public int getCount() {
            // A null container or a null inner list yields zero rows, so missing data shows an
            // empty list instead of failing.
            return faqs != null && faqs.faq != null ? faqs.faq.size() : 0;
        }

        public FaqsDOM.faq getFaq(int item) {
            // Returns null only when the data is missing; an out-of-range position still throws
            // from List.get.
            return faqs != null && faqs.faq != null ? faqs.faq.get(item) : null;
        }

        @Override
        public Object getItem(int position) {
            return getFaq(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so click handling must rely on the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaqsDOM.faq faq = getFaq(position);
            if (convertView == null) {
                // Recycled rows are reused as given; new rows are inflated without a parent, so
                // the root's layout_ attributes are not applied.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_simple_list_item_2, null);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(faq.nom_faq.__content);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(faq.resume_faq.__content);
            return convertView;
        }
    }

}
