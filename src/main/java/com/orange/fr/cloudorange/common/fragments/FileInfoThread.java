/*
 * Background thread that logs, then fetches file information through its fragment and stores the
 * result in that fragment's fileInfos field.
 */
package com.orange.fr.cloudorange.common.fragments;

class FileInfoThread extends Thread {
    final OneFileViewFragment fragment;

    FileInfoThread(OneFileViewFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        OneFileViewFragment.log.debug("onDisplayed", "Get file info");
        this.fragment.fileInfos = this.fragment.fetchFileInfos();
    }
}
