/*
 * Fetches one folder's listing, meaning its own fields, its subfolders and its files, through
 * repeated paged requests and merges the pages into one FolderDto. abortHttpRequest is overridden
 * to run the paging loop in validateRequiredParameters. That loop sets offset and limit for each
 * page, calls the parent's abortHttpRequest and casts each result to FolderDto, while parseJson
 * maps each reply through parseBrowseFolder. Every parameter passes through addParameter, which
 * does not send the root id "/".
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.h.param.FileListParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseFolderMediation extends ParsedRequest {

    private static final AppLogger logger = AppLogger.forClass(BrowseFolderMediation.class);

    public static enum Origin {
        all,
        cloud,
        hub
    }

    @Override
    protected Serializable parseJson(JSONObject response) {
        return parseBrowseFolder(response);
    }

    @Override
    protected String getRequestName() {
        return "browseFolder";
    }

    /**
     * Every key it reads is required except nbTotalOfCloudElements: urnId, id, name, parentId,
     * nbElements, nbTotalOfElements, subFoldersInformation and files. A missing key makes org.json
     * throw JSONException, which leaves the method unchanged through sneakyThrow.
     */
    protected FolderDto parseBrowseFolder(JSONObject response) {

        try {

            FolderDto folder = new FolderDto();
            folder.setExternalId(response.getString("urnId"));
            folder.setId(response.getString("id"));
            folder.setName(response.getString("name"));
            folder.parentId = response.getString("parentId");
            folder.nbElements = response.getInt("nbElements");
            folder.nbTotalOfElements = response.getInt("nbTotalOfElements");

            // When the cloud count is absent it falls back to the overall total, so
            // nbTotalOfElements 42 gives nbTotalOfCloudElements 42.
            if (response.has("nbTotalOfCloudElements")) {
                folder.nbTotalOfCloudElements = response.getInt("nbTotalOfCloudElements");
            } else {
                folder.nbTotalOfCloudElements = folder.nbTotalOfElements;
            }

            JSONArray subFoldersArray = response.getJSONArray("subFoldersInformation");
            folder.subfolders = new ArrayList<FolderDto>();
            for (int i=0; i<subFoldersArray.length(); i++) {
                FolderDto subFolder = DtoJsonParser.parseFolder(subFoldersArray.getJSONObject(i));
                folder.subfolders.add(subFolder);
            }

            JSONArray filesArray = response.getJSONArray("files");
            folder.files = new ArrayList<FileDto>();
            for (int i=0; i<filesArray.length(); i++) {
                FileDto file = DtoJsonParser.parseFile(filesArray.getJSONObject(i));
                folder.files.add(file);
            }

            return folder;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    @Override
    protected List<FileListParams> getRequiredParameters() {
        return Arrays.asList(
            FileListParams.origin
        );
    }

    /**
     * Casts any Enum to FileListParams, so an enum of another type throws ClassCastException, and
     * every parameter passes the root-id check in addParameter.
     */
    @Override
    public void setParameter(Enum name, String value) {
        addParameter((FileListParams) name, value);
    }

    public void addParameter(FileListParams name, String value) {
        // value is dereferenced only for id, so a null id throws NullPointerException. For "/", any id
        // set earlier is left as it was.
        if (name == FileListParams.id) {
            // the root folder "/" is not sent as an id
            if (!value.equals("/")) {
                super.setParameter(name, value);
            } else {
                logger.warn("addParameter", "Replace / by '' for test, to remove in BrowseFolderMediation");
            }
        } else {
            super.setParameter(name, value);
        }
    }

    @Override
    protected String getPath() {
        return "MyCo/browseFolder";
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }


    /**
     * Callers of abortHttpRequest get the merged result of all pages instead of a single reply.
     */
    @Override
    public Serializable abortHttpRequest() throws MediationBaseException {


        return validateRequiredParameters();
    }


    /**
     * A missing or non-numeric offset or limit counts as 0, and a limit of 0 means no cap set by
     * the caller. No page asks for more than 1000 items. For example, with limit 2500 and offset 0
     * the pages ask for (0,1000), (1000,1000) and (2000,500); after the third page
     * remainingItemsCount is 0, so the loop ends. With no limit, the loop ends at the first page
     * that returns fewer items than were asked for.
     */
    public FolderDto validateRequiredParameters() throws MediationBaseException {

        final int MAX_REQUEST_LIMITATION = 1000;

        boolean end = false;
        int offset = 0;

        try {
            offset = Integer.parseInt(getParameter(FileListParams.offset));
        } catch (Exception ignored) {
        }
        int userLimitation = 0;
        try {
            userLimitation = Integer.parseInt(getParameter(FileListParams.limit));
        } catch (Exception ignored) {
        }
        int remainingItemsCount = userLimitation;

        // set request pagination parameters
        int requestLimitation = (userLimitation != 0) ? Math.min(userLimitation, MAX_REQUEST_LIMITATION) : MAX_REQUEST_LIMITATION;

        FolderDto dto = null;
        while (!end) {

            // These calls overwrite the caller's offset and limit on this same request, so after
            // the loop those parameters hold the last page's values.
            addParameter(FileListParams.offset, String.valueOf(offset));
            addParameter(FileListParams.limit, String.valueOf(requestLimitation));

            final FolderDto pagedDto = (FolderDto) super.abortHttpRequest();
            // The first page becomes the accumulator and later pages are merged into it. If the
            // first page is null, the method returns null.
            if (dto == null) {
                dto = pagedDto;
            } else {
                dto.merge(pagedDto);
            }

            if (pagedDto == null) {
                // if pagedDto is null => stop pagination
                logger.warn("getResponse", "pagedResult is null !");
                end = true;
            } else {
                // With no caller limit this count goes negative, but it is then ignored because
                // the userLimitation == 0 test short-circuits.
                remainingItemsCount -= (pagedDto.nbElements);

                // if nb item is equals to limitation, client can load next items
                if (pagedDto.nbElements >= requestLimitation && (userLimitation == 0 || remainingItemsCount > 0)) {
                    offset += requestLimitation;
                    // check if next limitation is >= item to retrieve
                    if (userLimitation != 0) {
                        // The last page is shrunk to exactly what is still wanted, and a page
                        // never grows past the first page's size.
                        requestLimitation = Math.min(requestLimitation, remainingItemsCount);
                    }
                    logger.debug("getResponse", "All items are not retrieved (nbElements="+pagedDto.nbElements+"), update pagination (remainingItemsCount="+remainingItemsCount+", requestOffset="+offset+", requestLimitation="+requestLimitation+")");
                } else {
                    logger.debug("getResponse", "All items are retrieved (limitation="+userLimitation+", nbElements="+pagedDto.nbElements+", requestLimitation="+requestLimitation+", RetrievedItemsCount="+((dto!=null)?dto.nbElements:0)+", remainingItemsCount="+remainingItemsCount+")");
                    end = true;
                }
            }
        }

        return dto;
    }

    // Rethrows the original exception, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so a checked exception passes through callers that
        // have no throws clause. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }

}
