/*
 * Applies pager view-tree changes requested by numbered messages, which SubViewsUpdater posts in a
 * fixed order: empty view hidden or shown, pages dropped, page containers created, pages filled,
 * current page reported, its first item selected, layout requested. The no-argument Handler
 * constructor binds it to the looper of the thread that builds it, so the steps run there one at a
 * time, in the order sent.
 */
package com.orange.fr.cloudorange.common.views;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

class PagerMessageHandler extends Handler {
	final HorizontalPagerData pager;

	PagerMessageHandler(HorizontalPagerData horizontalPagerData) {
		pager = horizontalPagerData;
	}

	@Override
    public void handleMessage(Message message) {
            switch (message.what) {
            
            // The empty view replaces everything: page containers are detached, the list is reset
            // and any other children removed, then the empty view is added alone at index 0,
            // filling the pager. A null empty view leaves the pager with no children.
            case 1: // MSG_SHOW_EMPTY_VIEW
                    HorizontalPagerData.logger.trace("handleMessage", "Receive messge MSG_SHOW_EMPTY_VIEW");
                    for (View page : pager.pageLayouts) {
                            pager.removeViewInLayout(page);
                    }
                    pager.pageLayouts = new ArrayList<LinearLayout>();
                    pager.removeAllViewsInLayout();

                    if (pager.currentView != null) {
                            pager.addViewInLayout(pager.currentView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                            HorizontalPagerData.logger.error("handleMessage", "Empty view is null");
                    }

                    break;

            // Only the empty view is detached here; the page containers are rebuilt by the later
            // remove and create messages.
            case 2: // MSG_HIDE_EMPTY_VIEW
                    HorizontalPagerData.logger.trace("handleMessage", "Receive messge MSG_HIDE_EMPTY_VIEW");
                    if (pager.currentView != null) {
                            pager.removeViewInLayout(pager.currentView);
                    }

                    break;
                    
            case 3: // MSG_REMOVE_PAGES
                    HorizontalPagerData.logger.trace("handleMessage", "Receive messge MSG_REMOVE_PAGES");
                    for (View page : pager.pageLayouts) {
                            pager.removeViewInLayout(page);
                    }
                    // A new list, not a cleared one, so the following create messages count pages
                    // from zero.
                    pager.pageLayouts = new ArrayList<LinearLayout>();
                    pager.removeAllViewsInLayout();
                    break;

            case 4: // MSG_FILL_PAGE
                    int pageNumber = message.getData().getInt("pageNumber");
                    HorizontalPagerData.logger.trace("handleMessage", "Receive messge MSG_FILL_PAGE (pageNumber = " + pageNumber + ")");
                    pager.loadPage(pageNumber);
                    break;

            case 5: // MSG_CREATE_PAGE
                    pageNumber = message.getData().getInt("pageNumber");
                    HorizontalPagerData.logger.trace("handleMessage", "Receive messge MSG_CREATE_PAGE (pageNumber = " + pageNumber + ")");

                    // A page number may equal the list size, which appends, but may not exceed it:
                    // with two pages listed, page 2 is added and page 3 is dropped with a warning.
                    if(pageNumber > pager.pageLayouts.size()) {
                            HorizontalPagerData.logger.warn("handleMessage", "Incorrect page number : page=" + pageNumber + ", count=" + pager.pageLayouts.size());
                            return;
                    }

                    LinearLayout page = new LinearLayout(pager.getContext());
                    pager.pageLayouts.add(page);
                    // addViewInLayout attaches the page without a layout request for each one; the
                    // later request-layout message lays them out at once.
                    pager.addViewInLayout(page, pageNumber, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    break;

            case 6: // MSG_REQUEST_LAYOUT
                    HorizontalPagerData.logger.trace("handleMessage", "Receive messge MSG_REQUEST_LAYOUT");
                    pager.requestLayout();
                    break;
            
            case 7: // MSG_ON_SCREEN_SWITCHED
                    HorizontalPagerData.logger.trace("handleMessage", "Receive messge MSG_ON_SCREEN_SWITCHED");
                    if (pager.pageChangeListener != null) {
                            pager.pageChangeListener.onPageChanged(pager.getCurrentPage());
                    }
                    break;

            case 8: // MSG_SELECTION_CHANGED
                    HorizontalPagerData.logger.trace("handleMessage", "Receive messge MSG_SELECTION_CHANGED");
                    // Selects the first item of the current page: page 2 with 6 items per page
                    // selects position 12.
                    pager.setSelection(pager.getCurrentPage() * pager.itemsPerPage);
                    pager.notifySelectionChanged();
                    break;

            default:
                    break;
            }
	}
}
