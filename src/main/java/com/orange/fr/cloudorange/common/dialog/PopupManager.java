/*
 * Builds, shows, tracks and closes the app's dialogs for each activity class. A caller asks for a
 * PopupType through a showPopup variant or a PopupBuilder. The request is routed to an activity,
 * which may be the static currentActivity for types that allow it, and a DialogShowTask is handed
 * to that activity's UI thread. createDialog picks a factory method that builds a MessageDialog or
 * LoadingDialog tied to a DialogHolder, and displayPopup files that holder in popupsByActivity.
 * Button clicks and cancels first notify the holder's listener and then call dismissPopup, which
 * finds the holder by type, dismisses and unregisters it. saveManagerState and restoreManagerState
 * copy these lists into a Bundle and rebuild them for a recreated activity.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.model.ItemType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.BaseRestoreManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.dialog.LoadingDialog;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * popup manager
 *
 */
public class PopupManager extends BaseRestoreManager {

    private static final AppLogger LOG = AppLogger.forClass(PopupManager.class);

    /**
     * Registry of displayed popups, keyed by activity class rather than instance, each list in the
     * order displayPopup added them. Because the key is the class, a recreated activity of the
     * same class sees and can dismiss its predecessor's entries. addPopup creates lists on demand
     * and hidePopup removes holders, but a class key, once added, stays in the map with a possibly
     * empty list.
     */
    protected Map<Class<? extends BaseActivity>, ArrayList<DialogHolder>> popupsByActivity = new HashMap<>();

    /**
     * Created once when the class loads; getInstance hands out this one object, so
     * popupsByActivity and dialogBuilder are shared by every caller.
     */
    private static PopupManager INSTANCE = new PopupManager();

    public static PopupManager getInstance() {
        return INSTANCE;
    }

    /**
     * button type
     */
    public enum ButtonType {
        /**
         * positive
         */
        POSITIVE, /**
         * negative
         */
        NEGATIVE, /**
         * neutral
         */
        NEUTRAL
    }

    /**
     * Each constant selects one branch of createDialog. The constant's name() is also part of the
     * preference key in setPopupShown and isShownInSession, so renaming a constant loses any flags
     * already stored under the old name.
     */
    public enum PopupType {
        /**
         * The loading.
         */
        LOADING, /**
         * The builder.
         */
        BUILDER, /**
         * The quit dialog.
         */
        QUIT_DIALOG, /**
         * The mandatory connection dialog.
         */
        MANDATORY_CONNECTION_DIALOG, /**
         * The no connection dialog.
         */
        NO_CONNECTION_DIALOG, /**
         * The logout dialog.
         */
        LOGOUT_DIALOG, /**
         * The synchro dialog.
         */
        SYNCHRO_DIALOG, /**
         * The clear cache dialog.
         */
        CLEAR_CACHE_DIALOG, /**
         * The cache full dialog.
         */
        CACHE_FULL_DIALOG, /**
         * The account has merge alert.
         */
        ACCOUNT_HAS_MERGE_ALERT, /**
         * The synchro validation.
         */
        SYNCHRO_VALIDATION, /**
         * The delete alert.
         */
        DELETE_ALERT, /**
         * The none.
         */
        NONE, /**
         * The rename alert.
         */
        RENAME_ALERT, /**
         * The error alert.
         */
        ERROR_ALERT, /**
         * The cancel all downloads.
         */
        CANCEL_ALL_DOWNLOADS, /**
         * The cancel all uploads.
         */
        CANCEL_ALL_UPLOADS, /**
         * The cancel all sync.
         */
        CANCEL_ALL_SYNC, /**
         * The roaming.
         */
        ROAMING, /**
         * The generic.
         */
        GENERIC,
        /**
         * The show wassup error.
         */
        WASSUP_ERROR(true),
        /**
         * Built by shareFolderDialog, which reads params[0] as a Universe name and falls back to
         * PHOTO.
         */
        SHARE_FOLDER_DIALOG,
        /**
         * The show restricted subscription
         * 
         */
        RESTRICTED_SUBSCRIPTION,
        /**
         * Display the dialog for subscription confirmation
         */
        CONFIRM_SUBSCRIPTION,
        /**
         * Display the restricted information dialog
         */
        RESTRICTED_INFO,
        /**
         * The show quota limit warning
         */
        QUOTA_LIMIT,
        /**
         * The show quota full warning
         */
        QUOTA_FULL,
        /**
         * The show standalone error
         */
        STANDALONE_ERROR(true),
        /**
         * The display account synchro dialog
         */
        SYNC_INFORMATION,
        /**
         * The show synchronization loading error
         */
        SYNC_LOADING_ERROR,
        /**
         * The show synchronization saving error
         */
        SYNC_SAVING_ERROR,
        /**
         * The show synchronization SMS error
         */
        SYNC_SMS_TEL_NUMBER_ERROR,
        /**
         * The show synchronization contact error
         */
        SYNC_CONTACT_ERROR,
        /**
         * The show synchronization calendar error
         */
        SYNC_CALENDAR_ERROR,
        /**
         * The show synchronization pim processing error
         */
        SYNC_PIM_PROCESSING_ERROR,

        /**
         * Display the confirmation importation dialog
         */
        CONFIRM_IMPORT_CALENDAR;

        /**
         * Set to true only through the one-argument constructor, which WASSUP_ERROR and
         * STANDALONE_ERROR use. When it is true, showPopupOnUiThread accepts a null activity and
         * uses the static currentActivity instead.
         */
        private boolean allowsNullActivity = false;

        PopupType() {
        }

        PopupType(boolean p_allowsNullActivity) {
            allowsNullActivity = p_allowsNullActivity;
        }
    }

    /**
     * Read only by the BUILDER branch of createDialog, which produces no dialog while this field
     * is null.
     */
    private MessageDialog.Builder dialogBuilder;

    /**
     * Static fallback target for types whose allowsNullActivity is true. It is set by
     * setCurrentActivity and reset by clearCurrentActivity, and it is shared across all callers.
     */
    private static BaseActivity currentActivity;

    /**
     * notify listener
     *
     * @param activity
     *            the activity
     * @param buttonType
     *            the button type
     */
    void notifyListener(Activity activity, ButtonType buttonType, DialogHolder dialogHolder) {
        // A holder gets a listener only when the object given to createPopupInfo implements
        // DialogListener, so for other holders clicks reach no one. The popup type passed along is
        // the holder's own, which for factories shared by several types tells the listener which
        // one was answered.
        if (dialogHolder.getListener() != null) {
            dialogHolder.getListener().onDialogButton(dialogHolder, dialogHolder.popupType, buttonType);
        }
    }

    /**
     * Quit dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog quitDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        // Every factory below follows the same pattern: each button handler calls notifyListener
        // first and dismissPopup second, so the listener runs while the holder is still registered
        // and before hidePopup calls free() on it.
        MessageDialog builder = new MessageDialog(activity);
        builder.setTitle(R.string.quitDialogTitle);
        builder.setMessage(R.string.quitDialogMessage);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                // The holder is found again by the activity class and this fixed type, not by the
                // holder captured in the closure, so the first QUIT_DIALOG registered for that
                // class is the one closed.
                dismissPopup(activity.getClass(), PopupType.QUIT_DIALOG);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.QUIT_DIALOG);
            }
        });
        return builder;
    }

    /**
     * Subscription confirmation dialog
     * 
     * @param activity
     * @param dialogHolder
     * @return
     */
    private MessageDialog subscriptionDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        // No title is set; only the message and the two buttons appear.
        MessageDialog builder = new MessageDialog(activity);
        // Message
        builder.setMessage(R.string.subsciptionDialogMessage);

        builder.setPositiveButton(R.string.subsciptionDialogOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.CONFIRM_SUBSCRIPTION);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.CONFIRM_SUBSCRIPTION);
            }
        });
        return builder;
    }

    /**
     * Mandatory connection dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog mandatoryConnectionDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);

        builder.setMessage(R.string.network_error_message);
        // Back presses do not cancel this dialog, so cancelListener is not triggered by them. The
        // user has to choose retry or quit.
        builder.setCancelable(false);
        builder.setDismissable(false);

        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.MANDATORY_CONNECTION_DIALOG);

            }
        });

        builder.setNegativeButton(activity.getString(R.string.quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.MANDATORY_CONNECTION_DIALOG);
                // finish() comes after dismissPopup, so the holder is already out of
                // popupsByActivity when the activity starts finishing.
                activity.finish();
            }
        });

        return builder;
    }

    /**
     * No connection dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog noConnectionDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);

        builder.setMessage(R.string.network_error_message);
        builder.setCancelable(false);
        builder.setDismissable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.NO_CONNECTION_DIALOG);
            }
        });

        return builder;
    }

    /**
     * Error alert dialog
     *
     * @param activity the activity
     * @return the dialog
     */
    private MessageDialog errorAlertDialog(final BaseActivity activity, final DialogHolder dialogHolder, String[] params) {
        MessageDialog builder = new MessageDialog(activity);

        // params[0] is the message and params[1] the title; further entries are ignored.
        // createDialog only calls this method when there is at least one entry, so a title without
        // a message cannot happen through that path.
        if (params != null) {
            if (params.length >= 1) {
                builder.setMessage(params[0]);
            }
            if (params.length >= 2) {
                builder.setTitle(params[1]);
            }
        }
        builder.setCancelable(false);
        // Unlike the mandatory connection dialog, this one is marked dismissable even though it
        // cannot be cancelled.
        builder.setDismissable(true);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                // Dismisses by the holder's own type because ERROR_ALERT and STANDALONE_ERROR
                // share this factory, and a fixed type would close the wrong one.
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });

        return builder;
    }

    /**
     * Synchro dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog synchroDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);

        builder.setMessage(R.string.synchroPopUpBody);
        // Not cancellable; the single button is the only way out, and it reports POSITIVE.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.synchroPopupOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.SYNCHRO_DIALOG);
            }
        });

        return builder;
    }

    /**
     * Synchro validation dialog
     *
     * @param activity the activity
     * @return the dialog
     */
    private MessageDialog synchroValidationDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);

        builder.setMessage(R.string.synchroValidationPopupBoby);
        // A cancel, for example a back press, is reported as NEGATIVE through cancelListener, the
        // same as the cancel button.
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.synchroValidationPopupCancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.SYNCHRO_VALIDATION);
            }
        });

        builder.setPositiveButton(R.string.synchroValidationPopupOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.SYNCHRO_VALIDATION);
            }
        });

        return builder;
    }

    /**
     * Rename dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog renameDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);
        Boolean isFolder = false;

        // parameters[0], when present, must be an ItemType constant name. ItemType.valueOf throws
        // IllegalArgumentException for any other non-null text, and that exception leaves
        // createDialog. For example, "Folder" selects renameFolderTitle, while a missing or null
        // entry selects renameFileTitle.
        if (dialogHolder.parameters != null && dialogHolder.parameters.length >= 1) {
            String type = dialogHolder.parameters[0];
            if (type != null && ItemType.valueOf(type) == ItemType.Folder) {
                isFolder = true;
            }
        }
        builder.setTitle((isFolder) ? R.string.renameFolderTitle : R.string.renameFileTitle);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.RENAME_ALERT);
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.RENAME_ALERT);
            }
        });

        builder.setCancelable(true);

        return builder;
    }

    /**
     * Delete dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog deleteDialog(final BaseActivity activity, final DialogHolder dialogHolder, String... params) {
        MessageDialog builder = new MessageDialog(activity);

        // The plural message uses quantity 2 as its default. A non-null params[0] then replaces it
        // with the caller's text.
        builder.setPluralMessage(R.plurals.deleteFileMessage, 2);

        if (params != null) {
            if (params.length >= 1) {
                if (params[0] != null) {
                    builder.setMessage(params[0]);
                }
            }
        }

        // The default title is set first so that a non-null params[1] can override it below. With
        // params {null, "X"}, the plural message stays and the title becomes "X".
        builder.setTitle(R.string.deleteTitleLabel);

        if (params != null) {
            if (params.length >= 2) {
                if (params[1] != null) {
                    builder.setTitle(params[1]);
                }
            }
        }

        builder.setCancelable(true);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.DELETE_ALERT);
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.DELETE_ALERT);
            }
        });
        return builder;
    }

    /**
     * Account has merge dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog accountHasMergeDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);

        builder.setMessage(R.string.accountHasMerge);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.ACCOUNT_HAS_MERGE_ALERT);
            }
        });

        return builder;
    }

    /**
     * Logout dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog logoutDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);

        builder.setMessage(R.string.logoutMessage);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.LOGOUT_DIALOG);
            }
        });

        builder.setPositiveButton(R.string.disconnectionLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.LOGOUT_DIALOG);
            }
        });
        return builder;
    }

    /**
     * Cache full dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog cacheFullDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);

        builder.setMessage(R.string.errorCacheFullMessage);
        builder.setTitle(R.string.errorNotEnoughSpaceTitle);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.CACHE_FULL_DIALOG);
            }
        });

        builder.setPositiveButton(R.string.errorCacheFullOpenSettingsButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface p_dialog, int p_which) {
                        notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                        dismissPopup(activity.getClass(), PopupType.CACHE_FULL_DIALOG);
                    }
                });

        return builder;
    }

    /**
     * Clear cache dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog clearCacheDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);

        builder.setMessage(R.string.clearCachePopUpBody);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.clearCachePopupCancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.CLEAR_CACHE_DIALOG);
            }
        });

        builder.setPositiveButton(R.string.clearCachePopupOkButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.CLEAR_CACHE_DIALOG);
            }
        });

        return builder;
    }

    /**
     * Cancel all dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    private MessageDialog cancelTransferDialog(final BaseActivity activity, final DialogHolder dialogHolder, TransferCategory transferCategory) {
        MessageDialog builder = new MessageDialog(activity);

        // Any category other than Download or Upload falls through to the sync texts; createDialog
        // passes SyncPhoto for CANCEL_ALL_SYNC.
        if (transferCategory == TransferCategory.Download) {
            builder.setTitle(R.string.downloadsTransferCancelTitle);
            builder.setMessage(R.string.downloadsTransferCancel);
        }
        else if (transferCategory == TransferCategory.Upload) {
            builder.setTitle(R.string.uploadsTransferCancelTitle);
            builder.setMessage(R.string.uploadsTransferCancel);
        }
        else {
            builder.setTitle(R.string.syncsTransferCancelTitle);
            builder.setMessage(R.string.syncsTransferCancel);
        }

        builder.setCancelable(true);

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                // Three types share this factory, so both buttons dismiss by the holder's own
                // type.
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });

        return builder;
    }

    /**
     * Create the dialog displaying after a from sharing activity creates a new folder
     * 
     * @param params
     * 
     * @return message dialog
     */
    private MessageDialog shareFolderDialog(final BaseActivity activity, final DialogHolder dialogHolder, String... params) {
        MessageDialog builder = new MessageDialog(activity);
        // PHOTO stays the default when params is null or empty, or when params[0] is null or not a
        // Universe name. Each of these throws inside the try and is caught. For example, {"MUSIC"}
        // selects the music message and {"foo"} the photo one.
        Universe universe = Universe.PHOTO;
        try {
            universe = Universe.valueOf(params[0]);
        }
        catch (Exception e) {
            // keep the photo universe by default
        }

        switch (universe) {
            case VIDEO:
                builder.setMessage(R.string.shareFolderPopupMessageVideo);
                break;
            case DOCUMENT:
                builder.setMessage(R.string.shareFolderPopupMessageDocument);
                break;
            case MUSIC:
                builder.setMessage(R.string.shareFolderPopupMessageMusic);
                break;
            case PHOTO:
            default:
                builder.setMessage(R.string.shareFolderPopupMessagePhoto);
        }

        builder.setTitle(R.string.shareFolderPopupTitle);

        // Adds a checkbox under the message; this method does not read its state.
        builder.setCheckboxText(R.string.shareFolderPopupRemember);

        builder.setCancelable(true);

        builder.setNegativeButton(R.string.shareFolderPopupButtonNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.SHARE_FOLDER_DIALOG);
            }
        });

        builder.setPositiveButton(R.string.shareFolderPopupButtonYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.SHARE_FOLDER_DIALOG);
            }
        });
        return builder;
    }

    /**
     * Sync information dialog
     *
     * @param activity the activity
     * @return the dialog
     */
    private MessageDialog syncInformationDialog(final BaseActivity activity, final DialogHolder dialogHolder, String... params) {
        MessageDialog builder = new MessageDialog(activity);

        // Needs at least four entries: [0] message, [1] title, [2] negative label and [3] positive
        // label. A shorter or null array throws here, since nothing is checked first. Eight popup
        // types share this factory, so both buttons dismiss by the holder's own type.
        builder.setTitle(params[1]);
        builder.setMessage(params[0]);
        builder.setCancelable(true);

        builder.setNegativeButton(params[2], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });

        builder.setPositiveButton(params[3], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface p_dialog, int p_which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });

        return builder;
    }

    /**
     * get the quota dialog
     * 
     * @param activity
     * @param dialogHolder
     * @param isOverQuota
     * @return
     */
    private MessageDialog quotaDialog(final BaseActivity activity, final DialogHolder dialogHolder, final boolean isOverQuota) {
        MessageDialog builder = new MessageDialog(activity);
        // Message
        final PreferencesManager preferencesManager = PreferencesManager.getInstance();
        // The stored login is inserted into the message as a format argument, with "?" when none
        // is stored.
        final String mail = preferencesManager.getString(PreferenceKey.UserLogin, "?");
        // Four messages are possible, chosen by isOverQuota and by whether the user type is M. For
        // example, QUOTA_FULL with an M account gives
        // warningQuotaFullPopupSubscriptionAvailableMessageAccountM. Any other user type, null
        // included, gets the I_IM variants.
        AccountInfo.OfferCategory userType = UserJourneyManager.getInstance().getUserType();

        if (isOverQuota) {
            if (userType == AccountInfo.OfferCategory.M) {
                builder.setMessage(activity.getResources().getString(R.string.warningQuotaFullPopupSubscriptionAvailableMessageAccountM, new Object[] {
                    mail
                }));
            }
            else {
                builder.setMessage(activity.getResources().getString(R.string.warningQuotaFullPopupSubscriptionAvailableMessageAccountI_IM, new Object[] {
                    mail
                }));
            }
        }
        else {
            if (userType == AccountInfo.OfferCategory.M) {
                builder.setMessage(activity.getResources().getString(R.string.warningQuotaPopupMessageSubscriptionAvailableAccountM, new Object[] {
                    mail
                }));
            }
            else {
                builder.setMessage(activity.getResources().getString(R.string.warningQuotaPopupMessageSubscriptionAvailableAccountI_IM, new Object[] {
                    mail
                }));
            }
        }

        builder.setCheckboxText(R.string.warningQuotaPopupRemember);

        // Not cancellable, so the user must pick one of the two buttons. The buttons dismiss by
        // the holder's type because QUOTA_FULL and QUOTA_LIMIT share this factory.
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.notNowOverQuota, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });

        builder.setPositiveButton(R.string.learnMore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });

        return builder;
    }

    /**
     * Show roaming dialog
     *
     * @param activity the activity
     * @return the dialog
     */
    private MessageDialog roamingDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        MessageDialog builder = new MessageDialog(activity);
        // Message
        builder.setMessage(R.string.roamingWarningMessage);
        // Single OK button and no cancel, so the POSITIVE notification is the only outcome.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.ROAMING);
            }
        });
        return builder;
    }

    /**
     * Show restricted / information dialog
     * 
     * @param activity
     * @param dialogHolder
     * @param restrictedPopup
     * @return
     */
    private MessageDialog restrictedSubscriptionDialog(final BaseActivity activity, final DialogHolder dialogHolder, final boolean restrictedPopup) {
        final PreferencesManager preferencesManager = PreferencesManager.getInstance();
        // The login is read the same way as in quotaDialog and formatted into the body; "?" is
        // used when no login is stored.
        final String mail = preferencesManager.getString(PreferenceKey.UserLogin, "?");
        String body = activity.getString(R.string.restrictedSubsciptionPopupMessage, new Object[] {
            mail
        });

        MessageDialog builder = new MessageDialog(activity);
        // Message
        builder.setMessage(body);
        // Tittle
        builder.setTitle(R.string.restrictedSubsciptionPopupTitle);
        // Not cancellable. The user leaves through learn more or ignore, and both dismiss by the
        // holder's type because RESTRICTED_SUBSCRIPTION and RESTRICTED_INFO share this factory.
        builder.setCancelable(false);

        builder.setCheckboxText(R.string.restrictedPopupDontShowAnymore);

        // Learn more button
        builder.setNeutralButton(R.string.learnMore, new DialogInterface.OnClickListener() {

            // The only factory that reports ButtonType.NEUTRAL, so listeners for the restricted
            // popups must handle it alongside POSITIVE.
            public void onClick(DialogInterface dialog, int which) {
                notifyListener(activity, ButtonType.NEUTRAL, dialogHolder);
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });

        // Ignore button
        builder.setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {

            // The ignore action is reported as POSITIVE, not NEGATIVE.
            public void onClick(DialogInterface dialog, int which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        });
        return builder;
    }

    /**
     * Create the wassup error dialog
     * 
     * @param activity
     * @param dialogHolder
     * @return
     */
    private MessageDialog wassupErrorDialog(final BaseActivity activity, final DialogHolder dialogHolder) {
        // WASSUP_ERROR allows a null activity, so this dialog may be built on whatever
        // currentActivity holds.
        MessageDialog builder = new MessageDialog(activity);
        builder.setMessage(R.string.wassupErrorPopupMessage);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.wassupErrorPopupButton, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                dismissPopup(activity.getClass(), PopupType.WASSUP_ERROR);
            }
        });
        return builder;
    }

    /**
     * Create a generic alert dialog box
     * 
     * @param activity
     * @param dialogHolder
     * @param params
     * @return
     */
    private MessageDialog genericDialog(final BaseActivity activity, final DialogHolder dialogHolder, String... params) {
        MessageDialog builder = new MessageDialog(activity);
        // Positional parameters: [0] message, [1] title, [2] positive label and [3] negative
        // label. A null label leaves that button out. createDialog passes exactly four entries, so
        // every index check here passes on that path.
        if (params.length >= 1) {
            builder.setMessage(params[0]);
        }

        if (params.length >= 2) {
            builder.setTitle(params[1]);
        }

        if (params.length >= 3) {
            if (params[2] != null) {
                builder.setPositiveButton(params[2], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        notifyListener(activity, ButtonType.POSITIVE, dialogHolder);
                        // Dismisses by the holder's own type, as in syncInformationDialog. A dialog whose
                        // owner turned auto dismiss off stays open and registered; the owner closes it.
                        if (((MessageDialog) dialog).isAutoDismiss()) {
                            dismissPopup(activity.getClass(), dialogHolder.popupType);
                        }
                    }
                });
            }
        }

        // A back press cancels through cancelListener, which dismisses the popup whatever the
        // dialog's auto dismiss setting.
        builder.setCancelable(true);

        if (params.length >= 4) {
            if (params[3] != null) {
                builder.setNegativeButton(params[3], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                        // Same rule as the positive button: with auto dismiss off, the holder
                        // stays registered after the listener is told.
                        if (((MessageDialog) dialog).isAutoDismiss()) {
                            dismissPopup(activity.getClass(), dialogHolder.popupType);
                        }
                    }
                });
            }
        }

        return builder;
    }

    /**
     * Loading dialog.
     *
     * @param activity
     *            the activity
     * @return the dialog
     */
    synchronized private Dialog loadingDialog(final BaseActivity activity, final DialogHolder dialogHolder, String[] params) {
        // Synchronized on the manager like the public entry points. The result has no buttons, so
        // it closes only through dismissPopup or closePopup with LOADING, or through the close-all
        // methods.
        LoadingDialog dialog = new LoadingDialog(activity);

        // With a null array neither text is set here, so LoadingDialog's own defaults apply. With
        // a non-null array, each missing or null entry falls back to a resource text. For example,
        // {null, "Sync"} shows pleaseWait with the title "Sync".
        if (params != null) {
            if (params.length >= 1 && params[0] != null) {
                dialog.showMessage(params[0]);
            }
            else {
                // Set default message
                dialog.showMessage(activity.getString(R.string.pleaseWait));
            }

            if (params.length >= 2 && params[1] != null) {
                dialog.showTitle(params[1]);
            }
            else {
                dialog.showTitle(activity.getString(R.string.loadingWithoutDot));
            }
        }

        // Not cancellable, so cancelListener is attached by createDialog but is not triggered by a
        // back press.
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Create dialog
     * 
     * @param activity
     * @param type
     * @return
     */
    protected Dialog createDialog(final BaseActivity activity, PopupType type, DialogHolder dialogHolder, String... params) {
        // Stays null, and null is returned, for NONE, for BUILDER without a stored builder, for
        // ERROR_ALERT or STANDALONE_ERROR without parameters, and for GENERIC with fewer than four
        // parameters. Callers must handle a null dialog.
        Dialog dialog = null;
        switch (type) {
            case LOADING:
                // The varargs array is passed through as is, so a null params reaches
                // loadingDialog unchanged.
                dialog = loadingDialog(activity, dialogHolder, params);
                break;

            case BUILDER:
                if (this.dialogBuilder != null) {

                    dialog = this.dialogBuilder.create();
                }
                break;

            case QUIT_DIALOG:
                dialog = quitDialog(activity, dialogHolder);
                break;

            case CONFIRM_SUBSCRIPTION:
                dialog = subscriptionDialog(activity, dialogHolder);
                break;

            case MANDATORY_CONNECTION_DIALOG:
                dialog = mandatoryConnectionDialog(activity, dialogHolder);
                break;

            case NO_CONNECTION_DIALOG:
                dialog = noConnectionDialog(activity, dialogHolder);
                break;

            case STANDALONE_ERROR:
            case ERROR_ALERT:
                // At least one entry (the message) is required; otherwise no dialog is built.
                if (params != null && params.length >= 1) {
                    dialog = errorAlertDialog(activity, dialogHolder, params);
                }
                break;

            case LOGOUT_DIALOG:
                dialog = logoutDialog(activity, dialogHolder);
                break;

            case SYNCHRO_DIALOG:
                dialog = synchroDialog(activity, dialogHolder);
                break;

            case ACCOUNT_HAS_MERGE_ALERT:
                dialog = accountHasMergeDialog(activity, dialogHolder);
                break;

            case SYNCHRO_VALIDATION:
                dialog = synchroValidationDialog(activity, dialogHolder);
                break;

            case DELETE_ALERT:
                dialog = deleteDialog(activity, dialogHolder, params);
                break;

            case RENAME_ALERT:
                dialog = renameDialog(activity, dialogHolder);
                break;

            case CLEAR_CACHE_DIALOG:
                dialog = clearCacheDialog(activity, dialogHolder);
                break;

            case CACHE_FULL_DIALOG:
                dialog = cacheFullDialog(activity, dialogHolder);
                break;

            case CANCEL_ALL_UPLOADS:
                dialog = cancelTransferDialog(activity, dialogHolder, TransferCategory.Upload);
                break;

            case CANCEL_ALL_DOWNLOADS:
                dialog = cancelTransferDialog(activity, dialogHolder, TransferCategory.Download);
                break;

            case CANCEL_ALL_SYNC:
                // SyncPhoto is neither Download nor Upload, which selects the sync titles and
                // messages.
                dialog = cancelTransferDialog(activity, dialogHolder, TransferCategory.SyncPhoto);
                break;

            case SHARE_FOLDER_DIALOG:
                dialog = shareFolderDialog(activity, dialogHolder, params);
                break;

            case SYNC_INFORMATION:
                dialog = syncInformationDialog(activity, dialogHolder, params);
                break;
            // These four error types use the information layout too.
            case SYNC_SMS_TEL_NUMBER_ERROR:
                dialog = syncInformationDialog(activity, dialogHolder, params);
                break;
            case SYNC_CONTACT_ERROR:
                dialog = syncInformationDialog(activity, dialogHolder, params);
                break;
            case SYNC_CALENDAR_ERROR:
                dialog = syncInformationDialog(activity, dialogHolder, params);
                break;
            case SYNC_PIM_PROCESSING_ERROR:
                dialog = syncInformationDialog(activity, dialogHolder, params);
                break;
            case SYNC_LOADING_ERROR:
                dialog = syncInformationDialog(activity, dialogHolder, params);
                break;
            case SYNC_SAVING_ERROR:
                dialog = syncInformationDialog(activity, dialogHolder, params);
                break;

            case CONFIRM_IMPORT_CALENDAR:
                dialog = syncInformationDialog(activity, dialogHolder, params);
                break;

            case ROAMING:
                dialog = roamingDialog(activity, dialogHolder);
                break;
            case RESTRICTED_SUBSCRIPTION:
                dialog = restrictedSubscriptionDialog(activity, dialogHolder, true);
                break;
            case RESTRICTED_INFO:
                dialog = restrictedSubscriptionDialog(activity, dialogHolder, false);
                break;
            case GENERIC:
                // Only the first four entries are forwarded; any extra ones are dropped.
                if (params != null && params.length >= 4) {
                    dialog = genericDialog(activity, dialogHolder, params[0], params[1], params[2], params[3]);
                }
                break;
            case WASSUP_ERROR:
                dialog = wassupErrorDialog(activity, dialogHolder);
                break;
            case QUOTA_FULL:
                dialog = quotaDialog(activity, dialogHolder, true);
                break;
            case QUOTA_LIMIT:
                dialog = quotaDialog(activity, dialogHolder, false);
                break;
            case NONE:
                // Logs and then falls through to default without a break, so dialog stays null.
                LOG.debug("showPopup", "dialog with type none");

            default:
                break;

        }

        // Set is canceled listener
        if (dialog != null) {
            // A cancel is reported to the listener as NEGATIVE and then dismisses by the holder's
            // type. Types that share a factory are therefore closed correctly on cancel too.
            dialog.setOnCancelListener(cancelListener(activity, dialogHolder));
        }

        return dialog;
    }

    /**
     * set a dialog as already shown
     * 
     * @param type
     * @param dontShowAnymore
     */
    public void setPopupShown(PopupType type, boolean dontShowAnymore) {
        // The flag is stored per popup type and per login under the PopupIsShown preference. For
        // example, type QUOTA_FULL and login L give the key QUOTA_FULL_L. Another user's flags do
        // not affect this one.
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        String mail = preferencesManager.getString(PreferenceKey.UserLogin, "");
        String finalKey = type.name() + "_" + mail;
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.putBoolean(PreferenceKey.PopupIsShown, finalKey, dontShowAnymore);
        editor.commit();
    }

    /**
     * return if a dialog already shown in the current user session
     * 
     * @param type
     * @return
     */
    public boolean isShownInSession(PopupType type) {
        // Reads the same key that setPopupShown writes, defaulting to false. The value comes from
        // PreferencesManager, not from memory, so it lasts as long as that stored preference.
        PreferencesManager preferencesManager = PreferencesManager.getInstance();
        String mail = preferencesManager.getString(PreferenceKey.UserLogin, "");
        String finalKey = type.name() + "_" + mail;
        boolean result = preferencesManager.getBoolean(PreferenceKey.PopupIsShown, finalKey, false);
        LOG.info("[isShowedInSession] Value for key [" + PreferenceKey.PopupIsShown + "__" + finalKey + "] : " + result);
        return result;
    }

    /**
     * Builds a holder and its dialog without registering or showing it; displayPopup does that
     * later. An object that implements DialogListener becomes the holder's listener. Any other
     * non-null object only has its class recorded, which restoreManagerState later checks with
     * isActivityAllowed.
     */
    protected DialogHolder createPopupInfo(final BaseActivity activity, Object activityrecovery, final PopupType popupType, boolean isSaveInSession,
            boolean isDismissible, Boolean isAlwaysCancelable, String... params) {

        // Create dialog holder
        final DialogHolder dialogHolder = new DialogHolder();

        // Set listener
        if (activityrecovery != null) {
            if (activityrecovery instanceof DialogListener) {
                dialogHolder.setListener((DialogListener) activityrecovery);
            }
            else {
                dialogHolder.setListenerClass(activityrecovery.getClass());
            }
        }

        // Set type
        dialogHolder.popupType = popupType;

        // Is dismiss on click
        dialogHolder.dismissOnClick = isDismissible;

        // Set Is saved in session manager
        dialogHolder.saveInSession = isSaveInSession;

        // Set parameters
        dialogHolder.parameters = params;

        // Create dialog
        Dialog dialog = createDialog(activity, popupType, dialogHolder, params);

        // Set is cancelable if define
        if (isAlwaysCancelable != null) {
            // Overrides the factory's own cancelable setting when the caller gave one; null keeps
            // it. PopupBuilder passes FALSE by default, which makes even normally cancellable
            // dialogs non-cancellable.
            dialog.setCancelable(isAlwaysCancelable);
        }

        // Attach to activity if needed
        if (dialogHolder.getListener() != null) {
            // onDialogCreated goes to the listener when there is one and to the activity
            // otherwise, never to both.
            dialogHolder.getListener().onDialogCreated(dialog, popupType);
        }
        else {
            activity.onDialogCreated(dialog, popupType);
        }
        dialogHolder.dialog = dialog;

        return dialogHolder;
    }

    /**
     * Find popup by activity class and popup type
     * 
     * @param activityClass
     * @param p_popupType
     * @return
     */
    private DialogHolder findPopup(Class<? extends BaseActivity> activityClass, PopupType p_popupType) {
        // Returns the first holder of that type in insertion order for the class, or null when the
        // class has no list or no match. Holders of other activity classes are never considered.
        if (popupsByActivity.containsKey(activityClass)) {
            for (DialogHolder dialogHolder : popupsByActivity.get(activityClass)) {
                if (dialogHolder.popupType == p_popupType) {
                    return dialogHolder;
                }
            }
        }

        return null;
    }

    /**
     * Add popup in stack
     * 
     * @param activityClass
     * @param dialogHolder
     */
    private void addPopup(Class<? extends BaseActivity> activityClass, DialogHolder dialogHolder) {
        // Does not check for duplicates; addPopupIfNotShown is the guard against adding the same
        // type twice.
        if (!popupsByActivity.containsKey(activityClass)) {
            popupsByActivity.put(activityClass, new ArrayList<DialogHolder>());
        }
        popupsByActivity.get(activityClass).add(dialogHolder);
    }

    /**
     * set concerned current activity
     * 
     * @param p_currentActivity
     */
    public static void setCurrentActivity(BaseActivity p_currentActivity) {
        // Replaces any earlier value without comparison.
        currentActivity = p_currentActivity;
    }

    /**
     * clear concerned current activity
     * 
     * @param p_currentActivity
     */
    public static void clearCurrentActivity(BaseActivity p_currentActivity) {
        // Compares classes, not instances. A call from any instance of the same class clears the
        // field, even if a newer instance of that class set it.
        if (currentActivity != null && currentActivity.getClass().equals(p_currentActivity.getClass())) {
            currentActivity = null;
        }
    }

    /**
     * Show popup by type for ActivityRecovery
     * 
     * @param activity
     * @param type
     */
    public synchronized void showPopup(final BaseActivity activity, PopupType type) {

        // Shortcut with no parameters, not single-instance and dismissable. The activity itself
        // acts as the listener object.
        showPopupWithArgs(activity, type, false, true, (String[]) null);
    }

    public synchronized void showPopupWithArgs(final BaseActivity activity, final PopupType type, final boolean isSingleInstance, boolean isDismissable,
            final String... params) {
        // The activity doubles as the data object, so it becomes the listener if it implements
        // DialogListener.
        showPopupForObject(activity, activity, type, isSingleInstance, isDismissable, params);
    }

    /**
     * Show popup by type for ActivityRecovery
     * 
     * @param activity
     * @param type
     */
    public synchronized void showPopupDismissable(final BaseActivity activity, final PopupType type, final boolean isSingleInstance,
            final boolean isDismissable, final boolean cancelable, final String... params) {
        // The primitive cancelable is boxed to a non-null Boolean, so the factory's own cancelable
        // setting is replaced by this value.
        showPopupOnUiThread(activity, activity, type, isSingleInstance, isDismissable, cancelable, params);
    }

    /**
     * Show popup for an object by type
     * 
     * @param activity
     * @param p_data
     * @param type
     * @param isSingleInstance
     * @param isDismissable
     * @param params
     */
    public synchronized void showPopupForObject(final BaseActivity activity, final Object p_data, final PopupType type, final boolean isSingleInstance,
            final boolean isDismissable, final String... params) {
        // Passes null for cancelability, which leaves each factory's own setCancelable choice in
        // effect.
        showPopupOnUiThread(activity, p_data, type, isSingleInstance, isDismissable, null, params);
    }

    /**
     * Show popup for an object by type
     * 
     * @param activity
     * @param p_data
     * @param type
     * @param isSingleInstance if true, the type of popup should be unique
     * @param isDismissAfterClick if true, the popup will be dismiss after click
     * @param isAlwaysCancelable if true, the popup will be canceled when is clicked outside of it
     * @param params params for the popup builder
     */
    public synchronized void showPopupOnUiThread(final BaseActivity p_activity, final Object p_data, final PopupType type, final boolean p_isSingleInstance,
            final boolean p_isDismissable, final Boolean p_isAlwaysCancelable, final String... params) {
        BaseActivity baseActivity = null;
        // The fallback applies only when no activity is given and the type allows it. For example,
        // STANDALONE_ERROR with a null activity uses currentActivity, while QUIT_DIALOG with a
        // null activity leaves baseActivity null.
        if (p_activity == null && type.allowsNullActivity) {
            baseActivity = currentActivity;
        }
        else {
            baseActivity = p_activity;
        }

        if (baseActivity != null) {
            // Nothing happens when no activity could be found, and no error is raised.
            // runOnUiThread runs the task at once if called on the UI thread and posts it
            // otherwise, so the dialog may not exist yet when this method returns.
            baseActivity.runOnUiThread(new DialogShowTask(this, baseActivity, p_data, type, p_isSingleInstance, p_isDismissable, p_isAlwaysCancelable, params));
        }
    }

    /**
     * Add popup if not show
     * 
     * @param activity
     * @param dialogHolder
     * @param p_popupType
     */
    synchronized void addPopupIfNotShown(BaseActivity activity, DialogHolder dialogHolder, PopupType p_popupType) {
        // findPopup searches by p_popupType, so any holder found has exactly that type. When the
        // new holder has the same type, it is logged and dropped. For example, a second LOADING
        // request while one is registered for the class shows nothing.
        DialogHolder dialogHolderIntern = findPopup(activity.getClass(), p_popupType);

        if (dialogHolderIntern != null) {
            if (dialogHolderIntern.popupType == dialogHolder.popupType) {
                LOG.info("PopupManager", "Already popup '" + dialogHolder.popupType + "' show for activity '" + activity + "' , do nothing");
                return;
            }
            else {
                // Reached only when p_popupType differs from the new holder's type. The conflict
                // is logged and the new popup is still displayed.
                LOG.error("PopupManager", "Already existing popup with type '" + dialogHolderIntern.popupType + "' on activity '" + activity + "' (new type = '"
                        + dialogHolder.popupType + "')");
            }
        }

        displayPopup(activity, dialogHolder);
    }

    /**
     * display a popup after it was created
     * 
     * @param activity The current activity
     * @param dialogHolder The holder containing the created dialog
     */
    protected void displayPopup(BaseActivity activity, DialogHolder dialogHolder) {
        // A holder without a dialog, as createDialog returns for NONE, is neither registered nor
        // shown.
        Dialog dialog = dialogHolder.dialog;
        if (dialog != null) {
            try {
                // The holder is registered before show(), so dismissPopup can find it from
                // callbacks fired while the dialog opens. If show() throws, the exception is
                // logged and the holder already added remains in the list.
                addPopup(activity.getClass(), dialogHolder);
                LOG.info("PopupManager", "Show popup '" + dialogHolder.popupType + "' for activity '" + activity + "'");
                dialog.show();
                if (dialogHolder.getListener() != null) {
                    dialogHolder.getListener().onDialogShow(dialogHolder.popupType);
                }
            }
            catch (Exception e) {
                LOG.error("Can't attach dialog to activity");
                LOG.error("", "", e);
            }
        }
    }

    /**
     * destroyPopups.
     * 
     * @param activity
     *            the target activity
     */
    public synchronized void destroyPopups(BaseActivity activity) {
        LOG.info("PopupManager", "Destroy popup for '" + activity + "'");
        // Takes a snapshot of the keys so the map is not iterated while popups are closed.
        Class[] activitiesList = popupsByActivity.keySet().toArray(new Class[0]);
        for (int i = activitiesList.length - 1; i >= 0; i--) {
            Class activityClass = activitiesList[i];
            if (activityClass.equals(activity.getClass())) {

                // Walks the list from its end so that entries removed by closePopup do not shift
                // the indexes still to be visited. The method returns after the matching class,
                // since a class appears once as a key.
                for (int j = popupsByActivity.get(activityClass).size() - 1; j >= 0; j--) {
                    DialogHolder dialogHolder = popupsByActivity.get(activityClass).get(j);
                    LOG.info("PopupManager", "Destroy popup '" + dialogHolder.popupType + "' for '" + activity + "' ");
                    closePopup(activity, dialogHolder.popupType);
                }
                return;
            }
        }

    }

    /**
     * Dismiss all popup on activity.
     * 
     * @param activity the target activity
     */
    public void dismissActivityPopups(BaseActivity activity) {
        // A null activity is logged and ignored.
        if (activity == null) {
            LOG.error("dismissAllPopup", "Activity is null");
        }
        else {
            if (popupsByActivity.containsKey(activity.getClass())) {
                // Iterate over a copy, closing a popup removes it from the list
                for (DialogHolder dialogHolder : new ArrayList<DialogHolder>(popupsByActivity.get(activity.getClass()))) {
                    closePopup(activity, dialogHolder.popupType);
                }
            }
        }
    }

    /**
     * Hide all popups for each activity
     * 
     */
    public void hideAllPopups() {
        // Hides every registered popup of every activity class, with the same side effects as a
        // normal dismiss: listeners get onDialogDismiss and saveInSession flags are stored. The
        // class keys remain with empty lists.
        for (Class<? extends BaseActivity> activityClass : popupsByActivity.keySet()) {
            ArrayList<DialogHolder> list = popupsByActivity.get(activityClass);
            if (list != null) {
                // Iterate over a copy, hiding a popup removes it from the list
                for (DialogHolder dialogHolder : new ArrayList<DialogHolder>(list)) {
                    hidePopup(activityClass, dialogHolder);
                }
            }
        }
    }

    /**
     * Hide popup for activity
     * 
     * @param activityClass
     * @param dialogHolder
     */
    private synchronized void hidePopup(Class<? extends BaseActivity> activityClass, DialogHolder dialogHolder) {
        // A null holder, which is what dismissPopup passes when findPopup finds nothing, goes to
        // the debug log.
        if (dialogHolder != null && (dialogHolder.popupType == null || dialogHolder.popupType == dialogHolder.popupType)) {

            LOG.info("PopupManager", "Hide popup '" + dialogHolder.popupType + "' for activity '" + activityClass + "'");

            if (dialogHolder.dialog != null) {
                // Dialog.dismiss does not fire the cancel listener, so this path does not notify
                // the listener a second time with NEGATIVE.
                dialogHolder.dialog.dismiss();
            }

            if (dialogHolder.getListener() != null) {
                dialogHolder.getListener().onDialogDismiss(dialogHolder.popupType);
            }

            if (dialogHolder.saveInSession) {
                // Stores the per-user flag as true, so isShownInSession reports this type as shown
                // from now on.
                setPopupShown(dialogHolder.popupType, true);
            }

            // The list exists whenever the holder came from findPopup or from a registered list,
            // since both read it from this map.
            popupsByActivity.get(activityClass).remove(dialogHolder);

            // Called last, after the dialog, listener and registry no longer need the holder's
            // fields.
            dialogHolder.free();
        }
        else {
            LOG.debug("PopupManager", "No dialog for activity '" + activityClass + "' to dismiss");
        }
    }

    /**
     * Dismiss popup for activity and popup type
     * 
     * @param activityClass
     * @param p_popupType
     */
    public synchronized void dismissPopup(Class<? extends BaseActivity> activityClass, PopupType p_popupType) {
        // Finds the first popup of that type registered for the class, whatever instance showed
        // it, and hides it. Nothing beyond a log entry happens when none is registered.
        hidePopup(activityClass, findPopup(activityClass, p_popupType));
    }

    /**
     * close the dialog of a specific type for a given activity.
     * 
     * @param activity the given activity
     * @param type the dialog type
     */
    public synchronized void closePopup(BaseActivity activity, PopupType type) {

        // Null activities are logged rather than dereferenced.
        if (activity == null) {
            LOG.debug("PopupManager", "Activity is null");
        }
        else {
            dismissPopup(activity.getClass(), type);
        }
    }

    /**
     * Test if dialogs are allowed for this activity
     * 
     * @param activityClass
     * @return boolean if dialog are allowed for a specific activity
     */
    protected boolean isActivityAllowed(Class<?> activityClass) {
        // Ordinary activity classes are allowed. A null class, or a class that is an AsyncTask
        // subclass, is allowed only if AsyncTaskManager.hasRunningTask returns true for it. For
        // example, a holder recorded for an AsyncTask class is restored only while that check
        // holds.
        boolean result = true;

        if (activityClass == null || AsyncTask.class.isAssignableFrom(activityClass)) {
            result = AsyncTaskManager.getInstance().hasRunningTask(activityClass);
        }

        return result;
    }

    /**
     * Reports NEGATIVE and then dismisses by the holder's type, so a back press looks to the
     * listener like the negative button.
     */
    private DialogInterface.OnCancelListener cancelListener(final BaseActivity activity, final DialogHolder dialogHolder) {
        return new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                notifyListener(activity, ButtonType.NEGATIVE, dialogHolder);
                dismissPopup(activity.getClass(), dialogHolder.popupType);
            }
        };
    }

    @Override
    protected void restoreManagerState(BaseActivity activity, Bundle state, Object... context) {
        // Saved lists are found under the class name of the activity being restored. Each allowed
        // holder is bound to the new activity and gets a fresh dialog built from its saved
        // parameters. That dialog is announced to the activity and then displayed and registered
        // again. The new button handlers capture the new activity, not the old one.
        if (state.containsKey(activity.getClass().getName())) {
            LOG.debug("PopupManager", "Restore popups for activity '" + activity + "'");

            // Restore dialog
            ArrayList<DialogHolder> dialogHolders = (ArrayList<DialogHolder>) state.getSerializable(activity.getClass().getName());
            for (DialogHolder dialogHolder : dialogHolders) {
                // Holders refused by isActivityAllowed are skipped and not registered again.
                if (isActivityAllowed(dialogHolder.getListenerClass())) {
                    LOG.debug("PopupManager", "Restore popup '" + dialogHolder.popupType + "' for activity '" + activity + "'");

                    dialogHolder.setActivity(activity);
                    dialogHolder.dialog = createDialog(activity, dialogHolder.popupType, dialogHolder, dialogHolder.parameters);

                    // Attach to activity if needed
                    activity.onDialogCreated(dialogHolder.dialog, dialogHolder.popupType);

                    displayPopup(activity, dialogHolder);
                }
                else {
                    LOG.info("PopupManager", "Ignore restoring popup '" + dialogHolder.popupType + "' for activity '" + activity + "' because activity mark it on dismiss");
                }
            }
        }
    }

    @Override
    protected void saveManagerState(BaseActivity activity, Bundle state) {
        // Writes the list of every activity class in the registry, not just this activity's, each
        // under its class name. The log lines name the given activity.
        LOG.info("PopupManager", "Save popups for activity '" + activity + "'");

        // Save dialogs
        for (Class<? extends BaseActivity> activityClass : popupsByActivity.keySet()) {
            for (DialogHolder dialogHolder : popupsByActivity.get(activityClass)) {
                LOG.debug("PopupManager", "Save popup '" + dialogHolder.popupType + "' for activity '" + activity + "'");
            }
            // The list goes into the Bundle as a Serializable, so DialogHolder and the fields it
            // keeps must stay serializable for the state to save.
            state.putSerializable(activityClass.getName(), popupsByActivity.get(activityClass));
        }
    }

    /**
     * Starts a fluent request for one popup; nothing is shown until show() is called.
     */
    public PopupBuilder newPopupBuilder(BaseActivity activity, PopupType type) {
        return new PopupBuilder(activity, type);
    }

    /**
     * An inner class tied to the manager that created it; show() calls that manager's
     * showPopupOnUiThread.
     */
    public class PopupBuilder {
        private BaseActivity activity;
        private PopupType type;
        private Object data;
        /**
         * No setter changes it, so requests made through the builder are never single-instance.
         */
        private boolean persistent = false;
        private boolean dismissable = false;
        /**
         * Defaults to FALSE, which makes the dialog non-cancellable unless the caller sets TRUE,
         * or sets null to keep the factory's own setting.
         */
        private Boolean cancelable = false;
        private String[] args;

        public PopupBuilder(BaseActivity activity, PopupType type) {
            this.activity = activity;
            this.type = type;
        }

        /**
         * The data object decides who is notified: a DialogListener becomes the holder's listener.
         * With the default null, onDialogCreated goes to the activity and clicks notify no one.
         */
        public PopupBuilder setData(Object data) {
            this.data = data;
            return this;
        }

        public PopupBuilder setDismissable(boolean dismissable) {
            this.dismissable = dismissable;
            return this;
        }

        public PopupBuilder setCancelable(Boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Entries are passed by position to the chosen factory, for example message, title,
         * positive label and negative label for GENERIC.
         */
        public PopupBuilder setArgs(String... params) {
            this.args = params;
            return this;
        }

        public void show() {
            // Returns as soon as the task is handed to the UI thread. The dialog appears when that
            // task runs, or not at all if no activity could be found.
            showPopupOnUiThread(activity, data, type, persistent, dismissable, cancelable, args);
        }
    }

}
