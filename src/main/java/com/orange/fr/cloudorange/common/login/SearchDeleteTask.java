/*
 * Deletes the results of a keyword search instead of a folder's content. It reuses DeleteTask's
 * whole flow, including exclusions, the definitive flag and the cache and cursor updates, and
 * replaces only buildRequest.
 */
package com.orange.fr.cloudorange.common.login;

import android.app.Activity;

import com.orange.fr.cloudorange.common.h.exception.MediationParameterException;
import com.orange.fr.cloudorange.common.h.param.ContentDeleteParams;
import com.orange.fr.cloudorange.common.api.request.DeleteContentsRequest;
import com.orange.fr.cloudorange.common.api.request.DeleteSearchContentsRequest;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.model.Universe;

import java.util.ArrayList;
import java.util.List;

public class SearchDeleteTask extends DeleteTask{

    protected String keyword;

    public SearchDeleteTask(Activity activity, String folderId, List<CloudItem> excludeItems, boolean isDefinitive, Universe searchFilter,String keyword) {
        super(activity, folderId, excludeItems, isDefinitive, searchFilter);
        this.keyword = keyword;
    }

    @Override
    protected DeleteContentsRequest buildRequest() throws MediationParameterException {
        DeleteSearchContentsRequest request = new DeleteSearchContentsRequest();
        request.setParameter(ContentDeleteParams.keyword, this.keyword);
        if (folderId.equals("FLAT_VIEW")) {
            request.setParameter(ContentDeleteParams.folderId, "/");
            request.setParameter(ContentDeleteParams.type, "FILE");
        } else {
            request.setParameter(ContentDeleteParams.folderId, folderId);
            request.setParameter(ContentDeleteParams.type, "ALL");
        }
        if (searchFilter.storageTag != null) {
            List<String> universes = new ArrayList<String>();
            universes.add(searchFilter.storageTag.toUpperCase());
            request.setListParameter(ContentDeleteParams.universe, universes);
        }
        return request;
    }
}
