// Stand-in for comScore's transmission modes (com.comscore.utils; the served com.comscore:android-analytics
// 6.x has another API).
package com.comscore.utils;

public enum TransmissionMode {
    PIGGYBACK, DISABLED
}
