/*
 * Deletes every row of the application table through the inherited content-provider delete and
 * returns how many rows were removed.
 */
package com.orange.fr.cloudorange.common.database;

public class ApplicationDao extends ContentDao {


    private static String[] applicationColumns = new String[] {
            "application_id",
            "application_name",
            "application_drawable_uri",
            "application_url_scheme",
            "application_subtitle",
            "application_description",
            "application_prix"
    };

    public int countApplications() {
        return this.delete("application", null, null);
    }

}
