package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

/**
 * Access to the media storage: the token and the transcoding and streaming base urls of the
 * user's bucket. Built from the session answer or from the values kept in preferences; any of
 * them may be null.
 */
public class DucsInfo implements Serializable {

    private final String token;
    private final String transcodeUrl;
    private final String streamingUrl;
    private final String bucketId;

    public DucsInfo(String token, String transcodeUrl, String streamingUrl, String bucketId) {
        this.token = token;
        this.transcodeUrl = transcodeUrl;
        this.streamingUrl = streamingUrl;
        this.bucketId = bucketId;
    }

    public String getToken() {
        return token;
    }

    public String getTranscodeUrl() {
        return transcodeUrl;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    public String getBucketId() {
        return bucketId;
    }

    @Override
    public String toString() {
        return "DucsInfo [transcodeUrl=" + transcodeUrl + ", streamingUrl=" + streamingUrl + ", bucketId=" + bucketId + "]";
    }
}
