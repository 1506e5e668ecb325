/*
 * Answers any query with a one-column cursor holding the LoginByWizard preference as an integer,
 * using 0 when the preference is absent or reading it fails. The public contentUri and projection
 * give callers the URI and column name to use. Insert, update and delete change nothing and return
 * fixed values.
 */
package com.orange.fr.cloudorange.common.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class WizardProvider extends ContentProvider {

    private static final AppLogger logger = AppLogger.forClass(WizardProvider.class);

    public static final Uri contentUri = Uri
            .parse("content://"
                    + "com.orange.fr.cloudorange.provider.servicesprovider"
                    + "/settingstatus");

    public static final String[] projection = new String[] { PreferenceKey.LoginByWizard.key };

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.trace("query", "Provider for wizard was called");
        // The static field is qualified because the projection parameter shadows it; the requested
        // projection, selection and sort order are ignored.
        MatrixCursor resultCursor = new MatrixCursor(WizardProvider.projection);

        try {
            logger.trace("query", "==>" + MyCo.getAppContext());
            logger.trace("query", "==>" + PreferencesManager.getInstance());
            logger.trace("query",
                    String.valueOf(PreferencesManager.getInstance().contains(PreferenceKey.LoginByWizard)));
            if (PreferencesManager.getInstance().contains(PreferenceKey.LoginByWizard)) {
                Integer value = PreferencesManager.getInstance()
                        .getInt(PreferenceKey.LoginByWizard, 0);
                logger.trace("query", value + "");
                resultCursor.addRow(new Integer[] { value });
            } else {
                // We start with the assumption that the integer value is 0
                resultCursor.addRow(new Integer[] { 0 });
            }
        } catch (Exception e) {
            logger.error("", "", e);
            // A failure still yields one row with 0, so callers can read the first row without
            // checking for an empty cursor.
            resultCursor.addRow(new Integer[] { 0 });
        }
        return resultCursor;
    }

    /**
     * Reports one row deleted but changes nothing.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 1;
    }

    /**
     * Stores nothing and returns no URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
