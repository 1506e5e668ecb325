package com.orange.authentication.manager;

/**
 * Convergence status of an identity, as the code the Usso answers ("ucs").
 */
public enum OLUssoConvergenceStatusState {
	NOT_CONVERGENT(0),
	CONVERGENT(1);

	private final int mCode;

	OLUssoConvergenceStatusState(int code) {
		mCode = code;
	}

	/**
	 * @return the state with this code, or null for an unknown code
	 */
	public static OLUssoConvergenceStatusState valueOf(int code) {
		for (OLUssoConvergenceStatusState state : values()) {
			if (state.mCode == code) {
				return state;
			}
		}
		return null;
	}
}
