/*
 * Lets the user send a set of cached files and folders to recipients by SMS or by email. onCreate
 * reads the item ids and the share mode from the intent extras, or from the saved state after
 * recreation, and resolves each id through CacheManager. It then sets up the contact field and the
 * info text for that mode; any other mode closes the screen at once. Recipients come from typed
 * text, the contact picker opened by pickContacts, or the saved list, and every one passes through
 * addRecipient, which keeps the recipients list and the chip views in contactsLayout in step.
 * sendShare checks each recipient against the mode, builds a JSON recipient array and hands it to
 * ShareContentTask together with the title and message.
 */
package com.orange.fr.cloudorange.common.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.Contact;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.utilities.TextUtilities;
import com.orange.fr.cloudorange.common.views.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends BaseActivity {

    /**
     * Whitespace-stripped recipient identifiers, each also used as the tag of its chip view. The
     * list is created only when the launching intent carries extras, and addRecipient relies on it
     * being there.
     */
    ArrayList<String> recipients;
    static final AppLogger logger = AppLogger.forClass(ShareActivity.class);
    private List<CloudItem> selectedItems;
    FlowLayout contactsLayout;

    EditText currentContactInput;
    /** Set by enableActionMenu; the send action starts enabled. */
    private boolean actionMenuEnabled = true;
    private ImageButton addContactButton;

    private EditText titleInput;
    private EditText customMessageInput;
    private TextView infoMessageView;

    TrackingManager.ShareType shareMethod;
    /**
     * 1 selects SMS and 2 selects email. The value decides the keyboard type, the validation rule
     * and the JSON key used in sendShare.
     */
    int shareType;
    /**
     * Set to true when any resolved item has Backend.HUB as its source. It switches the info text
     * to the hub variant of the message for the current mode.
     */
    boolean containsHubItem = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        List<String> folderIds;
        List<String> fileIds;


        contactsLayout = (FlowLayout) findViewById(R.id.contacts);
        currentContactInput = (EditText) findViewById(R.id.currentContact);
        addContactButton = (ImageButton) findViewById(R.id.addContactBtn);

        titleInput = (EditText) findViewById(R.id.shareTitle);
        customMessageInput = (EditText) findViewById(R.id.shareCustomMessage);
        infoMessageView = (TextView) findViewById(R.id.shareInfoMessage);

        final Bundle extras = getIntent().getExtras();
        folderIds = null;
        fileIds = null;
        if (extras != null) {
            recipients = new ArrayList<String>();
            fileIds = extras.getStringArrayList("shareFilesIds");
            folderIds = extras.getStringArrayList("shareFoldersIds");
            shareType = extras.getInt("shareType");

        }

        // After recreation, the saved id lists replace the ones from the intent and the saved
        // recipients are rebuilt as chips. Only identifiers are saved, so each rebuilt chip shows
        // its identifier as its name.
        if (savedInstanceState != null) {
            addRecipients(savedInstanceState.getStringArrayList("shareRecipients"));

            fileIds = savedInstanceState.getStringArrayList("shareFilesIds");
            folderIds = savedInstanceState.getStringArrayList("shareFoldersIds");
        }


        // An id that is missing from the cache is skipped without notice, so selectedItems can be
        // shorter than the id lists. Folders are added before files, and sendShare keeps that
        // order.
        selectedItems = new ArrayList<CloudItem>();
        if (folderIds != null) {
            for (final String id : folderIds) {
                final CloudItem i = CacheManager.getInstance().getFolderById(id);
                if (i != null) {
                    if (i.getSource() == Backend.HUB) {
                        this.containsHubItem = true;
                    }
                    selectedItems.add(i);
                }
            }
        }
        if (fileIds != null) {
            for (final String id : fileIds) {
                final CloudItem i = CacheManager.getInstance().getFileById(id);
                if (i != null) {
                    if (i.getSource() == Backend.HUB) {
                        this.containsHubItem = true;
                    }
                    selectedItems.add(i);
                }
            }
        }

        // Bundle.getInt returns 0 when the key is absent, so an intent without "shareType" falls
        // into the default branch and the screen finishes at once.
        switch (shareType) {
            case 1:
                this.shareMethod = TrackingManager.ShareType.SMS;
                getSupportActionBar().setTitle(R.string.sharedBySMSLabel);
                currentContactInput.setInputType(InputType.TYPE_CLASS_PHONE);
                currentContactInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Pressing Done on the phone keypad turns the typed number into a chip and clears
                // the field. The action is consumed even when the field is empty, so the keyboard
                // does not react to it.
                currentContactInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String rawNumber = v.getText().toString();
                            if (rawNumber != null && !rawNumber.isEmpty()) {
                                addRecipient(rawNumber, rawNumber);
                                v.setText("");
                            }
                            return true;
                        }
                        return false;
                    }
                });
                // An SMS share carries no custom title, so the title row is hidden.
                final LinearLayout customTitle = (LinearLayout) findViewById(R.id.shareCustomTitleLayout);
                customTitle.setVisibility(View.GONE);
                infoMessageView.setText(R.string.shareSmsMessage);
                if (containsHubItem) {
                    infoMessageView.setText(R.string.shareSmsHubMessage);
                } else {
                    infoMessageView.setText(R.string.shareSmsMessage);
                }
                break;
            case 2:
                this.shareMethod = TrackingManager.ShareType.MAIL;
                getSupportActionBar().setTitle(R.string.sharedByMailLabel);

                // Email mode turns off suggestions and does not set a Done handler; typed text is
                // picked up only when sendShare reads the field.
                currentContactInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                infoMessageView.setVisibility(View.GONE);
                if (containsHubItem) {
                    infoMessageView.setVisibility(View.VISIBLE);
                    infoMessageView.setText(R.string.shareMailHubMessage);
                } else {
                    infoMessageView.setVisibility(View.GONE);
                }
                break;
            default:
                // Nothing to do, we are out of the normal flow
                setResult(RESULT_OK);
                this.finish();
                break;
        }

        // The dated default title is shown as a hint, and sendShare uses the same value when the
        // title is left blank.
        titleInput.setHint(this.onShowControls());


        currentContactInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Toggles the action menu on whether the contact field holds any text or recipients exist.
                if (s.length() > 0 || (recipients != null && !recipients.isEmpty())) {
                    enableActionMenu(true);
                } else {
                    enableActionMenu(false);
                }
            }
        });

        // When the contact field gains focus, the picker opens straight away if the contacts
        // permission is held. Otherwise, on Android M and later, READ_CONTACTS is requested with
        // request code 2, and onRequestPermissionsResult opens the picker once it is granted.
        currentContactInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (PermissionUtils.hasAllPermissions(ShareActivity.this, PermissionUtils.contactsPermissions)) {
                        pickContacts();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ShareActivity.this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
                        }
                    }
                }
            }
        });

        // The add button follows the same permission path as focusing the contact field.
        addContactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PermissionUtils.hasAllPermissions(ShareActivity.this, PermissionUtils.contactsPermissions)) {
                    pickContacts();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ShareActivity.this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
                    }
                }
            }
        });

        configureActionBarDefault();

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Splits selectedItems back into file and folder id lists by runtime type so that onCreate
        // can resolve them from the cache again. An item that is neither a FileDto nor a FolderDto
        // is not saved.
        final ArrayList<String> shareFilesIds = new ArrayList<String>();
        final ArrayList<String> shareFoldersIds = new ArrayList<String>();
        final ArrayList<Parcelable> shareFiles = new ArrayList<Parcelable>();
        for (final CloudItem i : selectedItems) {
            if (i instanceof FileDto) {
                shareFilesIds.add(i.getId());
            } else if (i instanceof FolderDto) {
                shareFoldersIds.add(i.getId());
            }
        }

        outState.putInt("shareType", shareType);
        outState.putStringArrayList("shareRecipients", recipients);
        outState.putStringArrayList("shareFilesIds", shareFilesIds);
        outState.putStringArrayList("shareFoldersIds", shareFoldersIds);
        outState.putBoolean("containsHubItem", containsHubItem);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void restoreState(final Bundle savedState) {
        // Only the mode and the hub flag are restored here; the ids and recipients are read back
        // in onCreate.
        shareType = savedState.getInt("shareType");
        containsHubItem = savedState.getBoolean("containsHubItem");
    }

    private void addRecipients(final List<String> recipientIds) {
        if (recipientIds != null) {
            for (final String recipientId : recipientIds) {
                addRecipient(recipientId, recipientId);
            }
        }
    }

    @Override
    public void handleTopicMessage(TopicMessage message) {

    }

    @SuppressLint("SimpleDateFormat")
    private String onShowControls() {
        // Builds the default share title by putting today's date, formatted as two-digit day,
        // two-digit month and four-digit year, into the shareTitlePlaceholder format string.
        final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        final String defaultTitle = String.format(this.getResources().getString(
                R.string.shareTitlePlaceholder), df.format(new Date()));
        return defaultTitle;
    }

    @Override
    protected boolean canGoBack() {
        // Back always ends the screen with RESULT_OK and the push-down exit animation.
        setResult(RESULT_OK);
        this.finish();
        this.overridePendingTransition(R.anim.none, R.anim.push_down_out);
        return false;
    }

    /**
     * The send action follows whether the contact field holds text or recipients were added.
     */
    void enableActionMenu(boolean enabled) {
        actionMenuEnabled = enabled;
        // Invalidating the menu makes onPrepareOptionsMenu run again, and that is where the new
        // flag is applied.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first so that repeated invalidations do not stack send items. The
        // single send item is always shown in the bar, and its enabled state mirrors
        // actionMenuEnabled.
        menu.clear();

        final MenuItem item = menu.add(R.string.shareSend);
        final int icon = R.drawable.send_now;
        item.setIcon(icon);
        item.setEnabled(actionMenuEnabled);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                sendShare();
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the picker request code 845 is handled. Each returned contact goes through
        // addRecipient, so a contact that is already listed produces a toast instead of a second
        // chip. Any result other than RESULT_OK, including a cancelled picker, is logged as an
        // error.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 845:
                    final ArrayList<Contact> contacts = data.getParcelableArrayListExtra("dataBundle");
                    for (final Contact c : contacts) {
                        addRecipient(c.getIdentifier(), c.getDisplayName());
                    }
                    break;
            }
        } else {
            logger.error("onActivityResult", "Something gone wrong in the child activity : unexpected result code : " + resultCode);
        }

    }

    void addRecipient(final String recipientName, final String recipientIdentifier) {
        // All whitespace is removed before the duplicate check, so "+1 23 45" and "+12345" are
        // treated as the same recipient.
        final String preparedRecipient = recipientIdentifier.replaceAll("\\s+", "");
        if (recipients.contains(preparedRecipient)) {
            CloudUtils.showToastResource(R.string.errorContactAlreadyExists, Toast.LENGTH_LONG);
        } else {
            contactsLayout.setVisibility(View.VISIBLE);
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final LinearLayout item = (LinearLayout) inflater.inflate(R.layout.view_contact, null);

            final TextView nameView = (TextView) item.findViewById(R.id.contactName);
            nameView.setText(recipientName);
            // The chip's tag is the stored key; the remove button passes it to
            // recipients.remove(Object), which drops the matching entry.
            item.setTag(preparedRecipient);

            final ImageButton removeButton = (ImageButton) item.findViewById(R.id.removeContact);
            // The button carries its own chip as its tag, so a single click handler knows which
            // view and which entry to remove.
            removeButton.setTag(item);
            removeButton.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View uiObject) {
                    LinearLayout contactView = (LinearLayout) uiObject.getTag();
                    recipients.remove(contactView.getTag());
                    contactsLayout.removeView(contactView);
                }
            });
            contactsLayout.addView(item);
            recipients.add(preparedRecipient);
        }
    }

    final void sendShare() {
        if (NetworkHelper.isNetworkAvailable()) {
            final String lastContact = currentContactInput.getText().toString();

            final List<String> itemIds = new ArrayList<String>();

            // Text still in the field counts as a final recipient, so the user does not have to
            // press Done before sending. It is deduplicated like any other recipient.
            if (lastContact != null && lastContact.length() > 0) {
                addRecipient(lastContact, lastContact);
                currentContactInput.setText("");
            }

            for (final CloudItem i : selectedItems) {
                itemIds.add(i.getId());
            }

            final JSONArray recipientList = new JSONArray();

            // Recipients are checked one at a time, and the first one that fails for the mode
            // shows an error popup and stops the send. No task starts, and the recipients list
            // stays as it is so the user can fix it.
            for (final String r : this.recipients) {
                final JSONObject recip = new JSONObject();

                final String recipientMessage = this.getResources().getString(R.string.badRecipientShareMessage);
                final String recipientTitle = this.getResources().getString(R.string.badRecipientShareTitle);
                if (shareType == 1 && !TextUtilities.isValidPhoneNumber(r)) {
                    PopupManager.getInstance().showPopupWithArgs(this, PopupManager.PopupType.ERROR_ALERT, false, true, new String[]{recipientMessage, recipientTitle});
                    return;
                }
                if (shareType == 2 && !TextUtilities.isValidEmail(r)) {
                    PopupManager.getInstance().showPopupWithArgs(this, PopupManager.PopupType.ERROR_ALERT, false, true, new String[]{recipientMessage, recipientTitle});
                    return;
                }

                try {
                    recip.accumulate(shareType == 2 ? "email" : "mobilePhoneNumber", r);
                    recipientList.put(recip);
                } catch (JSONException e) {
                    logger.error("sendShare", "", e);
                }
            }

            // With no recipients, the user gets a toast and no task is created.
            if (this.recipients.size() == 0) {
                CloudUtils.showToastResource(R.string.shareNoRecipient, Toast.LENGTH_LONG);
            } else {

                final String message = customMessageInput.getText().toString();
                String titleString = titleInput.getText().toString();
                // A blank title falls back to the same dated default that is shown as the hint.
                if (titleString == null || titleString.length() <= 0) {
                    titleString = onShowControls();
                } else {
                    titleString = titleInput.getText().toString();
                }

                final ShareContentTask task = new ShareContentTask(this, itemIds, recipientList, titleString, message);
                task.execute();
            }
        } else {
            CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
        }
    }

    final void pickContacts() {
        // The picker receives the share mode, and request code 845 must match the case handled in
        // onActivityResult.
        final Intent intent = new Intent(this, PickContactActivity.class);
        intent.putExtra("shareType", shareType);
        startActivityForResult(intent, 845);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 2 is the one used by both the focus handler and the add button.
        if (requestCode == 2) {
            if (PermissionUtils.allGranted(grantResults)) {
                pickContacts();
            } else {
                Toast.makeText(this, this.getResources().getString(R.string.contact_permission_needed), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
