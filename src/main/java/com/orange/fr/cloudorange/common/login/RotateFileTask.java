/*
 * Rotates an image on the server by a quarter turn, then applies the change locally, as a
 * background task. The caller passes the file ID and the angle as strings to execute. onPreExecute
 * shows a loading popup. rotateFile then sends the rotate request and a file-information request
 * on the worker thread, and updateFile swaps the stored width and height and refreshes the cache
 * entry. onPostExecute closes the popup and either shows an error toast or passes the new size to
 * the callback, which reads fields written during the background step.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.h.param.RotateParams;
import com.orange.fr.cloudorange.common.api.request.GetFileInformationRequest;
import com.orange.fr.cloudorange.common.api.request.RotateImageMediation;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.database.FileDao;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.MediaSize;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.media.ThumbnailResolver;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.Calendar;

public class RotateFileTask extends AsyncTask<String, Void, Boolean> {
	
	private static final AppLogger LOG = AppLogger.forClass(RotateFileTask.class);
	/**
	 * Holds the angle as parsed from the parameters, so the callback gets e.g. -90 even though the
	 * server is sent 270.
	 */
	private int angle;
	private String fileId;
	private Activity activity;
	private ResultCallback listener;
	/**
	 * Set only by updateFile; if no database row was found, both stay 0 and the task still reports
	 * success.
	 */
	private int rotatedHeight;
	private int rotatedWidth;

	public RotateFileTask(final Activity activity, final ResultCallback listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		// With a null activity no popup is shown; otherwise the activity must be a BaseActivity or
		// the cast throws.
		if (this.activity != null) {
    		PopupManager.getInstance().showPopupForObject((BaseActivity) this.activity, null, PopupManager.PopupType.LOADING, false, true, new String[] {
    				MyCo.getAppContext().getString(R.string.rotationPopupMessage),
    				MyCo.getAppContext().getString(R.string.rotationPopupTitle)});
		}
	}

	@Override
	protected Boolean doInBackground(final String... params) {
		
		return this.rotateFile(params);
	}
	

	/**
	 *
	 * Rotates the file online and updates the database
	 * 
	 * @param  params file ID and angle
	 * @return true if succeeded
	 */
	protected Boolean rotateFile(final String... params) {
		try {
			// params[0] is the file ID and params[1] the angle; a file missing from the cache
			// fails the task before any server call.
			fileId = params[0];
			FileDto file = CacheManager.getInstance().getFileById(fileId);
			
			if (file == null) {
				LOG.error("doInBackground", "File ID " + fileId + " does not exists");
				return false;
			} else {
				angle = Integer.valueOf(params[1]);
				// Rotate file online
			    RotateImageMediation mediation = new RotateImageMediation();
			    mediation.addParameter(RotateParams.id, file.getId());
			    // Any angle other than 90 is sent as 270, e.g. 180 and -90 both become 270.
			    mediation.addParameter(RotateParams.angle, String.valueOf(((angle == 90)?angle:270)));
				// The request also asks for a transcoded resolution; for photos a screen-fitted
				// size is appended after a comma, unless getBestSizeForScreen returns null.
				String resolution = ThumbnailResolver.getBestThumbnailResolution(file.type).toString();
				if (file.type == MediaType.Photo) {
					MediaSize localSize = ThumbnailResolver.getBestSizeForScreen(file.getWidth(), file.getHeight(), false, false);
					if (localSize != null) {
						resolution += "," + localSize.toString();
					}
				}
				if (resolution != null) {
				    mediation.addParameter(RotateParams.forceTransco, resolution);
				}
			    mediation.execute();
			    
				LOG.info("onPostExecute", "Set rotation to '" + angle + "'");
			    
			    // Get modification date
				FileDto fileDto = null;
			    // A failure here does not fail the task, because the rotation already went
			    // through; the current time then stands in as the modification date.
			    try {
			        GetFileInformationRequest infoRequest = new GetFileInformationRequest();
			        infoRequest.addParameter(IdParams.id, file.getId());
			        fileDto = (FileDto) infoRequest.execute();
			    } catch (MediationBaseException e) {
			        LOG.error("", "", e);
			    }
			    
				if (fileDto != null) {
					this.updateFile(fileId, fileDto.lastModif, angle);
				} else {
				    this.updateFile(fileId, Calendar.getInstance().getTimeInMillis(), angle);
				}
			}
		} catch (MediationBaseException e) {
			LOG.error("", "", e);
			return false;
		}
		
		return true;
	}

	private void updateFile(final String fileId, final long lastModified, final int angle) {
	    // Get file DAO
	    FileDao fileDao = FileDao.getInstance();
	    com.orange.fr.cloudorange.common.dao.FileDao file = fileDao.getFileById(fileId);
	    
	    if (file != null) {
	        // Rotate dimensions
	        int temp = file.getWidth();
	        // Both quarter turns swap width and height, whatever the angle, e.g. 800x600 becomes
	        // 600x800.
	        file.setWidth(file.getHeight());
	        file.setHeight(temp);
	        this.rotatedHeight = file.getHeight();
	        this.rotatedWidth = file.getWidth();
	        
	        file.setLastModified(lastModified);
	        fileDao.updateFile(file);
	        // Rebuilding the cache entry from the updated row means later lookups by ID see the
	        // new size and date.
	        CacheManager.getInstance().resetFile(new FileDto(file), false);
	    } else {
	        LOG.error("[" + "updateFile" + "] File ID " + fileId + " does not exists");
	    }
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		this.notifyResult(result);
	}

	protected void notifyResult(final Boolean result) {
		if (this.activity != null) {
			PopupManager.getInstance().closePopup((BaseActivity) this.activity, PopupManager.PopupType.LOADING);
		}
		
		if (!result) {
			CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.errorRotationFile), Toast.LENGTH_LONG);
		} else {
			if (this.listener != null) {
				// Passes the new width and then the new height.
				this.listener.onResult(this.fileId, this.angle, rotatedWidth, rotatedHeight, false);
			}
		}
	}

}
