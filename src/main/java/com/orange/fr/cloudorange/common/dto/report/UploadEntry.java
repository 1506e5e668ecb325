/*
 * Records one uploaded file, with its name, path, type, upload time, byte length and status, and
 * writes it as a JSON object. Name and path go through escapeJson; the other text fields are
 * written as they are.
 */
package com.orange.fr.cloudorange.common.dto.report;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadEntry implements Serializable {

    public String name;
    public String path;
    public String type;
    public Date uploadDate;
    public long length;
    public String status;

    public UploadEntry() {
        super();
    }

    public StringBuffer toJson() {
        // The upload date uses the same second-level format as the sync report.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        StringBuffer json = new StringBuffer();
        json.append("{");
        // filename
        json.append("\"name\":\"");
        // escapeJson returns null for a null name, and StringBuffer then appends the four letters
        // null between the quotes.
        json.append(escapeJson(this.name));
        json.append("\"");
        json.append(",");
        // path
        json.append("\"path\":\"");
        json.append(escapeJson(this.path));
        json.append("\"");
        json.append(",");
        // type
        json.append("\"type\":\"");
        json.append(this.type);
        json.append("\"");
        json.append(",");
        // uploadDate
        json.append("\"uploaddate\":\"");
        json.append(sdf.format(this.uploadDate));
        json.append("\"");
        json.append(",");
        // length
        json.append("\"length\":");
        // The length is written as a bare number, not quoted.
        json.append(this.length);
        json.append(",");
        // status
        json.append("\"status\":\"");
        json.append(this.status);
        json.append("\"");
        json.append("}");

        return json;
    }

    private static String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
