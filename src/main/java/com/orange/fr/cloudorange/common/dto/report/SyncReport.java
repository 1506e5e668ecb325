/*
 * Describes one sync run from a device, with its start and end times, counts per media kind and
 * the list of uploaded entries, and builds it into a JSON object. The uploads list and counters
 * are created up front; the device id and the two times are public fields the caller fills in
 * before calling toJson.
 */
package com.orange.fr.cloudorange.common.dto.report;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncReport implements Serializable {

    public String deviceId;
    public Date startTime;
    public Date endTime;
    public List<UploadEntry> uploads;
    public MediaCounters counts;

    public SyncReport() {
        super();
        this.uploads = new ArrayList<UploadEntry>();
        this.counts = new MediaCounters();
    }

    public StringBuffer toJson() {
        // Times are written to the second with no zone suffix, in the default time zone of
        // SimpleDateFormat.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        StringBuffer json = new StringBuffer();
        // type
        json.append("{");
        json.append("\"type\": \"SAVE");
        json.append("\"");
        json.append(",");
        // deviceId
        json.append("\"deviceid\":\"");
        json.append(this.deviceId);
        json.append("\"");
        json.append(",");
        // startTime
        json.append("\"starttime\":\"");
        // startTime and endTime are expected to be set before serialising.
        json.append(sdf.format(this.startTime));
        json.append("\"");
        json.append(",");
        // endTime
        json.append("\"endtime\":\"");
        json.append(sdf.format(this.endTime));
        json.append("\"");
        json.append(",");
        // count
        json.append("\"count\":");
        json.append(this.counts.toJson());
        json.append(",");
        // upload
        json.append("\"upload\": [");
        // A comma goes only between entries, so two uploads give [{...},{...}] and an empty list
        // gives [].
        for (int i = 0; i < this.uploads.size(); i++) {
            json.append(this.uploads.get(i).toJson());
            if (i < (this.uploads.size() - 1)) {
                json.append(",");
            }
        }
        json.append("]");
        json.append("}");

        return json;
    }

}
