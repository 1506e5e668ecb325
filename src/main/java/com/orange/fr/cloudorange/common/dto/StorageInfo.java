package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Storage figures for an account. quotas is transient, so after deserialisation it is null and
 * getQuotas returns null.
 */
public class StorageInfo implements Serializable {

    public enum AccountType {
        primary, secondary, standard
    }
    
    private long totalBytes;
    private long usedBytes;
    /**
     * Stays -1 until setLimit is called.
     */
    private long limit = -1;
	private transient List<Quota> quotas = new LinkedList<Quota>();

    /**
     * @return the totalBytes
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * @param totalBytes the totalBytes to set
     */
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * @return the usedBytes
     */
    public long getUsedBytes() {
        return usedBytes;
    }

    /**
     * @param usedBytes the usedBytes to set
     */
    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
    }
    
    /**
     * @return the limit
     */
    public long getLimit() {
        return limit;
    }

    /**
     * @param limit the limit to set
     */
    public void setLimit(long limit) {
        this.limit = limit;
    }

	/**
	 * @return the quotas
	 */
	public List<Quota> getQuotas() {
		// Returns the live list. It has no setter, so quotas are added through this reference.
		return quotas;
	}

    /**
     * One quota line: a label, an account type and a value.
     */
    public static class Quota implements Serializable {

        private String label;

        private AccountType accountType;

        private long value;

        /**
         * @return the label
         */
        public String getLabel() {
            return label;
        }

        /**
         * @param label the label to set
         */
        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * @return the type
         */
        public AccountType getAccountType() {
            return accountType;
        }

        /**
         * @param type the type to set
         */
        public void setAccountType(AccountType type) {
            this.accountType = type;
        }

        /**
         * @return the value
         */
        public long getValue() {
            return value;
        }

        /**
         * @param value the value to set
         */
        public void setValue(long value) {
            this.value = value;
        }
    }
}
