package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

/**
 * Text and Toast duration of a SHOW_TOAST event, shown by the activity that receives it.
 */
public class ToastMessage implements Serializable {

    private final String message;
    private final int duration;

    public ToastMessage(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    public String getMessage() {
        return message;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return message;
    }
}
