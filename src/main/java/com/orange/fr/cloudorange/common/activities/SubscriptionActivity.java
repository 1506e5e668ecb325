/*
 * Serves as the abstract base for subscription screens: subclasses supply the texts, the legal
 * document type and the hooks for proceeding and handling results. restoreManagers builds the
 * screen from both the normal and the deep-link creation path. It sets up a terms checkbox that
 * enables the confirm button, an optional "learn more" text that is inserted and removed in place,
 * and a greeting with the user's name and login. A positive answer to the CONFIRM_SUBSCRIPTION
 * popup starts SubscriptionLoginTask, and createErrorDialog builds the dialog shown for a failed
 * result. The terms state survives recreation through the saved bundle.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.DeepLinkTarget;
import com.orange.fr.cloudorange.common.model.LegalDocument;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

/**
 * Base screen for the subscription step of the user journey.
 */
public abstract class SubscriptionActivity extends BaseDeepLinkActivity {

    protected final static AppLogger logger = AppLogger.forClass(SubscriptionActivity.class);
    protected TextView titleView;
    private TextView nameView;
    private TextView loginView;
    private LinearLayout welcomeLayout;
    Button validButton;
    private Button cancelButton;
    CheckBox cguCheckBox;
    /**
     * Whether the terms are accepted. It drives both the checkbox and the enabled state of
     * validButton, and it is forced to true when the legal document is not dismissible.
     */
    boolean cguChecked;
    private TextView learnMoreView = null;
    private boolean learnMoreExpanded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already off while the base class creates
        // itself.
        checkStatusOnResume = false;
        super.onCreate(savedInstanceState);
        restoreManagers(savedInstanceState);
    }

    @Override
    public void onDeepLinkCreate(Bundle savedInstanceState, DeepLinkTarget target) {
        super.onDeepLinkCreate(savedInstanceState, target);
        restoreManagers(savedInstanceState);
    }

    /**
     * Both creation paths call this. It sets the content view, so it must run before any
     * findViewById in this class.
     */
    private void restoreManagers(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ujourney_eligible_subscribe);
        if (savedInstanceState != null) {
            cguChecked = savedInstanceState.getBoolean("BUNDLE_CGU_CHECKED", false);
        }
        // CGU
        cguCheckBox = (CheckBox) findViewById(R.id.CheckBox);
        // A non-dismissible document hides the checkbox, swaps in a fixed terms text and counts as
        // accepted, so the confirm button starts enabled.
        if (!getDisplayType().dismissible) {
            cguCheckBox.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.CheckBoxText)).setText(R.string.userJourneyEligibleSubscribeCGU);
            cguChecked = true;

        }
        validButton = (Button) findViewById(R.id.ButtonValid);
        validButton.setOnClickListener(new SubscriptionConfirmClickListener(this));

        cancelButton = (Button) findViewById(R.id.ButtonCancel);
        cancelButton.setOnClickListener(new SubscriptionNextClickListener(this));

        // Applied after both the saved state and the dismissible rule, so either one can enable
        // the button.
        validButton.setEnabled(cguChecked);
        cguCheckBox.setChecked(cguChecked);
        cguCheckBox.setOnCheckedChangeListener(new SubscriptionCheckedChangeListener(this));
        ((LinearLayout) findViewById(R.id.layoutCheckBox)).setOnClickListener(new SubscriptionToggleClickListener(this));

        if (DeviceInfo.isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        titleView = (TextView) findViewById(R.id.title);
        TextView descView = (TextView) findViewById(R.id.desc);

        String actionTitle = getActionBarTitle();
        if (actionTitle != null) {
            setTitle(actionTitle);
        }
        String title = getTitleText();
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        String desc = getMessageText();
        if (desc != null) {
            descView.setText(desc);
        } else {
            descView.setVisibility(View.GONE);
        }
        // The learn-more view is only built here; it is attached to the layout only when
        // expandLearnMore runs.
        String learnMore = getLearnMoreText();
        if (learnMore != null) {
            learnMoreView = new TextView(this);
            learnMoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
            learnMoreView.setText(learnMore);
        } else {
            findViewById(R.id.learnMoreContainer).setVisibility(View.GONE);
        }
        String cancel = getCancelText();
        if (cancel != null) {
            TextView cancelView = (TextView) findViewById(R.id.ButtonCancel);
            cancelView.setText(cancel);
        }

        this.configureActionBarDefault();

        welcomeLayout = (LinearLayout) findViewById(R.id.welcome_layout);
        titleView = (TextView) findViewById(R.id.title);
        nameView = (TextView) findViewById(R.id.name);
        loginView = (TextView) findViewById(R.id.login);

        updateLoginView();
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("BUNDLE_CGU_CHECKED", cguChecked);
    }

    @Override
    public void handleTopicMessage(TopicMessage message) {

    }

    @Override
    public boolean canGoBack() {
        // When the base class allows going back, this runs onProceed and then onShowControls. It
        // always returns false itself, so the navigation is left to those hooks.
        if (super.canGoBack()) {
            onProceed();
            onShowControls();
        }
        return false;
    }

    protected abstract void onProceed();

    @Override
    public void onDialogButton(DialogHolder dialog, PopupManager.PopupType type, PopupManager.ButtonType button) {
        // Only the positive button of the confirm popup starts the login task; every dialog event
        // is still passed to the base class afterwards.
        if (type == PopupManager.PopupType.CONFIRM_SUBSCRIPTION) {
            if (button == PopupManager.ButtonType.POSITIVE) {
                TrackingManager.getInstance().trackSubscribeConfirmClick();
                new SubscriptionLoginTask(this).execute();
            }
        }
        super.onDialogButton(dialog, type, button);
    }

    public MessageDialog createErrorDialog(Activity activity, Class<?> targetClass, UserJourneyManager.SubscribeResult result) {
        final MessageDialog messageDialog = new MessageDialog(activity);
        // Error and AlreadySubscribed each get their own message, and any other result leaves the
        // message unset. The button and its click listener are always set.
        if (result == UserJourneyManager.SubscribeResult.Error) {
            messageDialog.setMessage(activity.getString(R.string.errorWhenSubscribing));
        } else {
            if (result == UserJourneyManager.SubscribeResult.AlreadySubscribed) {
                messageDialog.setMessage(activity.getString(R.string.errorWhenSubscribingAlreadySubscribed));
            }
        }
        messageDialog.setButton(activity.getString(R.string.errorWhenSubscribingButton), new SubscriptionDialogClickListener(this, targetClass, activity, messageDialog));
        return messageDialog;
    }

    @Override
    protected void restoreState(Bundle pSavedState) {

    }

    public void displayCGU(View v) {
        final Intent intent = new Intent(this, UserJourneyEligibleCGUActivity.class);
        intent.putExtra("display_type", getDisplayType());
        startActivity(intent);
    }

    protected void updateLoginView() {
        // A missing login shows as "?". A leading "33" is replaced by "0" in both the login and
        // the display name, so "33123456" becomes "0123456". The startsWith check ensures
        // replaceFirst hits that prefix.
        String login = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "?");
        String userDisplayName = SessionManager.getInstance().getDisplayName();
        welcomeLayout.setVisibility(View.VISIBLE);
        if (login.startsWith("33")) {
            login = login.replaceFirst("33", "0");
        }
        if (userDisplayName != null && userDisplayName.startsWith("33")) {
            userDisplayName = userDisplayName.replaceFirst("33", "0");
        }
        // With no display name, or one that matches the login once spaces are removed, only one
        // line is shown. For example, "0 12 34" against "01234" shows a single line; otherwise the
        // name and the login each get their own line.
        if (userDisplayName == null || userDisplayName.isEmpty() || userDisplayName.replace(" ", "").equalsIgnoreCase(login)) {
            if (userDisplayName == null || userDisplayName.isEmpty()) {
                logger.trace("updateView", "user:" + login);
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(login);
                loginView.setVisibility(View.GONE);

            } else {
                logger.trace("updateView", "userDisplayName:" + userDisplayName);
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(userDisplayName);
                loginView.setVisibility(View.GONE);

            }
        } else {
            logger.trace("updateView", "userDisplayName:" + userDisplayName + " login:" + login);
            nameView.setText(userDisplayName);
            nameView.setVisibility(View.VISIBLE);
            loginView.setText(login);
            loginView.setVisibility(View.VISIBLE);
        }
    }

    private void expandLearnMore() {
        // Nothing is added when there is no learn-more text or when the index is 0, meaning the
        // container is not a direct child of the layout. A positive index places the text just
        // after the learn-more container.
        if (learnMoreView != null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.container_layout);
            int index = getLearnMoreIndex();
            if (index > 0) {
                learnMoreExpanded = true;
                layout.addView(learnMoreView, index);
                ImageView ImageView = (ImageView) layout.findViewById(R.id.learMore_picto);
                ImageView.setImageResource(R.drawable.chevron_hide);
            }
        }
    }

    private void collapseLearnMore() {
        // removeView does nothing if the view is not attached, so collapsing is harmless even when
        // expansion added nothing.
        learnMoreExpanded = false;
        LinearLayout layout = (LinearLayout) findViewById(R.id.container_layout);
        layout.removeView(learnMoreView);
        ImageView ImageView = (ImageView) layout.findViewById(R.id.learMore_picto);
        ImageView.setImageResource(R.drawable.chevron_show);
    }

    public void learnMoreOnClick(View v) {
        if (learnMoreExpanded) {
            collapseLearnMore();
        } else {
            expandLearnMore();
        }
    }

    private int getLearnMoreIndex() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.container_layout);
        // indexOfChild returns -1 when the container is not a direct child, which gives 0 here;
        // expandLearnMore treats that as not found.
        return layout.indexOfChild((LinearLayout) findViewById(R.id.learnMoreContainer)) + 1;
    }

    protected abstract void onShowControls();

    protected abstract LegalDocument getDisplayType();

    protected abstract String getActionBarTitle();

    protected abstract String getTitleText();

    protected abstract String getMessageText();

    protected abstract String getLearnMoreText();

    protected abstract String getCancelText();

    protected abstract void handleSubscribeResult(UserJourneyManager.SubscribeResult result);

    protected abstract UserJourneyManager.SubscribeResult getSubscriptionResult();

    protected abstract void onSubscriptionSuccess();
}
