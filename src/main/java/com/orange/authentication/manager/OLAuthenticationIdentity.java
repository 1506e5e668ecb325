package com.orange.authentication.manager;

import java.io.Serializable;

/**
 * Identity used for the authentication,
 * stored on file by the managers.
 */
public abstract class OLAuthenticationIdentity implements Serializable{
    private boolean mIsValid;
    private boolean mIsLastUsed = false;

    /**
     * Computes the validity of this identity
     *
     * @return true if valid
     */
    public boolean isValid() {
    	// Validity is recomputed on every call; mIsValid holds only the latest result.
    	setValid();
        return mIsValid;
    }

    protected void setValid() {
    	mIsValid = getValidity();
    }

    /**
     * Not transient, so the flag is serialized with the identity and survives in the identities
     * file.
     */
    void setIsLastUsed(boolean value) {
    	mIsLastUsed = value;
    }

	boolean isLastUsed() {
		return mIsLastUsed;
	}

    OLAuthenticationIdentity() {
    }

    protected abstract boolean getValidity();
    abstract boolean isInitialized();
	/**
	 * Decides which stored entries count as duplicates and which ones get replaced in the
	 * identities file.
	 */
	@Override
	public abstract boolean equals(Object o);
	@Override
	public abstract int hashCode();

}
