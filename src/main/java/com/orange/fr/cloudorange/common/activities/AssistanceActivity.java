/*
 * Lists three assistance sections (FAQ, app presentation and version) in a ListView and records a
 * tracking event when one is opened. It is created through the deep-link path, so back behaves
 * differently when the screen was reached from a deep link. In that case the base class decides
 * what happens and onRefresh simply finishes; otherwise back returns to the dashboard.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.DeepLinkTarget;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;

public class AssistanceActivity extends BaseDeepLinkActivity {

    MenuItem2[] menuItems;

	/**
	 * The adapter is built at field initialization and receives this activity.
	 */
	BaseAdapter adapter = new AssistanceActivityAdapter(this);

    // Accès depuis le listener de la liste
    static void onSectionSelected(AssistanceActivity activity, Class activityClass) {
        // Static entry point that the list's item listener calls to reach openSection.
        activity.openSection(activityClass);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onDeepLinkCreate runs the base onCreate and records Assistance as this screen's
		// deep-link target.
		super.onDeepLinkCreate(savedInstanceState, DeepLinkTarget.Assistance);
		setContentView(R.layout.activity_listview);
        // Each entry names its target activity and has no fallback; only the presentation entry
        // has a subtitle, which is the same string as its title.
        menuItems = new MenuItem2[] {
                new MenuItem2(getString(R.string.titleOfFaqListOfQuestions), FaqsActivity.class, null),
                new MenuItem2(getString(R.string.titleOfTheApplicationPresentationSection), DiscoverActivity.class, null,getString(R.string.titleOfTheApplicationPresentationSection)),
                new MenuItem2(getString(R.string.applicationVersionTitle), VersionningActivity.class, null),
        };
		// reference to the ListView component
		ListView mainListView = (ListView) super.findViewById(R.id.listview);
		
		// link the adapter to the view
		mainListView.setAdapter(adapter);
		
		// register listener
		mainListView.setOnItemClickListener(new AssistanceItemClickListener(this));
        configureActionBarDefault();
	}
	
	@Override
	public boolean canGoBack() {
		// The base returns true when not opened from a deep link, which leads to the dashboard.
		// From a deep link it returns onRefresh(), which here finishes and gives false, so no
		// second dashboard is started.
		if(super.canGoBack()) {
            startActivity(new Intent(this, DashboardActivity.class));
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
		}
		return true;
 	}

	@Override
    public void handleTopicMessage(TopicMessage mTopicMessage) {
		// nothing
	}

    @Override
    protected boolean onRefresh() {
        // Returning false stops canGoBack from starting the dashboard again.
        finish();
        return false;
    }

    @Override
    protected void restoreState(Bundle state) {
        // nothing
    }

    /**
     * Immutable description of one list entry.
     */
    static class MenuItem2 {
    	
    	public final String title;
    	public final Class<?> fallbackActivity;
        public final Class<?> activityClass;
    	public final String subtitle;
        /**
         * Leaves subtitle null.
         */
        public MenuItem2(String title, Class<?> activityClass, Class<?> fallbackActivity) {
        	this.title = title;
        	this.fallbackActivity = fallbackActivity;
            this.activityClass =  activityClass;
            this.subtitle = null;
        }
        public MenuItem2(String title, Class<?> activityClass, Class<?> fallbackActivity, String subtitle) {
        	this.title = title;
        	this.fallbackActivity = fallbackActivity;
            this.activityClass =  activityClass;
        	this.subtitle = subtitle;
        }
    }


    @Override
    protected void onResume() {
        // The assistance page is tracked before the base class resumes.
        TrackingManager.getInstance().trackAssistance(this);
        super.onResume();
    }


    void openSection(Class<?> activityClass){
        // Only records tracking; FAQ is tracked with index 0. Any other class records nothing.
        if(activityClass == FaqsActivity.class){
            TrackingManager.getInstance().trackFaq(0);
        }
        else if(activityClass == VersionningActivity.class){
            TrackingManager.getInstance().trackAppVersion();
        }
        else if(activityClass == DiscoverActivity.class){
            TrackingManager.getInstance().trackDiscoveringService();
        }
    }
}
