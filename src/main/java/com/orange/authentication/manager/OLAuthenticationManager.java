package com.orange.authentication.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.orange.authentication.tools.AuthenticationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;

/**
 * <p>
 * This class provides all singleton accesses of the Orange single sign-on management.
 * </p>
 * 
 * Use of this class is pretty simple:
 * 
 * <ul>
 * <li>call {@code addListener()} or {@code removeListener()} to listen to the different events</li>
 * <li>call {@code initialize()} to initialize the library with an implementation of {@link
 * OLAuthenticationParameters}</li>
 * <li>if OTP is required, give it to the library via {@code setOtp()}</li>
 * <li>{@code shutdown()} can be called to stop the manager without deleting any identity.</li>
 * </ul>
 * 
 */
public final class OLAuthenticationManager implements OLAuthenticationInterface {

	/**
	 * Created eagerly when the class loads, so the shared HTTP client below exists before any
	 * manager is initialized and lasts for the life of the process.
	 */
	private static OLAuthenticationManager sSingleton = new OLAuthenticationManager();
	private final AuthenticationListener mListenerHandler = new AuthenticationListener();

	/**
	 * Null means not initialized or already shut down. Deletions, setPlatform() and setMCO() only
	 * take effect while this is null.
	 */
	private Manager mManager;

	/**
	 * Default platform. It can only be changed while no manager is running.
	 */
	private OLUssoPlatformType mPlatform = OLUssoPlatformType.PROD_OFR_PLATFORM;

	private OLUssoMCO mMCO = OLUssoMCO.OFR;

	private final AbstractHttpClient mClient;

	private OLAuthenticationManager() {
		// One client is shared for the life of the singleton. getHttpClient() and
		// getAbstractHttpClient() both return this same instance.
		mClient = Manager.createAbstractHttpClient();
	}

	/**
	 * Retrieves the singleton instance of the authentication manager.
	 * 
	 * @return the singleton instance
	 */
	public static OLAuthenticationManager getInstance() {
		return sSingleton;
	}

	/**
	 * Returns the list of identities that can be provided by using the given identity type.
	 * 
	 * <p>
	 * No network access is being made when calling this method: the list of identities saved
	 * locally is parsed.
	 * </p>
	 * 
	 * @param context
	 *            context used to access local storage
	 * @param identityTypeClass
	 *            the expected type of identities
	 * @return the list of identities
	 */
	public <T extends OLAuthenticationIdentity> List<T> getAllIdentities(Context context,
			Class<T> identityTypeClass) {
		// Nothing is cached here: every lookup in this class reads and parses the identities file
		// again.
		final File file = Manager.getIdentitiesFile(context);
		return Manager.loadIdentities(file, identityTypeClass);
	}

	/**
	 * Returns the list of valid identities that can be provided by using the given identity type.
	 * 
	 * <p>
	 * No network access is being made when calling this method: the list of identities saved
	 * locally is parsed.
	 * </p>
	 * 
	 * @param context
	 *            context use to access local storage
	 * @param identityTypeClass
	 *            the expected type of identities
	 * @return the list of valid identities (can be empty if nothing is found locally)
	 */
	public <T extends OLAuthenticationIdentity> List<T> getAllValidIdentities(Context context,
			Class<T> identityTypeClass) {
		final List<T> identities = getAllIdentities(context, identityTypeClass);
		// A new list is built, so the caller can change the result without touching stored
		// identities.
		final List<T> validIdentities = new ArrayList<T>();
		for (T id : identities) {
			if (id.isValid()) {
				validIdentities.add(id);
			}
		}
		return validIdentities;
	}

	/**
	 * Returns identities of the given type.
	 * 
	 * @param context
	 *            context use to access local storage
	 * @param type
	 *            identity type requested
	 * @return the list of identities (can be empty if nothing is found locally)
	 */
	public List<OLUssoCookieIdentity> getAllIdentitiesByType(Context context,
			OLUssoIdentityType type) {
		final List<OLUssoCookieIdentity> identities = getAllIdentities(context,
				OLUssoCookieIdentity.class);

		final List<OLUssoCookieIdentity> selectedIdentities = new ArrayList<OLUssoCookieIdentity>(
				identities.size());

		for (OLUssoCookieIdentity id : identities) {
			// Stored type codes outside the known set read back as UNKNOWN_USER_TYPE, so passing
			// that type selects them.
			if (type == id.getUserIdentityType()) {
				selectedIdentities.add(id);
			}
		}

		return selectedIdentities;
	}

	/**
	 * Returns identities saved with the given tag.
	 * 
	 * @param context
	 *            context use to access local storage
	 * @param tag
	 *            tag used to filter identities
	 * @return the list of identities (can be empty if nothing is found with this tag)
	 */
	public List<OLUssoCookieIdentity> getAllIdentitiesByTag(Context context, String tag) {
		final List<OLUssoCookieIdentity> identities = getAllIdentities(context,
				OLUssoCookieIdentity.class);

		final List<OLUssoCookieIdentity> selectedIdentities = new ArrayList<OLUssoCookieIdentity>(
				identities.size());

		for (OLUssoCookieIdentity id : identities) {
			// TextUtils.equals treats two nulls as equal, so a null tag selects the identities
			// that have no tag.
			if (TextUtils.equals(tag, id.getTag())) {
				selectedIdentities.add(id);
			}
		}

		return selectedIdentities;
	}

	/**
	 * Returns CookieIdentity corresponding the given uid.
	 * 
	 * <p>
	 * No network access is being made when calling this method: the list of identities saved
	 * locally is parsed.
	 * </p>
	 * 
	 * @param userId
	 *            the user's uid
	 * @param context
	 *            context used to access local storage
	 * @return the CookieIdentity object (can be null if nothing is found locally)
	 */
	public OLUssoCookieIdentity getIdentityByUserId(Context context, final String userId) {
		final Iterator<OLUssoCookieIdentity> it = getAllIdentities(context,
				OLUssoCookieIdentity.class).iterator();

		OLUssoCookieIdentity identity;
		while (it.hasNext()) {
			identity = it.next();
			// A null or empty uid never matches, even an identity without a uid. The first match
			// in stored order wins.
			if (!TextUtils.isEmpty(userId) && TextUtils.equals(userId, identity.getUserId())) {
				return identity;
			}
		}

		return null;
	}

	/**
	 * Returns CookieIdentity corresponding the given uidpm.
	 * 
	 * <p>
	 * No network access is being made when calling this method: the list of identities saved
	 * locally is parsed.
	 * </p>
	 * 
	 * @param uidpm
	 *            the user's uidpm
	 * @param context
	 *            context used to access local storage
	 * @return the CookieIdentity object (can be null if nothing is found locally)
	 */
	protected OLUssoCookieIdentity getIdentityByUidpm(Context context, final String uidpm) {
		final Iterator<OLUssoCookieIdentity> it = getAllIdentities(context,
				OLUssoCookieIdentity.class).iterator();

		OLUssoCookieIdentity identity;
		while (it.hasNext()) {
			identity = it.next();

			// As with uid, a null or empty uidpm never matches, and the first stored match wins.
			if (!TextUtils.isEmpty(uidpm) && TextUtils.equals(uidpm, identity.getUidpm())) {
				return identity;
			}
		}

		return null;
	}

	/**
	 * Returns CookieIdentity corresponding the given msisdn.
	 * 
	 * <p>
	 * No network access is being made when calling this method: the list of identities saved
	 * locally is parsed.
	 * </p>
	 * 
	 * @param msisdn
	 *            the user's msisdn
	 * @param context
	 *            context used to access local storage
	 * @return the CookieIdentity object (can be null if nothing is found locally)
	 */
	public OLUssoCookieIdentity getIdentityByMsisdn(Context context, long msisdn) {
		return getIdentityByMsisdn(context, msisdn, null);
	}

	/**
	 * Returns CookieIdentity corresponding the given msisdn and type.
	 * 
	 * <p>
	 * No network access is being made when calling this method: the list of identities saved
	 * locally is parsed.
	 * </p>
	 * 
	 * @param msisdn
	 *            the user's msisdn
	 * @param context
	 *            context used to access local storage
	 * @param type
	 *            the type of identity, or null to match any type
	 * @return the CookieIdentity object (can be null if nothing is found locally)
	 */
	public OLUssoCookieIdentity getIdentityByMsisdn(Context context, long msisdn,
			OLUssoIdentityType type) {
		final Iterator<OLUssoCookieIdentity> it = getAllIdentities(context,
				OLUssoCookieIdentity.class).iterator();

		OLUssoCookieIdentity identity;

		while (it.hasNext()) {
			identity = it.next();
			// The number is compared as its decimal string. For example, 123 matches a stored
			// "123" but not "0123" or "+123", because Long.toString never adds a leading zero or
			// sign.
			if (TextUtils.equals(Long.toString(msisdn), identity.getMsisdn())
					&& (type == null || identity.getUserIdentityType() == type)) {
				return identity;
			}
		}

		return null;
	}

	/**
	 * Returns CookieIdentity corresponding the given email.
	 * 
	 * <p>
	 * No network access is being made when calling this method: the list of identities saved
	 * locally is parsed.
	 * </p>
	 * 
	 * @param email
	 *            the user's email or given login
	 * @param context
	 *            context used to access local storage
	 * @return the CookieIdentity object (can be null if nothing is found locally)
	 */
	public OLUssoCookieIdentity getIdentityByEmail(Context context, String email) {
		return getIdentityByEmail(context, email, null);
	}

	/**
	 * Returns CookieIdentity corresponding the given email and type.
	 * 
	 * <p>
	 * No network access is being made when calling this method: the list of identities saved
	 * locally is parsed.
	 * </p>
	 * 
	 * @param email
	 *            the user's email or given login
	 * @param context
	 *            context used to access local storage
	 * @param type
	 *            the type of identity, or null to match any type
	 * @return the CookieIdentity object (can be null if nothing is found locally)
	 */
	public OLUssoCookieIdentity getIdentityByEmail(Context context, String email,
			OLUssoIdentityType type) {
		final Iterator<OLUssoCookieIdentity> it = getAllIdentities(context,
				OLUssoCookieIdentity.class).iterator();

		OLUssoCookieIdentity identity;
		while (it.hasNext()) {
			identity = it.next();

			// The lookup value may match either the stored email or the login the user typed.
			if (!TextUtils.isEmpty(email)
					// Compare ssoIdentity with given email
					&& (TextUtils.equals(email, identity.getEmail()) || TextUtils.equals(email,
					// Compare ssoIdentity with the login given by the user
					identity.getUserGivenLogin()))
					// Filter identity
					&& (type == null || identity.getUserIdentityType() == type)) {
				return identity;
			}
		}

		return null;
	}

	/**
	 * Deletes an identity from the local storage.
	 * 
	 * <p>
	 * Note: an identity can only be deleted when this manager has been shut down. While the
	 * manager is running, nothing is deleted.
	 * </p>
	 * 
	 * @param context
	 *            the context to use for accessing storage
	 * @param identity
	 *            the identity to delete
	 * @return <b>true</b> if a deletion was made
	 */
	public boolean deleteIdentity(Context context, OLAuthenticationIdentity identity) {
		// Deletion is refused while a manager is running; call shutdown() first.
		if (mManager == null) {
			return forceDeleteIdentity(context, identity);
		} else {
			return false;
		}
	}

	// Deletes the identity from local storage whether or not the manager is running
	protected boolean forceDeleteIdentity(Context context, OLAuthenticationIdentity identity) {
		final File file = Manager.getIdentitiesFile(context);
		final List<OLAuthenticationIdentity> identities = Manager.loadIdentities(file,
				OLAuthenticationIdentity.class);
		// List.remove drops only the first stored element for which identity.equals() is true.
		// Matching therefore follows the identity class's equals rather than object identity.
		final boolean result = identities.remove(identity);
		// The file is rewritten even when nothing was removed.
		Manager.saveIdentities(file, identities);
		return result;
	}

	/**
	 * Deletes all identities from the local storage.
	 * 
	 * <p>
	 * Note: identities can only be deleted when this manager has been shut down. While the
	 * manager is running, nothing is deleted.
	 * </p>
	 * 
	 * @param context
	 *            the context to use for accessing storage
	 * @return <b>true</b> if a deletion was made
	 */
	public boolean deleteAllIdentities(Context context) {
		if (mManager == null) {
			final File file = Manager.getIdentitiesFile(context);
			// Saving a null list clears storage. This returns true even if storage was already
			// empty.
			Manager.saveIdentities(file, null);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes identities of the given type from the local storage.
	 * 
	 * <p>
	 * Note: identities can only be deleted when this manager has been shut down. While the
	 * manager is running, nothing is deleted.
	 * </p>
	 * 
	 * @param context
	 *            the context to use for accessing storage
	 * @param type
	 *            the identity type
	 * @return <b>true</b> if a deletion was made
	 */
	public boolean deleteAllIdentities(Context context, OLUssoIdentityType type) {
		if (mManager == null) {
			final File file = Manager.getIdentitiesFile(context);
			final List<OLAuthenticationIdentity> identities = Manager.loadIdentities(file,
					OLAuthenticationIdentity.class);
			boolean result = false;
			final Iterator<OLAuthenticationIdentity> it = identities.iterator();
			while (it.hasNext()) {
				final OLAuthenticationIdentity identity = it.next();
				// Only cookie identities carry a type, so other identities are always kept.
				if (identity instanceof OLUssoCookieIdentity) {
					if (type == ((OLUssoCookieIdentity) identity).getUserIdentityType()) {
						// Removing through the iterator filters the list in place without a
						// ConcurrentModificationException.
						it.remove();
						result = true;
					}
				}
			}
			Manager.saveIdentities(file, identities);

			return result;
		} else {
			return false;
		}
	}

	/**
	 * Initializes the manager with the given implementation.
	 * 
	 * @param context
	 *            the context used during execution of the implementation when retrieving/storing
	 *            data
	 * @param implementation
	 *            implementation to use
	 */
	public synchronized void initialize(Context context, OLAuthenticationParameters implementation) {
		// Any previous manager is shut down before it is replaced, so at most one runs at a time.
		if (mManager != null) {
			mManager.shutdown();
		}
		mManager = implementation.createManager(context);
	}

	public synchronized void addListener(OLAuthenticationListener l) {
		mListenerHandler.addListener(l);
	}

	public synchronized void removeListener(OLAuthenticationListener l) {
		mListenerHandler.removeListener(l);
	}

	public HttpClient getHttpClient() {
		return mClient;
	}

	@Override
	public synchronized OLAuthenticationState getState() {
		return mManager != null ? mManager.getState() : OLAuthenticationState.UNINITIALIZED;
	}

	@Override
	public synchronized boolean setOtp(String otp) {
		return mManager != null ? mManager.setOtp(otp) : false;
	}

	@Override
	public synchronized OLAuthenticationIdentity getCurrentIdentity() {
		// A current identity is exposed only in the READY state; in every other state the result
		// is null.
		return mManager != null && getState() == OLAuthenticationState.READY ? mManager
				.getCurrentIdentity() : null;
	}

	/**
	 * Shuts the manager down and deletes the identity it was using.
	 * 
	 * @param context
	 *            the context to use for accessing storage
	 * @return <b>true</b> if a deletion was made
	 */
	public boolean deleteCurrentIdentity(Context context) {
		boolean result = false;
		if (mManager != null) {
			// The identity must be read before shutdown() clears mManager.
			final OLAuthenticationIdentity identity = mManager.getCurrentIdentity();
			// The shutdown must come first, because deleteIdentity() refuses to delete while a
			// manager exists.
			shutdown();
			if (identity != null) {
				result = deleteIdentity(context, identity);
			}
		}
		return result;
	}

	public OLAuthenticationIdentity getLastUsedIdentity(Context context) {
		final List<OLUssoCookieIdentity> identities = getAllIdentities(context,
				OLUssoCookieIdentity.class);

		// Only the first stored identity is checked for the last-used flag. An empty list gives
		// null.
		if (identities.size() > 0 && identities.get(0).isLastUsed()) {
			return identities.get(0);
		}
		return null;
	}

	public boolean deleteLastUsedidentity(Context context) {
		if (mManager == null) {
			final List<OLUssoCookieIdentity> identities = getAllIdentities(context,
					OLUssoCookieIdentity.class);
			if (identities.size() > 0 && identities.get(0).isLastUsed()) {
				return forceDeleteIdentity(context, identities.get(0));
			}
		}
		return false;
	}

	/**
	 * Used by setTag() to persist changes. Without a running manager nothing is written and the
	 * result is false.
	 */
	synchronized boolean updateIdentity(OLAuthenticationIdentity identity) {
		return mManager != null ? mManager.updateIdentity(identity) : false;
	}

	@Override
	public boolean setPlatform(OLUssoPlatformType platform) {
		boolean result = false;
		// The platform is only changed when no manager is running; otherwise the result stays
		// false.
		if (mManager == null) {
			mPlatform = platform;

			try {
				UssoPlatform.getOtpUri();
				result = true;
			} catch (final Exception e) {
				result = true;
				Log.e("orange.authentication.manager", "Enable to get Usso platform " + mPlatform + " platform");
			}
		}
		return result;
	}

	public OLUssoPlatformType getPlatform() {
		return mPlatform;
	}

	@Override
	public boolean setMCO(OLUssoMCO ussoMco) {
		boolean result = false;
		// The MCO is only changed when no manager is running; otherwise the result is false.
		if (mManager == null) {
			mMCO = ussoMco;
			result = true;
			Log.i("orange.authentication.manager", "Use " + mMCO + " MCO");
		}
		return result;
	}

	public OLUssoMCO getMCO() {
		return mMCO;
	}

	@Override
	public synchronized void shutdown() {
		// Safe to call repeatedly: a second call finds mManager null and does nothing.
		if (mManager != null) {
			mManager.shutdown();
			mManager = null;
		}
	}

	// Forwards a state change to the registered listeners
	void stateChanged(final OLAuthenticationState previousState,
			final OLAuthenticationState nextState, final OLStateChangedException exception) {
		mListenerHandler.sendStateChangedToListeners(previousState, nextState, exception);
	}

	public AbstractHttpClient getAbstractHttpClient() {
		return mClient;
	}
}
