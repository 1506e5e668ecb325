/*
 * Moves or copies the contents matched by a search into a target folder with a POST to
 * Cloud/moveOrCopySearchContents. The request is sent as a JSON body with type, keyword,
 * targetFolderId and origin. The reply's errors array is reduced to a count per StorageErrorType,
 * so callers learn how many items failed for lack of space and how many for other reasons.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.h.http.HttpMethod;
import com.orange.fr.cloudorange.common.h.http.StorageErrorType;
import com.orange.fr.cloudorange.common.h.param.FolderMoveParams;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoveOrCopySearchRequest extends ParsedRequest {

    @Override
    protected Serializable parseJson(JSONObject jsonObject) {
        return parseErrorCounts(jsonObject);
    }

    public MoveOrCopySearchRequest() {
        super(true, HttpMethod.POST);
    }

    @Override
    protected String getPath() {
        return "Cloud/moveOrCopySearchContents";
    }

    @Override
    protected String getRequestName() {
        return "moveOrCopySearchContents";
    }

    @Override
    protected List<FolderMoveParams> getRequiredParameters() {
        return Arrays.asList(FolderMoveParams.type, FolderMoveParams.keyword,FolderMoveParams.targetFolderId,FolderMoveParams.origin);
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }

    /**
     * For example, errors with codes "1020", "1020" and "7" give {NO_SPACE_LEFT=2, OTHER=1}. A
     * reply without an errors key, or with an empty array, gives an empty map. Types with a zero
     * count are left out rather than stored as 0.
     */
    protected HashMap<StorageErrorType, Integer> parseErrorCounts(JSONObject jsonObject) {
        try {
            int otherErrorCount = 0;
            int noStorageCount = 0;
            HashMap<StorageErrorType, Integer> errorCounts = new HashMap<>();
            if (jsonObject.has("errors")) {
                JSONArray jsonErrors = jsonObject.getJSONArray("errors");
                if (jsonErrors != null && jsonErrors.length() > 0) {
                    for (int i = 0; i < jsonErrors.length(); i++) {
                        JSONObject jsonErrorObject = jsonErrors.getJSONObject(i);
                        // getJSONObject and getString throw when errorStatus or code is missing,
                        // and that exception reaches the caller unchanged through rethrow.
                        JSONObject errorStatus = jsonErrorObject.getJSONObject("errorStatus");
                        String errorCode = errorStatus.getString("code");
                        // Code 1020 is counted as no space left
                        if ("1020".equals(errorCode)) {
                            noStorageCount++;
                        } else {
                            otherErrorCount++;
                        }
                    }
                }
                if (noStorageCount > 0) {
                    errorCounts.put(StorageErrorType.NO_SPACE_LEFT, noStorageCount);
                }
                if (otherErrorCount > 0) {
                    errorCounts.put(StorageErrorType.OTHER, otherErrorCount);
                }
            }
            return errorCounts;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    @Override
    public boolean isJsonBody() { return true;}

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
