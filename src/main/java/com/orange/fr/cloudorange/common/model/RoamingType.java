package com.orange.fr.cloudorange.common.model;

public enum RoamingType {
	
	None,		//	En France
	National,	//	En France, hors forfait autres opérateurs
	International ,  //Roamming international,
	/**
	 * Unknown is the only constant with no location comment.
	 */
	Unknown
}
