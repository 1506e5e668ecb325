/*
 * Lists the parts already stored for a multipart upload. It sends a request to
 * UpDownCloud/listUpload that needs objectKey and uploadId, and turns the JSON reply into an
 * UploadSession holding the key, the upload id and one Part per entry of the part array. The
 * mediation host comes from the same string resource as the upload start request.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.h.param.UploadIdentifierParams;
import com.orange.fr.cloudorange.common.dto.UploadSession;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListUploadRequest extends ParsedRequest {

    @Override
    protected Serializable parseJson(JSONObject jsonObject) {
        return parseListUpload(jsonObject);
    }

    protected UploadSession parseListUpload(JSONObject jsonResult) {

        UploadSession object = null;
        try {

            object = new UploadSession();
            // The list is created before parsing, so a reply with no part array yields an empty
            // list, never a null one.
            object.setParts(new LinkedList<UploadSession.Part>());

            object.setObjectKey(jsonResult.optString("key"));
            object.setUploadId(jsonResult.optString("uploadId"));

            JSONArray parts = jsonResult.optJSONArray("part");

            // Parts are added in array order. partNumber and size default to 0 when absent, and
            // lastModified is stored as the part's epart.
            for (int i = 0; parts != null && i < parts.length(); i++) {

                JSONObject part = parts.getJSONObject(i);

                UploadSession.Part part1 = new UploadSession.Part();
                part1.setEtag(part.optString("etag"));
                part1.setPartNumber(part.optInt("partNumber"));
                part1.setSize(part.optLong("size"));
                part1.setEpart(part.optString("lastModified"));

                object.getParts().add(part1);
            }
        } catch (Throwable throwable) {
            // Any failure, such as a part entry that is not an object, reaches the caller as the
            // original exception without being wrapped.
            throw rethrow(throwable);
        }
        return object;
    }

    @Override
    protected String getMediationUrl() {
        return MyCo.getAppContext().getString(R.string.middleUpDownCloudUrl);
    }

    @Override
    protected String getPath() {
        return "UpDownCloud/listUpload";
    }

    @Override
    protected String getRequestName() {
        return "listUpload";
    }

    @Override
    protected List<UploadIdentifierParams> getRequiredParameters() {
        return Arrays.asList(UploadIdentifierParams.objectKey, UploadIdentifierParams.uploadId);
    }
    @Override
    public boolean isJsonBody() { return false;}

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
