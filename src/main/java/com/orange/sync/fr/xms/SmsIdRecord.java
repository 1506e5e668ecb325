/*
 * Holds one cache row, with the phone SMS id, server-side id, status and account, as built by
 * SmsCacheHelper.findRecord.
 */
package com.orange.sync.fr.xms;

public final class SmsIdRecord {
    public String account;
    public Long smsId;
    public Long status;
    public Long webxmsId;

    public SmsIdRecord() {
    }

    public SmsIdRecord(Long smsId, Long webxmsId, Long status, String account) {
        this.smsId = smsId;
        this.webxmsId = webxmsId;
        this.status = status;
        this.account = account;
    }

    @Override
    public final String toString() {
        // Prints each field on its own labelled line; null fields print as null.
        return "SMSID : " + this.smsId + '\n' + "WEBXMSID : " + this.webxmsId + '\n' + "STATUT : " + this.status + '\n' + "ACCOUNT : " + this.account;
    }
}
