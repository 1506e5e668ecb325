/*
 * Raised when a required tag is absent from a mediation response; toString names the class and the
 * missing tag.
 */
package com.orange.fr.cloudorange.common.h.exception;

public class MissingTagException  extends MediationBaseException {
	
	private String tag;
	
	public MissingTagException(String missingTag) {
		super();
		this.tag = missingTag;
	}

	@Override
	public String toString() {
		return getClass().getName() + " : Tag '" + tag + "' is required in Mediation response";
	}
	
}
