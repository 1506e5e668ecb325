/*
 * Refreshes a mobile session's service credentials through CrossServices/refreshMobile, with no
 * parameters and no retry. The reply becomes a FileSource carrying a DucsInfo and the user's
 * migration status.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.dto.DucsInfo;
import com.orange.fr.cloudorange.common.dto.FileSource;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class RefreshMobileRequest extends ParsedRequest {

    @Override
    protected Serializable parseJson(JSONObject jsonObject) {
        return parseRefreshMobile(jsonObject);
    }

    public RefreshMobileRequest() {
        retryEnabled = false;
    }

    @Override
    protected String getPath() {
        return "CrossServices/refreshMobile";
    }

    @Override
    protected String getRequestName() {
        return "refreshMobile";
    }

    @Override
    protected List<Enum<?>> getRequiredParameters() {
        return null;
    }

    protected FileSource parseRefreshMobile(JSONObject jsonResult) {

        FileSource object = null;
        try {

            object = new FileSource();


            DucsInfo ducsInfo;
            String userMigrationStatus;

            // Two reply shapes are accepted. A ducsInformation object must hold all four of token,
            // transcoded DNS, streaming DNS and bucket id. Otherwise a top-level fsecureToken
            // becomes the token and the other three fields are null.
            if (jsonResult.has("ducsInformation")) {
                JSONObject ducsInformation = jsonResult.getJSONObject("ducsInformation");
                String ducsToken = ducsInformation.getString("ducsToken");
                String ducsTranscodedDns = ducsInformation.getString("ducsTranscodedDns");
                String ducsStreamingDns = ducsInformation.getString("ducsStreamingDns");
                String bucketId = ducsInformation.getString("bucketId");
                ducsInfo = new DucsInfo(ducsToken, ducsTranscodedDns, ducsStreamingDns, bucketId);
            } else {
                String ducsToken = jsonResult.getString("fsecureToken");
                ducsInfo = new DucsInfo(ducsToken, null, null, null);
            }
            object.setDucsInfo(ducsInfo);

            // userMigrationStatus is required in both shapes. getString throws when it or any
            // other read key is missing, and rethrow passes that exception on unchanged, so no
            // partly filled FileSource is returned.
            userMigrationStatus = jsonResult.getString("userMigrationStatus");
            object.setMigrationStatus(userMigrationStatus);

        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
        return object;
    }
    @Override
    public boolean isJsonBody() { return false;}

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
