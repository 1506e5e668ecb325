/*
 * Rebuilds the pager's pages by posting an ordered series of messages to the pager's handler
 * instead of touching views itself: empty view shown or hidden, pages removed, one container
 * created per page, pages filled, current page reported, first item of that page selected, layout
 * requested. The handler runs them in the order sent. Only the position map, item count and
 * current page are set directly here. Before each post the thread's interrupt flag is checked, so
 * an interrupted run stops posting; messages already sent still run.
 */
package com.orange.fr.cloudorange.common.views;

import android.os.Message;
import android.util.SparseArray;

class SubViewsUpdater implements Runnable {
		final HorizontalPagerData pager;

		SubViewsUpdater(HorizontalPagerData horizontalPagerData) {
			pager =  horizontalPagerData;
		}
		
		@Override
		public void run() {
			//initialize
            pager.viewsByPosition = new SparseArray<>();

            // With no adapter or no items, only the empty view is shown; the selection and layout
            // messages still follow at the end.
            if (pager.adapter == null || pager.adapter.isEmpty()) {
                    // Show empty view
                    if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                    HorizontalPagerData.logger.trace("updateSubViews", "Show empty view");
                    Message message = pager.handler.obtainMessage();
                    message.what = 1; // MSG_SHOW_EMPTY_VIEW
                    pager.handler.sendMessage(message);
            } else {
                    pager.itemCount = pager.adapter.getCount();

                    // Hide empty view
                    if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                    HorizontalPagerData.logger.trace("updateSubViews", "Hide empty view");
                    Message message = pager.handler.obtainMessage();
                    message.what = 2; // MSG_HIDE_EMPTY_VIEW
                    pager.handler.sendMessage(message);

                    // Define page count
                    int pages = pager.itemCount / pager.itemsPerPage;
                    if (pager.itemCount % pager.itemsPerPage != 0) {
                            pages++;
                    }
                    HorizontalPagerData.logger.trace("updateSubViews", "Pager have " + pages + " pages");

                    // Check current page state
                    pager.setCurrentPage(Math.max(0, Math.min(pager.getCurrentPage(), pages - 1)));

                    // Remove all pages
                    if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                    HorizontalPagerData.logger.trace("updateSubViews", "Remove all pages");
                    Message removePagesMessage = pager.handler.obtainMessage();
                    removePagesMessage.what = 3; // MSG_REMOVE_PAGES
                    // Removing first empties the page list, so the create messages that follow,
                    // numbered from 0, each append at their own index and pass the handler's range
                    // check.
                    pager.handler.sendMessage(removePagesMessage);

                    // Create pages
                    for (int page = 0; page < pages; page++) {
                            if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                            HorizontalPagerData.logger.trace("updateSubViews", "Create page n°" + page);
                            Message createPageMessage = pager.handler.obtainMessage();
                            createPageMessage.what = 5; // MSG_CREATE_PAGE
                            createPageMessage.getData().putInt("pageNumber", page);
                            pager.handler.sendMessage(createPageMessage);
                    }

                    // Fill pages
                    if (!pager.recycle) {
                            for (int page = 0; page < pages; page++) {
                                    if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                                    HorizontalPagerData.logger.trace("updateSubViews", "Fill page n°" + page);
                                    Message fillPageMessage = pager.handler.obtainMessage();
                                    fillPageMessage.what = 4; // MSG_FILL_PAGE
                                    fillPageMessage.getData().putInt("pageNumber", page);
                                    pager.handler.sendMessage(fillPageMessage);
                            } 
                    } else {
                            // Recycle views
                            if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                            HorizontalPagerData.logger.trace("updateSubViews", "Fill page n°" + pager.getCurrentPage());
                            Message fillPageMessage = pager.handler.obtainMessage();
                            fillPageMessage.what = 4; // MSG_FILL_PAGE
                            fillPageMessage.getData().putInt("pageNumber", pager.getCurrentPage());
                            pager.handler.sendMessage(fillPageMessage);
                    }

                    if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }
                    // Sent after the pages exist, so the page-change listener is told the clamped
                    // current page.
                    Message screenSwitchedMessage = pager.handler.obtainMessage();
                    screenSwitchedMessage.what = 7; // MSG_ON_SCREEN_SWITCHED
                    pager.handler.sendMessage(screenSwitchedMessage);
            }

            if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }
            // Posted on both paths; the handler selects the first item of the current page and
            // then calls notifySelectionChanged.
            Message selectionChangedMessage = pager.handler.obtainMessage();
            selectionChangedMessage.what = 8; // MSG_SELECTION_CHANGED
            pager.handler.sendMessage(selectionChangedMessage);

            if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }
            // Last, because pages were attached without per-child layout requests; this one
            // request lays out the rebuilt pager.
            Message requestLayoutMessage = pager.handler.obtainMessage();
            requestLayoutMessage.what = 6; // MSG_REQUEST_LAYOUT
            pager.handler.sendMessage(requestLayoutMessage);
		}
}
