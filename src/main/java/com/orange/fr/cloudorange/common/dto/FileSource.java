package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class FileSource implements Serializable {

    private DucsInfo ducsInfo;
    private MigrationDto.MigrationStatus migrationStatus;

    public DucsInfo getDucsInfo() {
        return ducsInfo;
    }

    public void setDucsInfo(DucsInfo ducsInfo) {
        this.ducsInfo = ducsInfo;
    }

    public MigrationDto.MigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    /**
     * Takes the raw string and converts it with MigrationStatus.fromValue, so the getter returns
     * the enum rather than the string given.
     */
    public void setMigrationStatus(String migrationStatus) {
        this.migrationStatus = MigrationDto.MigrationStatus.fromValue(migrationStatus);
    }
}
