package com.orange.authentication.manager;

/**
 * The current network does not allow this authentication mechanism (an implicit one).
 */
public class OLBadNetworkException extends OLStateChangedException {

	public OLBadNetworkException() {
		super();
	}
}
