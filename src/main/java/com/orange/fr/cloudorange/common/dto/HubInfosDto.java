/*
 * Serializable bean for a hub's connection details: identifiers, session id, URL, WAN port,
 * content service and upstream bitrate. It offers plain accessors and a toString that prints every
 * field. Numeric fields default to 0 and strings to null until set, and no setter checks its
 * value, so a port outside 0–65535 or a negative bitrate is stored as given.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class HubInfosDto implements Serializable {

    private String hubId;
    private String hubSessionId;
    private String url;
    private int portWan;
    private String contentService;
    private int upstreamBitrate;


    public String getHubId() {
        return hubId;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }


    public String getHubSessionId() {
        return hubSessionId;
    }

    public void setHubSessionId(String hubSessionId) {
        this.hubSessionId = hubSessionId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getUpstreamBitrate() {
        return upstreamBitrate;
    }

    public void setUpstreamBitrate(int upstreamBitrate) {
        this.upstreamBitrate = upstreamBitrate;
    }

    public int getPortWan() {
        return portWan;
    }

    public void setPortWan(int portWan) {
        this.portWan = portWan;
    }

    public String getContentService() {
        return contentService;
    }

    public void setContentService(String contentService) {
        this.contentService = contentService;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HubInfosDto");
        sb.append("(hubId:");
        sb.append(hubId);
        sb.append(", hubSessionId:");
        sb.append(hubSessionId);
        sb.append(", url:");
        sb.append(url);
        sb.append(", portWan:");
        sb.append(portWan);
        sb.append(", contentService:");
        sb.append(contentService);
        sb.append(", upstreamBitrate:");
        sb.append(upstreamBitrate);
        sb.append(')');
        return sb.toString();
    }
}
