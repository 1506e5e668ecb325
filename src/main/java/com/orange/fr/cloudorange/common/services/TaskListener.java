/*
 * Callback pair for reporting whether a task finished or failed.
 */
package com.orange.fr.cloudorange.common.services;

public interface TaskListener {
    void onFinish();
    void onError();
}
