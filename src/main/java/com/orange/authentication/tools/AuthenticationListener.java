package com.orange.authentication.tools;

import com.orange.authentication.manager.OLAuthenticationListener;
import com.orange.authentication.manager.OLAuthenticationState;
import com.orange.authentication.manager.OLStateChangedException;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered {@link OLAuthenticationListener}s, and the dispatch of state changes to them. A
 * listener may remove itself, or be removed, while a change is being sent.
 */
public class AuthenticationListener {

	private final CopyOnWriteArrayList<OLAuthenticationListener> mListeners = new CopyOnWriteArrayList<OLAuthenticationListener>();

	public void addListener(final OLAuthenticationListener _Listener) {
		mListeners.addIfAbsent(_Listener);
	}

	public void removeListener(final OLAuthenticationListener _Listener) {
		mListeners.remove(_Listener);
	}

	public void sendStateChangedToListeners(final OLAuthenticationState _PreviousState, final OLAuthenticationState _NextState,
			final OLStateChangedException _Exception) {
		for (OLAuthenticationListener listener : mListeners) {
			listener.stateChanged(_PreviousState, _NextState, _Exception);
		}
	}
}
