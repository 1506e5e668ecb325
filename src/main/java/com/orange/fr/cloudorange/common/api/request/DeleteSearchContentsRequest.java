/*
 * Reuses the delete-contents request for a keyword search: only the request name, the path and the
 * required parameters change, with keyword replacing contentIds, while the POST method, JSON body
 * and reply parsing are inherited.
 */
package com.orange.fr.cloudorange.common.api.request;

import java.util.Arrays;
import java.util.List;

import com.orange.fr.cloudorange.common.h.param.ContentDeleteParams;

public class DeleteSearchContentsRequest extends DeleteContentsRequest
{

    /** BEGIN REQUEST CONFIG **/

    @Override
    protected String getRequestName()
    {
        return "deleteSearchContents";
    }

    @Override
    protected String getPath()
    {
        return "Cloud/deleteSearchContents";
    }

    @Override
    protected List<ContentDeleteParams> getRequiredParameters()
    {
        return Arrays.asList(ContentDeleteParams.keyword, ContentDeleteParams.definitively);
    }

    /** END REQUEST CONFIG **/

}
