package com.orange.authentication.manager;

/**
 * The operator (MCO) the Usso requests are made for.
 */
public enum OLUssoMCO {
	OFR
}
