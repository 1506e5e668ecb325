/*
 * Parses the "MyCo/getShares" response, sent with a shareType parameter, into a PagedEntriesDto of
 * share subjects and display dates. Each element of the optional "shares" array becomes one entry,
 * and its date is reformatted from the API format to a French day/month/year form with the time.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.h.param.ShareSearchParams;
import com.orange.fr.cloudorange.common.dto.PagedEntriesDto;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSharesRequest extends ParsedRequest {

    /**
     * This class's own logger, used for date parse errors and for the trace of each added share.
     */
    private static final AppLogger logger = AppLogger.forClass(GetSharesRequest.class);

    @Override
    protected Serializable parseJson(JSONObject json) {
        return parseShares(json);
    }

    @SneakyThrows
    protected PagedEntriesDto parseShares(JSONObject json) {
        PagedEntriesDto pagedShares = new PagedEntriesDto();

        // currentNumberOfShares / totalNumberOfShares
        pagedShares.setPageNumber(json.getInt("currentNumberOfShares"));
        // The current count goes into the page number and the total into the page size; both keys
        // are required.
        pagedShares.setPageSize(json.getInt("totalNumberOfShares"));

        // shares
        if (json.has("shares")) {
            JSONArray shares = json.getJSONArray("shares");
            for (int i = 0; i < shares.length(); i++) {
                JSONObject share = shares.getJSONObject(i);
                // Subject and date start as empty strings, so an entry is still added when either
                // key is absent.
                String subject = "", date = "";

                // subject
                if (share.has("subjectName")) {
                    subject = share.getString("subjectName");
                }

                // date
                if (share.has("date")) {
                    try {
                        // The raw string is assigned before parsing, so if parseDate fails the
                        // entry keeps the unformatted API value.
                        date = share.getString("date");
                        Date dateValue = DtoJsonParser.parseDate(date);
                        date = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(dateValue);
                        // The result has the form dd/MM/yyyy HH:mm:ss, built by two formatters and
                        // joined with a single space.
                        date += (" " + new SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(dateValue));
                    } catch (ParseException e) {
                        logger.error("", "", e);
                    }
                }

                logger.trace("getDtoFromJson", "Add share '" + subject + "' with date '" + date + "'");
                pagedShares.addEntry(subject, date);
            }
        }

        return pagedShares;
    }

    @Override
    protected String getPath() {
        return "MyCo/getShares";
    }

    @Override
    protected String getRequestName() {
        return "getShares";
    }

    @Override
    protected List<ShareSearchParams> getRequiredParameters() {
        return Arrays.asList(new ShareSearchParams[] { ShareSearchParams.shareType });
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }

}
