package com.orange.fr.cloudorange.common.activities;

class GalleryLoadThread extends Thread {

    final MSGalleryActivity activity;
    final int index;

    GalleryLoadThread(MSGalleryActivity parent, int index) {
        super();

        this.activity = parent;
        this.index = index;
    }

    @Override
    public void run() {
        // Runs on the UI thread (see onIndexSelected): the count is shown, then a validation that
        // was waiting for it is submitted.
        activity.updateItemCount(index);

        if (activity.validationPending) {
            activity.submitSelection();
        }

        super.run();
    }
}
