/*
 * Reports whether a backend file exists by building a file-information request for its path.
 */
package com.orange.fr.cloudorange.common.utilities;

import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.api.request.GetFileInformationRequest;

public class BackendFileChecker {
    private static AppLogger logger = AppLogger.forClass(BackendFileChecker.class);

    /**
     * Returns true when building the request, setting its id to pPath and calling abortHttpRequest
     * all complete without a MediationBaseException, and false when that exception is thrown.
     * Other exceptions reach the caller.
     */
    public static boolean backendFileExists(String pPath){
        boolean vExists = false;
        try {
            GetFileInformationRequest request = new GetFileInformationRequest();
            request.setParameter(IdParams.id, pPath);
            request.abortHttpRequest();
            vExists = true;
            logger.debug("fileExists", "File '" + pPath + "' exists on backend");
        } catch (MediationBaseException e) {
            logger.debug("fileExists", "File '" + pPath + "' does not exists on backend");
        }

        return vExists;
    }
}
