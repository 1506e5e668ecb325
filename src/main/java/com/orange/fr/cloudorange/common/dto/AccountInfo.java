/*
 * Holds a serializable snapshot of a user's cloud account: offer and eligibility data, contact
 * details, storage quota, merge and migration state, and access mode, read and written through
 * plain getters and setters. Several nested enums turn external codes into constants, and each one
 * handles an unknown code differently: AccessMode falls back to READ_AND_WRITE, MigrationStatus
 * falls back to Error, and MergeState and EligibilityStatus return null. Callers therefore need a
 * null check only on the last two. The object is mutable and has no synchronization.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountInfo implements Serializable {

    public static enum EluEligibility {
        NON_ELIGIBLE, ELIGIBLE, ELU, UNKNOWN
    }
    public static enum OfferType {
        OFFER_3G, OFFER_4G;
    }

    public enum OfferSegment {
        GP, ENT, PRO
    }

    public enum OfferCategory {
        OTHER, I, I_M, M, I_MAIL_ONLY, NSRU
    }

    public static enum AccountType {
        CLOUD, CLOUD_PLUS
    }

    /**
     * Each constant carries a short code that getValue returns and fromValue matches against.
     */
    public static enum AccessMode {
        READ_AND_WRITE("RW"), READ_ONLY("RO");

        String code;

        AccessMode(String code) {
            this.code = code;
        }

        /**
         * Matching ignores case, so "ro" gives READ_ONLY. An unknown code such as "xx" gives
         * READ_AND_WRITE, and so does null, because equalsIgnoreCase(null) is false.
         */
        public static AccessMode fromValue(String code) {
            for (AccessMode e : values()) {
                if (e.code.equalsIgnoreCase(code)) {
                    return e;
                }
            }
            return READ_AND_WRITE;
        }

        public String getValue() {
            return code;
        }
    }

    public static enum MigrationStatus {
        NonMigrated("NON_MIGRATED"),
        Migrated("MIGRATED"),
        MigrationRunning("MIGRATION_RUNNING"),
        Error("ERROR");

        public final String value;

        private MigrationStatus(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case. An unmatched or null value returns Error, the same constant as a
         * real "ERROR" code and as the field default, so a caller cannot tell these cases apart.
         */
        public static MigrationStatus fromValue(String v) {
            for (MigrationStatus c : MigrationStatus.values()) {
                if (c.value.equalsIgnoreCase(v)) {
                    return c;
                }
            }
            return Error;
        }
    }

    public static enum MergeState {

        None("none", false),
        Merging("merging", false), Unmerging("unmerging", false), Downgrading("downgrading", false), MergingDone("mergingDone", true),
        UnmergingDone("unmergingDone", true), DowngradingDone("downgradingDone", true);

        /**
         * This is true only for the three *Done constants. The field is not final, so assigning it
         * changes the shared enum constant for every holder.
         */
        public boolean done;
        public final String value;

        MergeState(String value, boolean done) {
            this.done = false;
            this.value = value;
            this.done = done;
        }

        /**
         * Unlike the sibling lookups, this returns null for an unknown or null value, so callers
         * must check before dereferencing. For example, "MERGINGDONE" matches MergingDone.
         */
        public static MergeState fromValue(String v) {
            for (MergeState s : MergeState.values()) {
                if (s.value.equalsIgnoreCase(v)) {
                    return s;
                }
            }
            return null;
        }
    }

    public static enum EligibilityStatus {
        NOT_ELIGIBLE(0), ELIGIBLE(1), SUBSCRIBED(2);

        private int code = 0;

        private EligibilityStatus(int code) {
            this.code = code;
        }

        /**
         * Does a linear scan over values(), which clones the array on each call. For example,
         * fromCode(2) returns SUBSCRIBED and fromCode(5) returns null.
         */
        public static EligibilityStatus fromCode(int code) {
            int i = 0;
            while (i < values().length && (values()[i].code != code)) {
                i++;
            }
            return (i < values().length) ? values()[i] : null;
        }

    }

    private EluEligibility eluEligibility;
    private boolean trial;
    private boolean active;
    private boolean shared;

    private OfferType offerType;
    private boolean premium;
    private AccountType accountType;
    /**
     * Stays null until the first addMessage call creates the list, so getMessages can return null.
     */
    private List<String> messages = null;
    private String email;
    private String phone;
    private String clientId;
    private DucsInfo storageQuota;
    private MergeState mergeState;

    /**
     * Both eligibility fields read NOT_ELIGIBLE until a setter overwrites them.
     */
    private EligibilityStatus eligibility = EligibilityStatus.NOT_ELIGIBLE;
    private EligibilityStatus upgradeEligibility = EligibilityStatus.NOT_ELIGIBLE;

    /**
     * Reads Error until setMigrationStatusFromCode parses a code; there is no direct setter.
     */
    private MigrationStatus migrationStatus = MigrationStatus.Error;
    private String fileName;

    private AccessMode accessMode;

    private String rootId;

    private HubInfosDto contractType;

    public OfferCategory getOfferCategory() {
        return offerCategory;
    }

    public void setOfferCategory(OfferCategory offerCategory) {
        this.offerCategory = offerCategory;
    }

    private OfferCategory offerCategory;

    private OfferSegment offerSegment;

    public OfferSegment getOfferSegment() {
        return offerSegment;
    }

    public void setOfferSegment(OfferSegment offerSegment) {
        this.offerSegment = offerSegment;
    }

    /**
     * Changed only through setDirty; no other method here touches it.
     */
    private boolean dirty = false;

    public EluEligibility getEluEligibility() {
        return eluEligibility;
    }

    public void setEluEligibility(EluEligibility eluEligibility) {
        this.eluEligibility = eluEligibility;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public OfferType getOfferType() {
        return offerType;
    }

    public void setOfferType(OfferType offerType) {
        this.offerType = offerType;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * A null accountType gives false.
     */
    public boolean isCloudPlus() {
        return accountType == AccountType.CLOUD_PLUS;
    }

    /**
     * Creates the list on first use. Duplicate messages are kept, in the order they were added.
     */
    public void addMessage(String message) {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(message);
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by the caller show up here.
     * The result is null if no message was ever added.
     */
    public List<String> getMessages() {
        return this.messages;
    }

    public MigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    /**
     * The code goes through MigrationStatus.fromValue, so an unknown or null code stores Error.
     */
    public void setMigrationStatusFromCode(String code) {
        this.migrationStatus = MigrationStatus.fromValue(code);
    }

    public DucsInfo getStorageQuota() {
        return storageQuota;
    }

    public void setStorageQuota(DucsInfo storageQuota) {
        this.storageQuota = storageQuota;
    }

    public MergeState getMergeState() {
        return mergeState;
    }

    public void setMergeState(MergeState mergeState) {
        this.mergeState = mergeState;
    }

    public EligibilityStatus getUpgradeEligibility() {
        return upgradeEligibility;
    }

    public void setUpgradeEligibility(EligibilityStatus upgradeEligibility) {
        this.upgradeEligibility = upgradeEligibility;
    }

    public EligibilityStatus getEligibility() {
        return eligibility;
    }

    public void setEligibility(EligibilityStatus eligibility) {
        this.eligibility = eligibility;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(AccessMode accessMode) {
        this.accessMode = accessMode;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public HubInfosDto getContractType() {
        return contractType;
    }

    public void setContractType(HubInfosDto contractType) {
        this.contractType = contractType;
    }

}
