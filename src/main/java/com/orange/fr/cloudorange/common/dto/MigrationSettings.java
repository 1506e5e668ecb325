/*
 * Carries the quota info, hub infos and migration status received for a migration. The status
 * defaults to Error and is set only from a code through AccountInfo.MigrationStatus.fromValue.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class MigrationSettings implements Serializable {

    private DucsInfo ducsInfo;
    private AccountInfo.MigrationStatus migrationStatus = AccountInfo.MigrationStatus.Error;
    private HubInfosDto hubInfos;


    public AccountInfo.MigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    /**
     * An unknown or null code also reads as Error.
     */
    public void setMigrationStatusFromCode(String code) {
        this.migrationStatus = AccountInfo.MigrationStatus.fromValue(code);
    }


    public DucsInfo getDucsInfo() {
        return ducsInfo;
    }

    public void setDucsInfo(DucsInfo ducsInfo) {
        this.ducsInfo = ducsInfo;
    }

    public void setHubInfos(HubInfosDto hubInfos) {
        this.hubInfos = hubInfos;
    }
}
