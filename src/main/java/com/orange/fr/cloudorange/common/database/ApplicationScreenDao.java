package com.orange.fr.cloudorange.common.database;

/**
 * Access to the "application_screen" table through the content provider.
 */
public class ApplicationScreenDao extends ContentDao {
    private static String[] screenColumns = new String[] {
            // Application ID
            "application_screen_id",
            // Application screen Application ID
            "application_screen_application_id",
            // Application Screen File Location
            "application_screen_drawable_uri",
            // Application screen size
            "application_screen_size"
    };

    /**
     * Deletes every screen row and returns the number removed.
     */
    public int countScreens() {
        return this.delete("application_screen", null, null);
    }
}
