/*
 * Mediation error carrying a category, the resource name, a label, optional failing services and
 * details. Integer codes from the server are mapped to a MediationErrorCode by scanning the
 * constants in declaration order. When two constants share a code the earlier one wins, and null
 * or unlisted codes become UNKNOWN_ERROR. toString joins the fields and leaves out servicesKo and
 * details when they are null.
 */
package com.orange.fr.cloudorange.common.h.exception;

public class MediationException extends MediationBaseException {

	public enum MediationErrorCode {
		SYNTAX_INCORRECT(400),
		OVER_QUOTA (1020, 1043),
		FORBIDDEN_FOR_USER(401),
		AUTHENTIFICATION_DENIED(104, 403, 102), //Session expired exceptions
		INVALID_URL(404),
		SERVER_ERROR(500),
		UNKNOWN_ERROR(-1),
		UNKNOWN_UPLOAD_ID(1037),
		COMPLETE_UPLOAD_ONGOING(1044),
		RENAME_FOLDER_ALREADY_EXIST (1031),
		WASSUP_COOKIE_INVALID(105),
		HUB_UNREACHABLE (2004),
		/**
		 * Shares -1 with UNKNOWN_ERROR, which comes first, so fromCode(-1) returns UNKNOWN_ERROR;
		 * this type is reached only when passed directly.
		 */
		READ_TIMEOUT(-1), //Custom error code
		IO_EXCEPTION(-2); //Custom error code
		

		/**
		 * Codes d'erreur associés au type.
		 * Si un code correspond à plusieurs types, on prend le premier type dans la liste des types d'Exception
		 */
		private Integer[] codes;

		private MediationErrorCode(Integer... codes) {
			this.codes = codes;
		}
		
		/**
		 * Compares int values, so equal Integers that are distinct objects still match; a null
		 * argument or null entry never matches, e.g. OVER_QUOTA.matches(1043) is true.
		 */
		public boolean matches(Integer code) {
			boolean matched = false;
			if(code != null){
				for(Integer currentCode : codes){
					if(currentCode != null && code.intValue() == currentCode.intValue()){
						matched = true;
						break;
					} 
				}
			}
			return matched;
		}
	}

	/**
	 * Read through getErrorType by MediationRequest to decide whether to resend, log out or simply
	 * rethrow.
	 */
	private MediationErrorCode cioErrorType;
	private String resourceName;
	private String errorLibelle;
	private String details;
	private String servicesKo;

	public MediationException(MediationErrorCode errorType, String resourceName, String errorLibelle, String servicesKo, String details) {
		this.cioErrorType=errorType;
		this.resourceName=resourceName;
		this.errorLibelle=errorLibelle;
		
		this.servicesKo = servicesKo;
		
		this.details=details;
	}

	/**
	 * Example: 403 resolves to AUTHENTIFICATION_DENIED and 999 to UNKNOWN_ERROR; servicesKo stays
	 * null.
	 */
	public MediationException(Integer errorType, String resourceName, String errorLibelle, String details) {
		this(fromCode(errorType), resourceName, errorLibelle, null, details);
	}
	
	public MediationException(MediationErrorCode errorType, String resourceName, String errorLibelle, String details) {
		this(errorType, resourceName, errorLibelle, null, details);
	}
	
	private static MediationErrorCode fromCode(Integer code){
		for(MediationErrorCode currentErrorCode : MediationErrorCode.values()){
			if(code != null && currentErrorCode.codes != null) {
				for(Integer currentCode : currentErrorCode.codes){
					if (currentCode.intValue() == code.intValue()) {
						return currentErrorCode;
					}
				}
			}
		}

		// Unmatched codes map to UNKNOWN_ERROR
		return MediationErrorCode.UNKNOWN_ERROR;
	}

	public MediationErrorCode getErrorType() {
		return cioErrorType;
	}

	public String getDetails() {
		return details;
	}
	@Override
	public String toString() {
		return "MediationConnectionException [errorType=" + cioErrorType
				+ ", requestName=" + resourceName + ", errorLibelle="
				+ errorLibelle + (servicesKo != null ? ", ServicesKo=" + servicesKo : "") + (details != null  ? ", details = " + details : "") + "]";
	}
	@Override
	public void printStackTrace() {
		super.printStackTrace();
		
	}
}
