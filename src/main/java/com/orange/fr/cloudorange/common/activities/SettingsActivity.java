/*
 * Shows the settings menu as a list of entries. onResume rebuilds the entries every time: pin
 * code, global settings, legal information, the confident URL entry opened in a browser, and the
 * CGU document. The pin code label shows whether a pin is stored. Clicks go through
 * SettingsItemClickListener, and onItemClicked picks the tracking event for the clicked entry.
 * Back goes to the dashboard instead of the previous screen.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.LegalDocument;
import com.orange.fr.cloudorange.common.model.OpenSource;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity {

    private static final AppLogger logger = AppLogger.forClass(SettingsActivity.class);

    private PreferencesManager preferences;
    /**
     * Null until the first onResume fills it, and replaced with a new array on every resume.
     */
    SettingItem[] items;

    private ListView listView;

    boolean isLoaded = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.themeResId = R.style.Myco_HomeAsUp;
        setContentView(R.layout.activity_listview);

        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new SettingsItemClickListener(this));

        this.configureActionBarDefault();
    }

    @Override
    public void handleTopicMessage(TopicMessage topicMessage) {
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingManager.getInstance().trackSettings();
        try {
            preferences = PreferencesManager.getInstance();
            // The pin entry reads as activated for any non-empty stored code. It reads as
            // deactivated when the key is absent or holds an empty string.
            String pinCode = preferences.getString(PreferenceKey.UserPinCode, "");
            String codePinLibelle = (!(pinCode == null || pinCode.equalsIgnoreCase(""))) ? MyCo.getAppContext().getString(R.string.pinCodeActivated)
                    : MyCo.getAppContext().getString(R.string.pinCodeDeactivated);
            List<SettingItem> list = new ArrayList<>();

            list.add(new SettingItem(codePinLibelle, R.drawable.selector_parametres_code_pin, CodePinManagementActivity.class, false));
            SettingItem tmp = new SettingItem(getString(R.string.globalSettingsTitle), R.drawable.selector_parametres_settings, GlobalSettingActivity.class, false);
            // onItemClicked reads these extras, and for the two CGUOrLegalInformationActivity
            // entries the stored LegalDocument decides which tracking event is sent.
            tmp.extras = new Bundle();
            tmp.extras.putSerializable("FINISH_ONLY", OpenSource.fromSettings);
            list.add(tmp);
            tmp = new SettingItem(getString(R.string.legalInformationTitle), R.drawable.selector_parametres_legal_information, CGUOrLegalInformationActivity.class, false);
            tmp.extras = new Bundle();
            tmp.extras.putSerializable("display_type", LegalDocument.LegalInformation);
            list.add(tmp);

            // This entry has no target activity: opensInBrowser is true, and the URL is stored in
            // extras under "url", where onItemClicked looks for it.
            tmp = new SettingItem(getString(R.string.confidentTitle), R.drawable.selector_parametres_confident, null, true);
            tmp.extras = new Bundle();
            tmp.extras.putSerializable("url", this.getString(R.string.confidentUrl));
            list.add(tmp);

            tmp = new SettingItem(getString(R.string.CGUTitle), R.drawable.selector_parametres_cgu, CGUOrLegalInformationActivity.class, false);
            tmp.extras = new Bundle();
            tmp.extras.putSerializable("display_type", LegalDocument.CGU);
            // Only the CGU entry sets display_buttons, and it sets it to false.
            tmp.extras.putBoolean("display_buttons", false);
            list.add(tmp);
            this.items = list.toArray(new SettingItem[0]);

            listView.setAdapter(adapter);
        } catch (NullPointerException e) {
            logger.error("onResume", "", e);
        }
    }

    /**
     * Back returns to the dashboard.
     */
    @Override
    public boolean canGoBack() {
        // Always returns true after starting DashboardActivity and finishing, so this path never
        // leaves the settings screen on the back stack.
        Intent debugScreenIntent = new Intent(SettingsActivity.this, DashboardActivity.class);
        this.startActivity(debugScreenIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
        return true;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // do nothing
    }

    /**
     * Created during field initialisation, before onCreate runs. It is built from this activity,
     * while the items themselves are filled in later by onResume.
     */
    private BaseAdapter adapter = new SettingsMenuAdapter(this);

    /**
     * Only sends tracking, with the branches tested in order, so the browser branch is reached
     * only when the target is none of the three activities. For CGUOrLegalInformationActivity, a
     * LegalDocument with mandatory set counts as a CGU click. Anything else, null included, counts
     * as a legal-information click, and with no extras nothing is sent.
     */
    void onItemClicked(SettingItem item) {
        //tracking
        if (item.targetActivity == CodePinManagementActivity.class) {
            TrackingManager.getInstance().trackLockCodeClick();
        } else if (item.targetActivity == GlobalSettingActivity.class) {
            TrackingManager.getInstance().trackGlobalSettingsClick();
        } else if (item.targetActivity == CGUOrLegalInformationActivity.class) {
            if (item.extras != null) {
                LegalDocument param = (LegalDocument) item.extras.getSerializable("display_type");
                if (param != null && param.mandatory) {
                    TrackingManager.getInstance().trackCguClick();
                } else {
                    TrackingManager.getInstance().trackLegalInfoClick();
                }
            }
        } else if (item.opensInBrowser) {
            if (item.extras.containsKey("url")) {
                String url = item.extras.getString("url");
                // Only an entry whose url equals the confident URL resource triggers trackPrivacy.
                if (url.equals(getString(R.string.confidentUrl))) {
                    TrackingManager.getInstance().trackPrivacy();
                }
            }
        }
    }

    /**
     * One menu entry. targetActivity is null for entries opened in a browser, and extras stays
     * null unless it is set after construction.
     */
    static class SettingItem {

        public Bundle extras;

        public final String title;
        public final int iconRes;
        public final Class<?> targetActivity;
        public boolean opensInBrowser;

        public SettingItem(String title, int iconRes, Class<?> targetActivity, boolean opensInBrowser) {
            this.title = title;
            this.iconRes = iconRes;
            this.targetActivity = targetActivity;
            this.opensInBrowser = opensInBrowser;
        }
    }

}
