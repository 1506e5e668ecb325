/*
 * Turns a "Cloud/getFileInformation" response into a FileDto for the file named by the id
 * parameter. parseJson hands off to parseFileInformation, which copies each top-level and metadata
 * field only when hasValue accepts it, so absent keys leave the DTO defaults in place. Date parse
 * failures and unknown transcoding statuses are logged and skipped without stopping the parse, but
 * the media type key must be present. The private Rotation enum maps orientation names to angles.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.TransferStatus;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFileInformationRequest extends ParsedRequest {

	@Override
	protected Serializable parseJson(JSONObject json) {
		return parseFileInformation(json);
	}
	
	@SneakyThrows
	protected FileDto parseFileInformation(JSONObject json) {
		FileDto file = new FileDto();

        if (hasValue(json, "name")) {
            file.setName(json.getString("name"));
        }

        // The parent id is stored twice: once as parentId and once as the external reference.
        if (hasValue(json, "parentId")) {
            file.parentId = json.getString("parentId");
            file.setExternalRef(json.getString("parentId"));
        }

        if (hasValue(json, "size")) {
            // Size is read as a double and cast to long, so 1024.7 becomes 1024.
            file.size = (long)json.getDouble("size");
        }

        if (hasValue(json, "creationDate")) {
            try {
                // Dates are stored as epoch milliseconds; on a ParseException the field keeps its
                // default and parsing carries on.
                file.createdDate = DtoJsonParser.parseDate(json.getString("creationDate")).getTime();
            } catch (ParseException e) {
                logger.error("", "", e);
            }
        }

        if (hasValue(json, "modificationDate")) {
            try {
                file.lastModif = DtoJsonParser.parseDate(json.getString("modificationDate")).getTime();
            } catch (ParseException e) {
                logger.error("", "", e);
            }
        }

        if (hasValue(json, "originDevice")) {
            file.originDevice = json.getString("originDevice");
        }

        if (hasValue(json, "description")) {
            file.setDescription(json.getString("description"));
        }

        // Metadonnees
        if (json.has("metaData")) {
            // "metaData" is tested with has() rather than hasValue, so whenever it is present it
            // must be an object or getJSONObject throws.
            JSONObject metaDataJson = json.getJSONObject("metaData");

            // Artiste
            if (hasValue(metaDataJson,"artistName")) {
                file.setArtist(metaDataJson.optString("artistName"));
            }

            // Album
            if (hasValue(metaDataJson,"albumName")) {
                file.setAlbum(metaDataJson.optString("albumName"));
            }

            // Orientation / RotationAngle
            if (hasValue(metaDataJson, "orientation")) {
                file.setOrientation(Rotation.fromString(metaDataJson.optString("orientation").trim()).getAngle());
            }

            // duration
            if (hasValue(metaDataJson, "duration")) {
                file.setLength(metaDataJson.optInt("duration"));
            }

            // Orientation / RotationAngle
            if (hasValue(metaDataJson, "rotationAngle")) {
                // This runs after the "orientation" check, so "rotationAngle" wins when both keys
                // exist; " CENTQUATREVINGT " is trimmed and gives 180, and an unmatched name gives
                // 0.
                file.setOrientation(Rotation.fromString(metaDataJson.optString("rotationAngle").trim()).getAngle());
            }

            // height
            if (hasValue(metaDataJson, "height")) {
                file.setHeight(metaDataJson.getInt("height"));
            }

            // width
            if (hasValue(metaDataJson, "width")) {
                file.setWidth(metaDataJson.getInt("width"));
            }

            // Bitrate
            if (hasValue(metaDataJson, "audioBitrate")) {
                file.setBitrate(metaDataJson.getInt("audioBitrate"));
            }

            // Bitrate
            if (hasValue(metaDataJson, "overallBitRate")) {
                // Runs after "audioBitrate", so the overall bitrate replaces the audio bitrate
                // when both are present.
                file.setBitrate(metaDataJson.getInt("overallBitRate"));
            }

            // Shooting date
            if (hasValue(metaDataJson, "shootingDate")) {
                try {
                    file.setShootingDate(DtoJsonParser.parseDate(metaDataJson.getString("shootingDate")).getTime());
                } catch (ParseException e) {
                    logger.error("", e);
                }
            }

            if (hasValue(metaDataJson, "antivirusStatus")) {
                // Only the exact status "KO" marks the file infected; any other value sets the
                // flag to false.
                file.setInfected("KO".equals(metaDataJson.getString("antivirusStatus")));
            }
        }

        // Each version adds resolution, "x" and format, with commas between entries and none at
        // the end; entries {"720","mp4"} and {"1080","mp4"} give "720xmp4,1080xmp4".
        if (hasValue(json, "ducsVersions")) {
            JSONArray versionsArray = json.getJSONArray("ducsVersions");
            StringBuffer availables = new StringBuffer();
            for(int i=0 ; i < versionsArray.length(); i++) {
                JSONObject versionObject = versionsArray.getJSONObject(i);
                availables.append(versionObject.getString("resolution"));
                availables.append("x");
                availables.append(versionObject.getString("format"));
                if(i<versionsArray.length()-1) {
                    availables.append(",");
                }
            }
            file.setAvailablePreviews(availables.toString());
        }

        if (hasValue(json, "transcodingStatus")) {
            try {
                // An unknown status name makes valueOf throw; the exception is logged and the
                // status stays unset.
                file.setTranscodingStatus(TransferStatus.valueOf(json.getString("transcodingStatus")));
            } catch (Exception e) {
                logger.error("", "", e);
            }
        }

        // "fileMediaType" is required: getString throws if it is missing, unlike the optional
        // fields above.
        MediaType mediaType = MediaType.fromName(json.getString("fileMediaType"));
        // For documents, derive the type from the file name
        if (mediaType == MediaType.Document) {
            // "name" is read here with getString, so a document response with no name fails even
            // though the name field above is optional.
            String realType = CloudUtils.getFileTypeFromName(json.getString("name"), MyCo.getAppContext());
            file.type = MediaType.fromName(realType);
        } else {
            file.type = mediaType;
        }

        return file;
	}

	@Override
	protected String getPath() {
		return "Cloud/getFileInformation";
	}
	
	@Override
	protected String getRequestName() {
		return "getFileInformation";
	}
	
	@Override
	protected List<IdParams> getRequiredParameters() {
		return Arrays.asList(new IdParams[] {IdParams.id});
	}

	@Override
	public boolean isJsonBody() {
		return false;
	}

    // Orientation names and their rotation angle
	private enum Rotation {
		QUATREVINGTDIX(90),
		CENTQUATREVINGT(180),
		MOINSQUATREVINGTDIX(-90),
		ZERO(0);

		private int angle;

		Rotation(int angle) {
			this.angle = angle;
		}

		public int getAngle() {
			return angle;
		}

		/**
		 * Compares the value against the constant names exactly and case-sensitively, and returns
		 * ZERO when nothing matches.
		 */
		public static Rotation fromString(String value) {
			for (Rotation rotation : Rotation.values()) {
				if (rotation.name().equals(value)) {
					return rotation;
				}
			}

			return ZERO;
		}
	}
}
