/*
 * Renames an element identified by its name, id and type, and reads the name the server returns
 * into a Tag. The request body is not JSON, and a reply with no name field raises JSONException
 * through sneakyThrow.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.dto.Tag;
import com.orange.fr.cloudorange.common.h.param.ItemLookupParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class RenameElementMediation extends ParsedRequest {


    @Override
    protected Serializable parseJson(JSONObject response) {
        return parseRenamedElement(response);
    }

    /**
     * Only the name field is read. A null response causes a NullPointerException, which is
     * rethrown unchanged.
     */
    protected Tag parseRenamedElement(JSONObject response) {

        try {

            Tag dto = new Tag();
            dto.setValue(response.getString("name"));
            return dto;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    @Override
    protected String getRequestName() {
        return "renameElement";
    }

    @Override
    protected List<ItemLookupParams> getRequiredParameters() {
        return Arrays.asList(
            ItemLookupParams.name,
            ItemLookupParams.id,
            ItemLookupParams.type
        );
    }


    @Override
    protected String getPath() {
        return "MyCo/renameElement";
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }

    // Rethrows the original exception, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
