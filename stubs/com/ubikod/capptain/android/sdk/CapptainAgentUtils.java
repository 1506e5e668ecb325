// Stand-in for the Capptain analytics agent's utilities (com.ubikod.capptain.android.sdk, not served by Maven
// Central).
package com.ubikod.capptain.android.sdk;

import android.content.Context;

public final class CapptainAgentUtils {

    private CapptainAgentUtils() {
    }

    /** The stand-in agent runs no process of its own, so the caller is never in it. */
    public static boolean isInDedicatedCapptainProcess(Context context) {
        return false;
    }
}
