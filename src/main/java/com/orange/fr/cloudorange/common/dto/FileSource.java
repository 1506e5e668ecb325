/*
 * Pairs a DucsInfo with an account migration status.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class FileSource implements Serializable {

    private DucsInfo ducsInfo;
    private AccountInfo.MigrationStatus migrationStatus;

    public DucsInfo getDucsInfo() {
        return ducsInfo;
    }

    public void setDucsInfo(DucsInfo ducsInfo) {
        this.ducsInfo = ducsInfo;
    }

    public AccountInfo.MigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    /**
     * Takes the raw string and stores the enum returned by AccountInfo.MigrationStatus.fromValue,
     * so the getter returns the parsed value.
     */
    public void setMigrationStatus(String migrationStatus) {
        this.migrationStatus = AccountInfo.MigrationStatus.fromValue(migrationStatus);
    }
}
