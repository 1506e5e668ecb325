/*
 * Holds two flags about a user's subscription: whether the CGU were accepted and whether the MyCo
 * account was created.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class SubscribeUser implements Serializable {

    private boolean cguAccepted;
	
	private boolean myCoAccountCreated;

	public boolean isCguAccepted() {
		return cguAccepted;
	}

	public void setCguAccepted(boolean cguAccepted) {
		this.cguAccepted = cguAccepted;
	}

	public boolean isMyCoAccountCreated() {
		return myCoAccountCreated;
	}

	public void setMyCoAccountCreated(boolean myCoAccountCreated) {
		this.myCoAccountCreated = myCoAccountCreated;
	}
	
	/**
	 * Builds a one-line summary of both flags under the label SubscribeUserToMyCoDto.
	 */
	@Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SubscribeUserToMyCoDto {");
        builder.append("cguAccepted=");
        builder.append(this.cguAccepted);
        builder.append(", myCoAccountCreated=");
        builder.append(this.myCoAccountCreated);
        builder.append("}");
        return builder.toString();
    }
}
