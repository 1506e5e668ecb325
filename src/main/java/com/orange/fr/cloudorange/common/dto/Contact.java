/*
 * A contact value with an identifier, a display name and a timestamp that can cross Android
 * process boundaries as a Parcelable and can be sorted. Equality needs both name and identifier to
 * match, while hashing and ordering use the identifier alone. Only the identifier and display name
 * are written to a Parcel.
 */
package com.orange.fr.cloudorange.common.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable, Comparable {
    String identifier;
    private String displayName;
    private long timestamp;

    @Override
	public int compareTo(Object other) {
		return compareByName((Contact)other);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new ContactCreator();

    /*
     * Parcelling part
     */

    public Contact(Parcel in) {
        // Reads in the same order writeToParcel writes. The timestamp is not parcelled, so it
        // stays 0 on a contact rebuilt this way.
        this.identifier = in.readString();
        this.setDisplayName(in.readString());
    }

    public Contact(String identifier, String displayName, long timestamp) {
        this.identifier = identifier;
        this.setDisplayName(displayName);
        this.setTimestamp(timestamp);
    }

    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        try {
            Contact c = (Contact) o;
            // A null on both sides counts as equal. A null on only one side gives false; when that
            // side is this contact, or the argument is null or not a Contact, the result comes
            // from a caught exception.
            if ((this.getDisplayName() == null && c.getDisplayName() == null) || this.getDisplayName().equals(c.getDisplayName())) {
                if (this.getIdentifier() == null && c.getIdentifier() == null || this.getIdentifier().equals(c.getIdentifier())) {
                    isEquals = true;
                }
            }
        }
        catch (ClassCastException cce) {
        }
        catch (NullPointerException npe) {

        }
        return isEquals;
    }

    /**
     * Uses only the identifier, which equal contacts always share, so the hash stays consistent
     * with equals.
     */
    @Override
    public int hashCode() {
        return getIdentifier() != null ? getIdentifier().hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(this.getDisplayName());
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        return getIdentifier() + " (" + getTimestamp() + ") : " + getDisplayName();
    }
    
    /**
     * Orders contacts by identifier; a null argument sorts this contact after it.
     */
    public int compareByName(Contact contact) {
		if(contact == null) return 1;
		return getIdentifier().compareTo(contact.getIdentifier());
	}

}
