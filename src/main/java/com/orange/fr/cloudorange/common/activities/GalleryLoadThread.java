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
        // Loads on this background thread. refreshList is also called from this thread, and only
        // when refreshAfterLoad is set.
        activity.load(index);

        if (activity.refreshAfterLoad) {
            activity.refreshList();
        }

        super.run();
    }
}
