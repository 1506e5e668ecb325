package com.orange.fr.cloudorange.common.support;

import android.os.AsyncTask;
import android.os.Bundle;

import com.orange.fr.cloudorange.common.dto.SearchDto;
import com.orange.fr.cloudorange.common.login.SearchTask;
import com.orange.fr.cloudorange.common.login.SearchTask.SearchOrigin;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.Universe;

import java.util.concurrent.ExecutionException;

/**
 * Manager for search modes. Allows to start and cancel the search. Supports
 * app pause and resume.
 */
public class SearchManager {

	private SearchTask searchTask;
	private Universe universeType;
	private String idFolder;
	private NodeKind cacheSelectionType;
	private SearchOrigin listener;
	private static SearchManager instance = null;

	public static SearchManager getInstance() {
		if (instance == null) {
			instance = new SearchManager();
		}
		return instance;
	}

	/**
	 * Saving the current state of the manager
	 * 
	 * @param outState
	 *            Bundle
	 */
	public void saveState(Bundle outState) {
		// Keys must match those read in restoreState.
		if (outState != null) {
			outState.putSerializable("BundleSearchUniverseType", universeType);
			outState.putString("BundleSearchIdFolder", idFolder);
			outState.putSerializable("BundleSearchCacheSelectionType",
					cacheSelectionType);
		}
	}

	/**
	 * Restoring the current state of the manager
	 * 
	 * @param savedInstanceState
	 *            Bundle
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A missing key keeps the current field value instead of clearing it.
			if (savedInstanceState.containsKey("BundleSearchUniverseType")) {
				universeType = (Universe) savedInstanceState
						.getSerializable("BundleSearchUniverseType");
			}
			if (savedInstanceState.containsKey("BundleSearchIdFolder")) {
				idFolder = savedInstanceState
						.getString("BundleSearchIdFolder");
			}
			if (savedInstanceState
					.containsKey("BundleSearchCacheSelectionType")) {
				cacheSelectionType = (NodeKind) savedInstanceState
						.getSerializable("BundleSearchCacheSelectionType");
			}
		}
	}

	public void startSearch(Universe universeType, String idFolder,
			NodeKind cacheSelectionType, String keyword, SearchOrigin listener) {
		// Setting mode
		this.universeType = universeType;
		this.idFolder = idFolder;
		this.cacheSelectionType = cacheSelectionType;
		this.listener = listener;

		// Cancel any search task
		cancelSearch(false);

		// Starting the new search task
		searchTask = new SearchTask(universeType, idFolder,
				cacheSelectionType, listener);
		searchTask.execute(keyword);

	}

	public SearchDto searchAndWait(Universe universeType, String idFolder,
			NodeKind cacheSelectionType, String keyword,
			boolean ignorePagination, boolean notifyOnFinish,
			boolean updateCacheEnabled, SearchOrigin listener)
			throws InterruptedException, ExecutionException {
		// Setting mode
		this.universeType = universeType;
		this.idFolder = idFolder;
		this.cacheSelectionType = cacheSelectionType;
		this.listener = listener;

		// Cancel any search task
		cancelSearch(false);

		// Starting the new search task
		searchTask = new SearchTask(universeType, idFolder,
				cacheSelectionType, listener);
		searchTask.setIgnorePagination(ignorePagination);
		searchTask.setNotifyOnFinish(notifyOnFinish);
		searchTask.setUpdateCacheEnabled(updateCacheEnabled);
		// Blocks the calling thread until the task returns its result. Failures inside the task
		// surface as ExecutionException, and an interrupted wait as InterruptedException.
		return searchTask.execute(keyword).get();
	}

	/**
	 * Resumes a previous search task.
	 * 
	 * @param forceReload
	 *            boolean
	 * @return boolean
	 */
	public boolean resumeSearch(boolean forceReload) {
		// Cancel any search task
		cancelSearch(false);

		boolean result = false;
		// The listener is never written to the Bundle, so after restoreState alone it stays null
		// and resume returns false until a start call sets it. idFolder may be null.
		if (universeType != null && cacheSelectionType != null
				&& listener != null) {

			searchTask = new SearchTask(universeType, idFolder,
					cacheSelectionType, listener);
			searchTask.setResumeSearch(forceReload);
			// Executed without a keyword; setResumeSearch switches the task to resume mode.
			searchTask.execute();
			result = true;
		}
		return result;
	}

	/**
	 * Cancels an search task.
	 * 
	 * @param interrupt
	 *            boolean
	 */
	public void cancelSearch(boolean interrupt) {
		if (isRunning()) {
			searchTask.cancelSearch(interrupt);
		}
	}

	/**
	 * Returns true if an async search task is running.
	 * 
	 * @return boolean
	 */
	public boolean isRunning() {
		// Only RUNNING counts, so cancelSearch leaves PENDING or FINISHED tasks untouched.
		return searchTask != null
				&& searchTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	public boolean isDataReady() {
		// Can stay true after the task has finished, since only hasOffset is checked.
		return searchTask != null
				&& searchTask.hasOffset();
	}

}
