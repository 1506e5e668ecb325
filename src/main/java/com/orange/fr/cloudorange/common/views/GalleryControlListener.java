package com.orange.fr.cloudorange.common.views;

/**
 * What a gallery pager asks of its screen: whether swiping is allowed, a tap toggling the bars,
 * and the start (onPrevious) and end (onNext) of a swipe.
 */
public interface GalleryControlListener extends NavigationListener {

	boolean canHandleBack();

	void toggleToolbar();
}
