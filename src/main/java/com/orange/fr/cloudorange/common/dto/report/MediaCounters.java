/*
 * Groups four Counter tallies, one for each media category, so a report can count successes and
 * failures by kind; the constructor creates all four, so no field starts null.
 */
package com.orange.fr.cloudorange.common.dto.report;

import java.io.Serializable;

public class MediaCounters implements Serializable {

    public Counter image;
    public Counter video;
    public Counter audio;
    public Counter other;

    public MediaCounters() {
        super();
        this.image = new Counter();
        this.video = new Counter();
        this.audio = new Counter();
        this.other = new Counter();
    }

    /**
     * Puts each category's Counter JSON under its own key, always in the order image, video,
     * audio, other, with commas only between entries, e.g.
     * {"image":{"OK":0,"KO":0},...,"other":{...}}.
     */
    public StringBuffer toJson() {
        StringBuffer json = new StringBuffer();

        json.append("{");
        json.append("\"image\":").append(image.toJson()).append(",");
        json.append("\"video\":").append(video.toJson()).append(",");
        json.append("\"audio\":").append(audio.toJson()).append(",");
        json.append("\"other\":").append(other.toJson());
        json.append("}");

        return json;
    }

    /**
     * False only while all four counters are still at zero.
     */
    public boolean hasAny() {
        return image.hasResults() || video.hasResults() || audio.hasResults() || other.hasResults();
    }
}
