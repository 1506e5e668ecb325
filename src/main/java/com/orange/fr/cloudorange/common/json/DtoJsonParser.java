/*
 * Turns mediation server JSON into FileDto and FolderDto objects and extracts errors from service
 * responses. parseServiceResponse checks three sources in order: the status object's code, then an
 * errors/servicesKo pair, then the HTTP code; it returns null when none of them reports an error.
 * parseFile and parseFolder read required fields with getString, getInt or getLong, which throw
 * JSONException when the field is missing, and read optional fields only behind has checks. Date
 * parse failures are logged rather than thrown. Both parsers mark the source as HUB when the id
 * starts with "__hubmm", otherwise CLOUD, and both map an empty parentId to "/".
 */
package com.orange.fr.cloudorange.common.json;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.TransferStatus;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("nls")
public class DtoJsonParser {
    private final static AppLogger logger = AppLogger.forClass(DtoJsonParser.class);

    /**
     * Convert an inputStream to a string (line breaks are dropped)
     */
    @SuppressWarnings("boxing")
    public static String readStream(InputStream in) throws IOException {
        // readLine strips line terminators, so lines arriving as "a" and "b" are returned as "ab".
        // Decoding uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer sb = new StringBuffer();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Parse a JSON response to extract the error (if any)
     */
    @SuppressWarnings("boxing")
    public static MediationException parseServiceResponse(JSONObject jsonObject, final String operation, int httpResultCode) {

        MediationException ex = null;
        String errorMsg = null;
        String errorDetails = null;
        Integer errorCode = null;

        try {
            // Inside the status object, code and message are mandatory (their getters throw when
            // absent), while details falls back to null.
            if (jsonObject.has("status")) {
                errorCode = jsonObject.getJSONObject("status").getInt("code");
                errorMsg = jsonObject.getJSONObject("status").getString("message");
                errorDetails = jsonObject.getJSONObject("status").optString("details", null);
            }

            // A status code of 200 or 204 counts as success. Any other code, for example 404,
            // produces an exception carrying that code, even when the HTTP code was 200.
            if (errorCode != null && errorCode != 200 && errorCode != 204) {
                ex = new MediationException(errorCode, operation, errorMsg, errorDetails);
            } else if (!jsonObject.isNull("errors") && !jsonObject.isNull("servicesKo")) {
                errorMsg = jsonObject.getString("errors");
                String servicesKo = jsonObject.getString("servicesKo");
                ex = new MediationException(MediationException.MediationErrorCode.SERVER_ERROR, operation, errorMsg, servicesKo);
            } else if (httpResultCode != 200 && httpResultCode != 204) {
                ex = new MediationException(Integer.valueOf(httpResultCode), operation, "Return Code different from 200", null);
            }
        } catch (Exception e) {
            // Any failure part way, such as a "status" without "message", still yields an
            // exception carrying whatever fields were read, and errorCode may be null.
            ex = new MediationException(errorCode, operation, errorMsg, errorDetails);
        }

        // Null means the response carries no error.
        return ex;
    }

    public static FileDto parseFile(JSONObject jsonObject) throws JSONException {

        // When lastUpdate cannot be parsed, datetime stays null and the file's date passed to the
        // constructor becomes 0.
        Date datetime = null;

        try {
            datetime = parseDate(jsonObject.getString("lastUpdate"));
        } catch (ParseException e) {
            logger.error("", "", e);
        }
        String path = jsonObject.getString("path");
        // Size is read as a double and truncated, so 1234.0 becomes 1234; a missing size becomes
        // 0.
        long size = jsonObject.has("size") ? (long) jsonObject.getDouble("size") : 0L;
        MediaType mediaType = MediaType.fromName(jsonObject.getString("mediaType"));
        // A Document media type is narrowed to the type CloudUtils derives from the file name.
        if (mediaType == MediaType.Document) {
            mediaType = MediaType.fromName(CloudUtils.getFileTypeFromName(jsonObject.getString("name"), MyCo.getAppContext()));
        }
        FileDto fileData = new FileDto(jsonObject.getString("name"), path, "", mediaType, size,
                (datetime != null) ? datetime.getTime() : 0L, jsonObject.optBoolean("virus"),
                jsonObject.optString("availablePreviews"));

        if (jsonObject.has("uploadDate")) {
            try {
                fileData.createdDate = parseDate(jsonObject.getString("uploadDate")).getTime();
            } catch (ParseException e) {
                logger.error("", "", e);
            }
        }
        if (jsonObject.has("transcodingStatus")) {
            try {
                // An unknown status name makes valueOf throw; the error is caught and logged, and
                // the transcoding status is left unset.
                fileData.setTranscodingStatus(TransferStatus.valueOf(jsonObject.getString("transcodingStatus")));
            } catch (Exception e) {
                logger.error("", "", e);
            }
        }
        if (jsonObject.has("originDevice")) {
            fileData.originDevice = jsonObject.getString("originDevice");
        }

        // Ids starting with "__hubmm" belong to the hub backend
        fileData.setExternalId(jsonObject.getString("internalId"));
        // The id is the value tested below for the hub prefix; the external id comes from
        // internalId.
        fileData.setId(jsonObject.getString("id"));
        if (fileData.getId() != null && fileData.getId().startsWith("__hubmm")) {
            fileData.setSource(Backend.HUB);
        } else {
            fileData.setSource(Backend.CLOUD);
        }
        if (jsonObject.has("audioBitrate")) {
            fileData.setBitrate(jsonObject.getInt("audioBitrate"));
        }
        // When both bitrate fields are present, overallBitRate is set last and wins.
        if (jsonObject.has("overallBitRate")) {
            fileData.setBitrate(jsonObject.getInt("overallBitRate"));
        }
        // Store cHubId when present
        String cHubId = jsonObject.optString("cHubId");
        if (cHubId != null && !"".equals(cHubId)) {
            fileData.setCHubId(cHubId);
        }
        // Parent file id or '/' for root
        if (jsonObject.has("parentId")) {
            if ("".equals(jsonObject.getString("parentId"))) {
                fileData.parentId = "/";
            } else {
                fileData.parentId = jsonObject.getString("parentId");
            }
            // The resolved parent id, "/" for root, is also copied as the external reference.
            fileData.setExternalRef(fileData.parentId);
        }

        if (jsonObject.has("shootingDate")) {
            try {
                fileData.setShootingDate(parseDate(jsonObject.getString("shootingDate")).getTime());
            } catch (ParseException e) {
                logger.error("", "", e);
            }
        }

        if (jsonObject.has("width")) {
            fileData.setWidth(jsonObject.getInt("width"));
        }
        if (jsonObject.has("height")) {
            fileData.setHeight(jsonObject.getInt("height"));
        }

        if (jsonObject.has("album")) {
            fileData.setAlbum(jsonObject.getString("album"));
        }
        if (jsonObject.has("artist")) {
            fileData.setArtist(jsonObject.getString("artist"));
        }
        if (jsonObject.has("rotationAngle")) {
            fileData.setOrientation(jsonObject.getInt("rotationAngle"));
        }
        if (jsonObject.has("duration")) {
            fileData.setLength(jsonObject.getInt("duration"));
        }

        return fileData;
    }

    public static Date parseDate(String date) throws ParseException {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads. The Z pattern letter expects a numeric offset such as +0100.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
        return simpleDateFormat.parse(date);
    }

    /**
     * urnId, id, name, size, creationDate, lastUpdate and path are required; if any of them is
     * missing, JSONException is thrown.
     */
    public static FolderDto parseFolder(JSONObject jsonObject) throws JSONException {
        FolderDto folderData = new FolderDto();
        folderData.setExternalId(jsonObject.getString("urnId"));
        folderData.setId(jsonObject.getString("id"));
        if (folderData.getId() != null && folderData.getId().startsWith("__hubmm")) {
            folderData.setSource(Backend.HUB);
        } else {
            folderData.setSource(Backend.CLOUD);
        }
        folderData.setName(jsonObject.getString("name"));
        folderData.size = jsonObject.getLong("size");
        // Both dates share one try block, so if creationDate fails to parse, lastUpdate is never
        // read and both fields stay unset.
        try {
            folderData.createdDate = parseDate(jsonObject.getString("creationDate")).getTime();
            folderData.lastModif = parseDate(jsonObject.getString("lastUpdate")).getTime();
        } catch (ParseException e) {
            logger.error("", "", e);
        }
        // Parent file id or '/' for root
        if (jsonObject.has("parentId")) {
            if ("".equals(jsonObject.getString("parentId"))) {
                folderData.parentId = "/";
            } else {
                folderData.parentId = jsonObject.getString("parentId");
            }
        }

        folderData.path = jsonObject.getString("path");

        // Without numberOfElements, the element count keeps the FolderDto default.
        if (jsonObject.has("numberOfElements")) {
            folderData.nbTotalOfElements = jsonObject.getInt("numberOfElements");
        }
        return folderData;
    }
}
