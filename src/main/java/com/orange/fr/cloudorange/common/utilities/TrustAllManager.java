/*
 * Looks up the platform's X509 trust manager lazily, on the first check or issuer request, and
 * keeps it for later calls. The lookup is synchronized, so concurrent first calls run the factory
 * once. Lookup failures surface as CertificateException from both checks, while getAcceptedIssuers
 * turns them into an empty array.
 */
package com.orange.fr.cloudorange.common.utilities;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Checks client and server certificates against the platform's default trust store
public class TrustAllManager implements X509TrustManager {

	private static final X509Certificate[] NO_CERTIFICATES = {};

	private X509TrustManager defaultManager;

	private synchronized X509TrustManager getDefaultManager() throws CertificateException {
		if (defaultManager == null) {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory load the system's default trust anchors.
				factory.init((KeyStore) null);
				// The first X509TrustManager the factory offers is the one kept.
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						defaultManager = (X509TrustManager) manager;
						break;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			// On failure defaultManager stays null, so the next call runs the lookup again.
			if (defaultManager == null) {
				throw new CertificateException("No default X509TrustManager available");
			}
		}
		return defaultManager;
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
		getDefaultManager().checkClientTrusted(certificates, authType);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
		getDefaultManager().checkServerTrusted(certificates, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return getDefaultManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// The shared empty array is returned so callers always get a non-null array.
			return NO_CERTIFICATES;
		}
	}

}
