package com.orange.fr.cloudorange.common.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.database.FileDao;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.FileRotateParams;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.api.request.GetFileInformationRequest;
import com.orange.fr.cloudorange.common.api.request.RotateFileMediation;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.Calendar;

/**
 * Task d'appel a une image pour roatation
 */
public class FileRotateTask extends AsyncTask<String, Void, Boolean> {

	/** Logger */
	private static final AppLogger LOG = AppLogger.forClass(FileRotateTask.class);

	/** Activité ayant lancé la requête (peut être null) */
	private Activity activity;
	/** Callback de fin de rotation */
	private ResultCallback callback;
	/** Identifiant du fichier pour rotation */
	private String fileId;
	/** Angle de rotation */
	private int angle;

	/**
	 *
	 * @param activity : activité associée lors de l'appel de la tache
	 * @param callback : callback interface appelle lors de la fin de la tache
	 */
	public FileRotateTask(Activity activity, ResultCallback callback) {
		// The activity may be null, in which case no loading popup is shown. When set, it must be
		// a BaseActivity, because the popup calls cast it.
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Affichage d'une popup de chargement associée à l'activité initiale si celle ci est renseigné
	 */
	@Override
	protected void onPreExecute() {
		// Affichage d'une popup de loading si une activité est associée à la requête
		if (activity != null) {
			PopupManager.getInstance().showPopupForObject((BaseActivity) activity, null, PopupManager.PopupType.LOADING, false, true, new String[]{MyCo.getAppContext().getString(R.string.rotationPopupMessage), MyCo.getAppContext().getString(R.string.rotationPopupTitle)});
		}
	}

	/**
	 * Run rotation task
	 * @param params (file ID, angle)
	 * @return true (success) or false (failed)
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// params[0] is the file id and params[1] the angle as a decimal integer string.
		try {
			// Test si le file ID existe en cache
			fileId = params[0];
			// The file must be in the cache. Otherwise the task returns false and the error toast
			// is shown.
			FileDto file = CacheManager.getInstance().getFileById(fileId);
			if (file == null) {
				LOG.error("doInBackground", "File ID " + fileId + " does not exists");
				return false;
			} else {
				// Set rotation
				angle = Integer.valueOf(params[1]);
				RotateFileMediation rotationTask = new RotateFileMediation();
				rotationTask.setParameter(FileRotateParams.fileId, file.getId());
				// Only 90 is sent as given; any other angle, such as 180 or -90, is sent as 270.
				// The field keeps the original value for the callback.
				rotationTask.setParameter(FileRotateParams.angle, String.valueOf(angle == 90 ? angle : 270));
				rotationTask.abortHttpRequest();

				LOG.debug("onPostExecute", "Set rotation to '" + angle + "'");

				// Récupération du fichier mis à jour
				FileDto newFile = null;
				// Failing to fetch the updated file is only logged: the rotation still counts as a
				// success, and the device time is used as the last modification date.
				try {
					GetFileInformationRequest getFileRequest = new GetFileInformationRequest();
					getFileRequest.setParameter(IdParams.id, file.getId());
					newFile = (FileDto) getFileRequest.abortHttpRequest();
				} catch (MediationBaseException e) {
					LOG.error("", "", e);
				}

				// Mise a jour du cache ainsi que de la base
				if (newFile != null) {
					updateFile(fileId, newFile.lastModif, angle);
				} else {
					updateFile(fileId, Calendar.getInstance().getTimeInMillis(), angle);
				}

				return true;
			}
		} catch (MediationBaseException mex) {
			// A MediationBaseException from the rotation call ends the task with false.
			LOG.error("", "", mex);

			return false;
		}
	}

	/**
	 * Mise a jour du fichier en cache et en base
	 * @param fileId : identifiant du fichier
	 * @param lastModif : dernière date de modification
	 * @param angle
	 */
	private void updateFile(String fileId, long lastModif, int angle) {
		FileDao fileDao = FileDao.getInstance();
		com.orange.fr.cloudorange.common.dao.FileDao fileToUpdate = fileDao.getFileById(fileId);
		if (fileToUpdate != null) {
			// Width and height are swapped for any angle, which fits a quarter turn in either
			// direction.
			int width = fileToUpdate.getWidth();
			fileToUpdate.setWidth(fileToUpdate.getHeight());
			fileToUpdate.setHeight(width);

			fileToUpdate.setLastModified(lastModif);
			fileDao.updateFile(fileToUpdate);
			// Mise à jour du cache
			CacheManager.getInstance().resetFile(new FileDto(fileToUpdate), false);
		} else {
			// A file present in the cache but not in the database is only logged, and the task
			// still returns true.
			LOG.error("[updateFile] File ID " + fileId + " does not exists");
		}
	}

	/**
	 * Notification au callback result la fin de la requête
	 * @param result true si succès, false otherwise
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		// Fermeture de la popup de loading si une activité est associée à la requête
		if (activity != null) {
			// The loading popup is closed on success and on failure, before the result is handled.
			PopupManager.getInstance().closePopup((BaseActivity) activity, PopupManager.PopupType.LOADING);
		}
		// The callback runs only on success. It receives the angle as passed in, not the value
		// sent to the server.
		if (!result) {
			CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.errorRotationVideo), Toast.LENGTH_LONG);
		} else {
			// Appel du callback si disponible
			if (callback != null) {
				callback.onResult(fileId, angle, 0, 0, true);
			}
		}
	}
}
