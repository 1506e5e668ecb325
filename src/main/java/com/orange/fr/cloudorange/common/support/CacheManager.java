/*
 * Keeps one lazily created instance that holds the application context and two DAO objects.
 * getInstance builds it on the first call under the class lock, and removeAll logs and then calls
 * one count method on each DAO.
 */
package com.orange.fr.cloudorange.common.support;

import android.content.Context;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.database.ApplicationDao;
import com.orange.fr.cloudorange.common.database.ApplicationScreenDao;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class CacheManager {

	private static final AppLogger log = AppLogger
			.forClass(CacheManager.class);

	/** Singleton */
	private static CacheManager instance = null;

	/** Cache context */
	private Context context = null;

	private ApplicationDao screenshotCache;

	private ApplicationScreenDao applicationCache;

	// ==========================================================
	// Constructor
	// ==========================================================
	/**
	 * Constructeur
	 */
	public CacheManager() {
		context = MyCo.getAppContext();
		screenshotCache = new ApplicationDao();
		applicationCache = new ApplicationScreenDao();
	}

	// ==========================================================
	// Public methods
	// ==========================================================
	
	/**
	 * @return the single instance of <code>CacheManager</code>
	 */
	public synchronized static CacheManager getInstance() {
		// The instance is created only once, because the method is synchronized on the class and
		// later calls get the stored instance.
		if (instance == null) {
			instance = new CacheManager();
		} 

		return instance;
	}

	public void removeAll() {

		log.info("removeAll", "Remove all applications and screenshots");

		// Screens are counted through the ApplicationScreenDao before applications are counted
		// through the ApplicationDao.
		applicationCache.countScreens();
		screenshotCache.countApplications();
	}
}
