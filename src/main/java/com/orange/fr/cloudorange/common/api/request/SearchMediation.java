/*
 * Runs a search and collects the requested pages into one SearchDto. abortHttpRequest is
 * overridden to call validateRequiredParameters, which reads the caller's offset and limit and
 * then sets them again for each page. For each page it calls the parent's abortHttpRequest and
 * appends the result, while parseJson maps each reply through parseSearchResult. No parameter is
 * required, and no page asks for more than 100 items.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.SearchDto;
import com.orange.fr.cloudorange.common.h.param.FileSearchParams;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMediation extends ParsedRequest {

    private static final AppLogger logger = AppLogger.forClass(SearchMediation.class);

    @Override
    protected Serializable parseJson(JSONObject response) {
        return parseSearchResult(response);
    }

    /**
     * Callers get all appended pages instead of a single raw reply.
     */
    @Override
    public Serializable abortHttpRequest() throws MediationBaseException {
        return validateRequiredParameters();
    }

    /**
     * The two counts are required and throw JSONException when absent. The search object and its
     * folders and files arrays are optional, so a reply that holds only the counts gives an empty
     * result.
     */
    protected SearchDto parseSearchResult(JSONObject response) {

        try {

            SearchDto folder = new SearchDto();

			folder.setCurrentNumberOfSearchElements(response.getInt("currentNumberOfSearchElements"));

			folder.setTotalNumberOfSearchElements(response.getInt("totalNumberOfSearchElements"));

            if (response.has("search")) {
                if (response.getJSONObject("search").has("folders")) {
                    JSONArray subFoldersArray = response.getJSONObject("search").getJSONArray("folders");
                    for (int i=0; i<subFoldersArray.length(); i++) {
                        FolderDto subFolder = DtoJsonParser.parseFolder(subFoldersArray.getJSONObject(i));
                        folder.addFolder(subFolder);
                    }
                }

                if (response.getJSONObject("search").has("files")) {
                    JSONArray filesArray = response.getJSONObject("search").getJSONArray("files");
                    for (int i=0; i<filesArray.length(); i++) {
                        FileDto file = DtoJsonParser.parseFile(filesArray.getJSONObject(i));
                        folder.addFile(file);
                    }
                }
            }

            return folder;

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    @Override
    protected String getRequestName() {
        return "search";
    }

    @Override
    protected List<FileSearchParams> getRequiredParameters() {
        return Arrays.asList(

        );
    }


    @Override
    protected String getPath() {
        return "MyCo/search";
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }

    /**
     * A missing or non-numeric offset or limit counts as 0, and a limit of 0 means fetching until
     * a short page arrives. For example, with no limit, replies of 100, 100 and 37 items use
     * offsets 0, 100 and 200, and the 37-item page ends the loop. With limit 150, the first page
     * asks for 100; after 100 come back, remainingItemsCount is 50, so the next page asks for
     * (100,50) and the loop then ends.
     */
    public SearchDto validateRequiredParameters() throws MediationBaseException {

        final int MAX_REQUEST_LIMITATION = 100;

        boolean end = false;
        int offset = 0;

        // get user pagination parameters
        try {
            offset = Integer.parseInt(getParameter(FileSearchParams.offset));
        } catch (Exception ignored) {
        }
        int userLimitation = 0;
        try {
            userLimitation = Integer.parseInt(getParameter(FileSearchParams.limit));
        } catch (Exception ignored) {
        }
        int remainingItemsCount = userLimitation;

        // set request pagination parameters
        int requestLimitation = (userLimitation != 0) ? Math.min(userLimitation, MAX_REQUEST_LIMITATION) : MAX_REQUEST_LIMITATION;

        SearchDto dto = null;
        while (!end) {

            // These calls overwrite the caller's offset and limit on the same request, so
            // afterwards they hold the last page's values.
            setParameter(FileSearchParams.offset, String.valueOf(offset));
            setParameter(FileSearchParams.limit, String.valueOf(requestLimitation));

            final SearchDto pagedDto = (SearchDto) super.abortHttpRequest();
            // The first page is the accumulator. A null first page makes the method return null.
            if (dto == null) {
                dto = pagedDto;
            } else {
                dto.append(pagedDto);
            }

            if (pagedDto == null) {
                // if pagedDto is null => stop pagination
                logger.warn("getResponse", "pagedResult is null !");
                end = true;
            } else {
                // The count comes from currentNumberOfSearchElements in each reply, not from the
                // number of files and folders parsed.
                remainingItemsCount -= (pagedDto.getCurrentNumberOfSearchElements());

                // if nb item is equals to limitation, client can load next items
                if (pagedDto.getCurrentNumberOfSearchElements() >= requestLimitation && (userLimitation == 0 || remainingItemsCount > 0)) {
                    offset += requestLimitation;
                    // check if next limitation is >= item to retrieve
                    if (userLimitation != 0) {
                        requestLimitation = Math.min(requestLimitation, remainingItemsCount);
                    }
                    logger.debug("getResponse", "All items are not retrieved (nbElements="+pagedDto.getCurrentNumberOfSearchElements()+"), update pagination (remainingItemsCount="+remainingItemsCount+", requestOffset="+offset+", requestLimitation="+requestLimitation+")");
                } else {
                    logger.debug("getResponse", "All items are retrieved (limitation="+userLimitation+", nbElements="+pagedDto.getCurrentNumberOfSearchElements()+", requestLimitation="+requestLimitation+", RetrievedItemsCount="+((dto!=null)?dto.getCurrentNumberOfSearchElements():0)+", remainingItemsCount="+remainingItemsCount+")");
                    end = true;
                }
            }
        }

        return dto;
    }

    // Rethrows the original exception, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
