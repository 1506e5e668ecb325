package com.orange.fr.cloudorange.common.views;

import android.os.Message;
import android.util.SparseArray;

/**
 * Rebuilds the pager's content without touching views: it only computes counts and posts messages,
 * which the handler applies in the order sent.
 */
class SubViewsUpdater implements Runnable {
		final HorizontalPagerData pager;

		SubViewsUpdater(HorizontalPagerData horizontalPagerData) {
			pager =  horizontalPagerData;
		}
		
		@Override
		public void run() {
			//initialize
            pager.viewsByPosition = new SparseArray<>();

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
                    Message message1 = pager.handler.obtainMessage();
                    message1.what = 3; // MSG_REMOVE_PAGES
                    pager.handler.sendMessage(message1);

                    // Create pages
                    for (int page = 0; page < pages; page++) {
                            if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                            HorizontalPagerData.logger.trace("updateSubViews", "Create page n°" + page);
                            Message message2 = pager.handler.obtainMessage();
                            message2.what = 5; // MSG_CREATE_PAGE
                            message2.getData().putInt("pageNumber", page);
                            pager.handler.sendMessage(message2);
                    }

                    // Fill pages
                    if (!pager.recycle) {
                            for (int page = 0; page < pages; page++) {
                                    if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                                    HorizontalPagerData.logger.trace("updateSubViews", "Fill page n°" + page);
                                    Message message2 = pager.handler.obtainMessage();
                                    message2.what = 4; // MSG_FILL_PAGE
                                    message2.getData().putInt("pageNumber", page);
                                    pager.handler.sendMessage(message2);
                            } 
                    } else {
                            // Recycle views
                            if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }

                            HorizontalPagerData.logger.trace("updateSubViews", "Fill page n°" + pager.getCurrentPage());
                            Message message2 = pager.handler.obtainMessage();
                            message2.what = 4; // MSG_FILL_PAGE
                            message2.getData().putInt("pageNumber", pager.getCurrentPage());
                            pager.handler.sendMessage(message2);
                    }

                    if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }
                    Message message2 = pager.handler.obtainMessage();
                    message2.what = 7; // MSG_ON_SCREEN_SWITCHED
                    pager.handler.sendMessage(message2);
            }

            // The selection change and layout request are sent on both the empty and the filled
            // path, after the page messages.
            if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }
            Message message3 = pager.handler.obtainMessage();
            message3.what = 8; // MSG_SELECTION_CHANGED
            pager.handler.sendMessage(message3);

            if (Thread.currentThread().isInterrupted()) { HorizontalPagerData.logger.debug("updateSubViewsThread.run", "Current thread is interrupted"); return; }
            Message message4 = pager.handler.obtainMessage();
            message4.what = 6; // MSG_REQUEST_LAYOUT
            pager.handler.sendMessage(message4);
		}
}
