package com.orange.fr.cloudorange.common.streaming;

import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.MediaType;

import java.util.Calendar;

public class StreamingConfig {

    /**
     * Each server pairs a host with a stub flag. NONE has a null host, so getHost returns null
     * while nothing is configured.
     */
    public enum Server {
        /** NAS server */
        NAS("media-nas.example", false),
        /** CDN stub */
        ATOS_STUB("stub-cdn.example", true),
        /** Default (no server) */
        NONE(null, false);

        private String host;    // Server host
        private boolean stub;   // Stub mode

        Server(String host, boolean stub) {
            this.host = host;
            this.stub = stub;
        }
    }
    /**
     * Defaults to NONE, so isConfigured is false and isStub is false until this changes.
     */
    private static Server currentServer = Server.NONE;

    public static boolean isStub() {
        return currentServer.stub;
    }

    /**
     * Indique si un serveur de streaming a été configuré
     */
    public static boolean isConfigured() {
        return currentServer != Server.NONE;
    }

    /**
     * Renvoi l'host du serveur configuré
     */
    public static String getHost() {
        return currentServer.host;
    }

    public static String getStreamingUrl(FileDto file) {
        String ident;

        // Dans le cas du NAS, choisir un fichier fictif selon la parité de l'heure courante
        if (currentServer == Server.NAS) {
            // Parity of the current time in milliseconds: even picks the first set of sample
            // paths, odd the second.
            long day = Calendar.getInstance().getTimeInMillis() % 2;
            if (day == 0) {
                // Any type other than Video, Music or Photo maps to the same document path in both
                // branches.
                ident = file.type == MediaType.Video ? "/videos/video.avi" : file.type == MediaType.Music ? "/music/music.mp3" : file.type == MediaType.Photo ? "/images/photo1.jpg" : "/doc/docx.docx";
            } else {
                ident = file.type == MediaType.Video ? "/videos/video2.avi" : file.type == MediaType.Music ? "/music/music2.mp3" : file.type == MediaType.Photo ? "/images/photo2.jpg" : "/doc/docx.docx";

            }
        } else {
            // Every server other than NAS, including NONE, uses the file's hub id as the
            // identifier.
            ident = file.getCHubId();
        }

        return ident;

    }
}
