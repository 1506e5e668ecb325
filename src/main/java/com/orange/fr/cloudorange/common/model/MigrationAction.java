package com.orange.fr.cloudorange.common.model;

/**
 * The differents actions to be performed depending the user migration status.
 */
public enum MigrationAction {
    /**
     * Require to do the migration.
     */
    Migrate,

    /**
     * User must migrate at the next start or sooner.
     */
    ShowOptin,

    /**
     * There is no action to do on the user.
     */
    Nothing
}
