/*
 * Describes one file download request: file id, priority, type, progress listener, and a flag
 * asking to cancel an existing download. Its natural order, used through the raw Comparable, puts
 * higher priority first. Among equal priorities, newer requests come first, using a sequence
 * number taken from a counter shared by every instance.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;

import java.util.concurrent.atomic.AtomicLong;

public class DownloadFileDto  implements Comparable{

    /**
     * getAndIncrement hands each constructed request a distinct, increasing number even when
     * several threads create requests at once.
     */
    static final AtomicLong sequenceCounter = new AtomicLong(0);

    public enum DownloadPriority {
        LOW,
        MEDIUM,
        HIGH
    }

    public enum DownloadType {
        SINGLE_FILE_VIEW,
        NOTIFIER
    }


    public enum DownloadStatus {
        OK,
        GENERIC_ERROR, // erreur non repertoriée
        FILE_SIZE_LIMIT_EXCEEDED, // taille du fichier supérieure à la limite acceptée
        STOPPED,
        NOT_ENOUGHT_SPACE,
        NOT_FOUNDED,
        HUB_UNREACHABLE,
        HUB_SESSION_ERROR,
        NOT_FOUNDED_ON_HUB // le fichier n'a pas été trouvé sur HUB (Warning)
    }

   public DownloadPriority priority;
   public String idFile;
   public DownloadType type;
   public DownloadProgressListener updater;


    // variable pour le comparator
    final long sequence ;

    private boolean cancelExistingDownloading = false;

    @Override
    public int compareTo(Object another)
    {
        // The cast means comparing against any other type throws ClassCastException.
        DownloadFileDto d = (DownloadFileDto) another;
        return comparePriorityThenSequence(d);
    }

    public DownloadFileDto(String idFile, DownloadPriority priority, DownloadType type, DownloadProgressListener updater) {
        this(idFile, priority, type, updater, false);
    }

    public DownloadFileDto(String idFile, DownloadPriority priority, DownloadType type, DownloadProgressListener updater, boolean cancelExistingDownloading) {
        this.idFile = idFile;
        this.priority = priority;
        this.updater = updater;
        this.type = type;
        this.sequence = sequenceCounter.getAndIncrement();
        this.cancelExistingDownloading = cancelExistingDownloading;
    }

    public int comparePriorityThenSequence(DownloadFileDto d)
    {
        // Enum compareTo follows the declaration order LOW, MEDIUM, HIGH, so negating it sorts
        // HIGH first. HIGH against LOW gives -(2), so this request sorts ahead.
        int sign = -(this.priority.compareTo(d.priority));
        if (sign == 0) {
            // For the same priority, the larger (later) sequence gets -1 and sorts first, so two
            // distinct requests never compare as equal.
            if (this.sequence > d.sequence) {
                sign = -1;
            } else {
                sign = 1;
            }
        }
        return sign;
    }

    public boolean isCancelExistingDownloading() {
        return cancelExistingDownloading;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DownloadFileDto {idFile=");
        builder.append(idFile);
        builder.append(", priority=");
        builder.append(priority);
        builder.append(", type=");
        builder.append(type);
        builder.append(", cancelExistingDownloading=");
        builder.append(cancelExistingDownloading);
        builder.append("}");
        return builder.toString();
    }
}
