/*
 * Shows adapter items as horizontally scrolled pages of itemsPerPage items each, with one child
 * layout per page placed side by side and scrollX choosing the visible page. Touch handling tells
 * a horizontal drag from a tap or a vertical gesture. On release it flings or settles to a page
 * through the Scroller, and computeScroll then commits targetPage as currentPage. With recycle on,
 * loadPage fills a page layout from the adapter and records its views in viewsByPosition, and
 * recyclePage empties it. setAdapter registers an observer on the adapter and restarts a
 * SubViewsUpdater thread.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.orange.fr.cloudorange.R;

import java.util.ArrayList;

/**
 * Horizontal pager
 */
public final class HorizontalPagerData  extends AdapterView<Adapter> {
	/**
	 * Called from computeScroll with the current page each time a scroll animation toward a target
	 * page ends, even when the page did not change.
	 */
	public interface OnPageChangeListener {
		void onPageChanged(int page);
	}

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;
	/**
	 * A gesture whose vertical movement passed the touch slop; onInterceptTouchEvent then leaves
	 * its moves to the children until UP or CANCEL resets the state to IDLE.
	 */
	private static final int SCROLL_STATE_IGNORE = -1;

	static final com.orange.fr.cloudorange.common.utilities.AppLogger logger = com.orange.fr.cloudorange.common.utilities.AppLogger.forClass(HorizontalPagerData.class);
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	/**
	 * The first onMeasure jumps straight to the current page; later width changes go through a
	 * zero-duration scroll instead.
	 */
	private boolean firstMeasure = true;


	private int currentPage;
	/**
	 * Page a scroll animation is heading to, or -1; computeScroll commits it to currentPage when
	 * the Scroller finishes, then resets it to -1.
	 */
	private int targetPage = -1;
	/**
	 * Horizontal speed in pixels per second above which a release turns the page: 600 scaled by
	 * display density, e.g. 1200 at density 2.
	 */
	private int flingThreshold;
	private int touchSlop;
	private int maximumFlingVelocity;
	private int scrollState = SCROLL_STATE_IDLE;
	private float lastX;
	private float lastY;
	/**
	 * Width from the last onMeasure, used to detect a width change; -1 before the first measure.
	 */
	private int previousWidth = -1;
	/**
	 * Caps the measured width when positive; -1 leaves the spec width unchanged.
	 */
	private int maxWidth = -1;
	/**
	 * Position p sits on page p / itemsPerPage at slot p % itemsPerPage, e.g. position 19 is slot
	 * 3 of page 2.
	 */
	int itemsPerPage = 8;
	ArrayList<LinearLayout> pageLayouts = new ArrayList<LinearLayout>();
	/**
	 * Maps adapter positions to item views of loaded pages only, including the transparent
	 * placeholders that pad a short page.
	 */
	SparseArray<View> viewsByPosition = new SparseArray<View>();
	private int measuredHeight = 200;
	/**
	 * Item view set pressed on DOWN; a click fires on UP only if the view under the finger is
	 * still this one.
	 */
	private View pressedChild = null;
	private boolean measureFromChild = true;
	/**
	 * When true, pages are filled as they come into view during a drag and emptied once the scroll
	 * leaves them.
	 */
	boolean recycle = false;
	/**
	 * Page most recently passed to loadPage; computeScroll compares it with the current page to
	 * decide on a refresh.
	 */
	private int lastFilledPage = -1;
	/**
	 * secondary Page visible during scroll
	 */
	private int pendingPage = -1;
	/**
	 * DOWN time seen by onInterceptTouchEvent; an UP or CANCEL within 300 ms of it counts as a
	 * tap.
	 */
	private long interceptDownTime;
	/**
	 * Created on first use by indexAt and reused for every hit test.
	 */
	private Rect hitRect;
	private long touchDownTime;
	private com.orange.fr.cloudorange.common.views.ConditionCheck tapListener;

	OnPageChangeListener pageChangeListener;
	Adapter adapter;
	/** Adapter count when the pages were last built. */
	int itemCount;
	private int selectedPosition = -1;
	/** The position last told to the item selected listener. */
	private int reportedPosition = -1;
	View currentView;

	Handler handler = new PagerMessageHandler(this);
	private DataSetObserver dataSetObserver;
	/**
	 * Thread started by the last refreshSubViews call, kept so the next call can interrupt it if
	 * it is still alive.
	 */
	private Thread updateThread;

	public HorizontalPagerData(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		scroller = new Scroller(getContext());

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Density turns the threshold into pixels, e.g. 600 at density 3 gives 1800 px/s.
		flingThreshold = (int) (600 * metrics.density);
		ViewConfiguration configuration = ViewConfiguration.get(getContext());

		touchSlop = configuration.getScaledTouchSlop();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		// One observer instance is kept so setAdapter can unregister the same object from the
		// previous adapter.
		dataSetObserver = new PagerDataObserver(this);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int scrollWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The spec size is capped by maxWidth when one is set, e.g. a spec of 1080 with maxWidth
		// 720 gives 720.
		if (maxWidth > 0) {
			scrollWidth = Math.min(maxWidth, scrollWidth);
		}

		// First try with heightMeasureSpec
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// measure children
		int childCount = getChildCount();
		// This first pass uses the parent's specs so the image view read below already has a
		// measured width.
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}

		// The height is taken from the measured width of imageView1 inside the current page's
		// first item, or inside the first child when no item view is recorded, making the row as
		// tall as that image is wide.
		if (measureFromChild) {
			View contentView = null;
			if (viewsByPosition == null || viewsByPosition.size() == 0) {
				// only consider the first child
				if (getChildCount() != 0) {
					contentView = getChildAt(0).findViewById(R.id.imageView1);
				}
			} else {
				// The first position of the current page, e.g. page 2 with 8 per page gives
				// position 16.
				contentView = viewsByPosition.get(getCurrentPage() * itemsPerPage);
				if (contentView != null) {
					contentView = contentView.findViewById(R.id.imageView1);
				}
			}

			if (contentView != null) {
				measuredHeight = contentView.getMeasuredWidth();
			}
		}

		setMeasuredDimension(scrollWidth, measuredHeight);

		// The second pass forces every child to exactly the chosen height.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

		// re-measure the view
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			view.measure(widthMeasureSpec, childHeightSpec);
		}

		if (firstMeasure) {
			scrollTo(getCurrentPage() * scrollWidth, 0);
			firstMeasure = false;
		} else if (scrollWidth != previousWidth) {
			// Setting targetPage makes computeScroll commit the page once the zero-duration scroll
			// ends; e.g. on page 2, a width change from 1080 to 1920 gives dx = 3840 - 2160 =
			// 1680.
			targetPage = Math.max(0, Math.min(getCurrentPage(), getChildCount() - 1));
			int dx = targetPage * scrollWidth - getScrollX();
			scroller.startScroll(getScrollX(), 0, dx, 0, 0);
		}
		previousWidth = scrollWidth;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int childCount = getChildCount();
		int childTop = 0;
		int childLeft = 0;
		// Children are placed in a row from x = 0 at their measured sizes, so with equal widths
		// page n starts at n times the page width; GONE children take no space.
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			if (view.getVisibility() == View.GONE) {
				continue;
			}

			int childWidth = view.getMeasuredWidth();
			int childHeight = view.getMeasuredHeight();
			view.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
			childLeft += childWidth;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		logger.debug("onInterceptTouchEvent" +touchSlop );

		boolean result = false;
		int action = ev.getAction();
		long currentTime = System.currentTimeMillis();

		// When the selected view is a StateCheck whose isSatisfied() returns true, nothing is
		// intercepted and the whole gesture goes to the children.
		if (getSelectedView() instanceof com.orange.fr.cloudorange.common.views.StateCheck && ((com.orange.fr.cloudorange.common.views.StateCheck)getSelectedView()).isSatisfied()) {

			// not intercept
			result = false;
		} else {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				interceptDownTime = currentTime;

				// Remember location of down touch
				lastY = ev.getY();
				lastX = ev.getX();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				scrollState = SCROLL_STATE_IDLE;
				// click
				if (currentTime - interceptDownTime < 300L) {
					if (tapListener != null) {
						tapListener.check();
						result = false;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:

				// Once dragging, every later MOVE is intercepted and goes to onTouchEvent; once
				// ignored, none is.
				if (scrollState == SCROLL_STATE_DRAGGING) {
					result = true;
					break;
				} else if (scrollState == SCROLL_STATE_IGNORE) {
					result = false;
					break;
				}

				float diff = Math.abs((ev.getX() - lastX));
				int xDiff = (int) diff;
				logger.debug("onInterceptTouchEvent" + touchSlop + " xdif : " + xDiff);

				// The MOVE that starts a drag still returns false, so interception begins on the
				// next MOVE. Because the vertical test runs second, a move past the slop on both
				// axes ends as IGNORE.
				boolean xMoved = xDiff > touchSlop;
				if (xMoved) {
					scrollState = SCROLL_STATE_DRAGGING;
					lastX = ev.getX();
				}

				diff = Math.abs((ev.getY() - lastY));
				int yDiff = (int) diff;
				boolean yMoved = yDiff > touchSlop;
				if (yMoved) {
					// do not intercept child
					scrollState = SCROLL_STATE_IGNORE;
				}

				break;

			}
		}


		return result;

	}

	/**
	 * Hit-tests the visible item views of the current page from the last child back, so an
	 * overlapping later child wins. It returns the page's first position plus the slot, e.g. slot
	 * 5 on page 1 gives 13, or -1 on a miss or when there is no page layout.
	 */
	public int indexAt(int x, int y) {
		Rect contentRect = hitRect;

		if (contentRect == null) {
			hitRect = new Rect();
			contentRect = hitRect;
		}

		// The child index is taken to be the page number.
		ViewGroup layout = (ViewGroup) getChildAt(getCurrentPage());
		int pageIndex = getCurrentPage();
		int startIndex = pageIndex * itemsPerPage;
		if (layout != null) {
			int count = layout.getChildCount();
			for (int i = count - 1; i >= 0; i--) {
				View view = layout.getChildAt(i);
				if (view.getVisibility() == View.VISIBLE) {
					view.getHitRect(contentRect);
					if (contentRect.contains(x, y)) {
						return startIndex + i;
					}
				}
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		long currentTime = System.currentTimeMillis();
		int action = 0;

		// Obtained on the first event after a release and given back to the pool when a drag ends
		// on UP.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		action = ev.getAction();
		float x = ev.getX();
		int extraX = (int) ev.getX();
		int extraY = (int) ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownTime = currentTime;
			try {
				// abortAnimation leaves the Scroller finished, so the test below yields IDLE and
				// the touched item can be pressed.
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}

				lastX = x;

				if (scroller.isFinished()) {
					this.scrollState = SCROLL_STATE_IDLE;
				} else {
					this.scrollState = SCROLL_STATE_DRAGGING;
				}

				if (this.scrollState != SCROLL_STATE_DRAGGING) {
					// if not slide to another screen, then enable press

					int idx = indexAt(extraX, extraY);
					// An item is pressed only when a position was hit and the adapter has items;
					// any NullPointerException in this block is logged and the DOWN is still
					// consumed.
					if (idx != -1 && adapter != null && adapter.getCount() != 0) {
						pressedChild = viewsByPosition.get(idx);
						viewsByPosition.get(idx).setPressed(true);
					}
				}
			} catch (NullPointerException e) {
				logger.error("", "", e);
			}

			break;
		case MotionEvent.ACTION_UP:
			if (currentTime - touchDownTime < 300L) {
				if (tapListener != null) {
					tapListener.check();
				}
			}
			if (scrollState == SCROLL_STATE_DRAGGING) {

				VelocityTracker velocity = velocityTracker;
				velocity.computeCurrentVelocity(1000, maximumFlingVelocity);

				int velocityX = (int) velocity.getXVelocity();

				// Positive velocity means the finger moved right, toward earlier pages; e.g. with
				// a threshold of 1200, 1500 px/s goes back a page, -1500 goes forward, and
				// anything in between settles by position.
				if (velocityX > flingThreshold && getCurrentPage() > 0) {
					scrollToPage(getCurrentPage() - 1);
				} else if (velocityX < -flingThreshold && getCurrentPage() < getChildCount() - 1) {
					scrollToPage(getCurrentPage() + 1);
				} else {
					settleToPage();
				}

				if (this.velocityTracker != null) {
					this.velocityTracker.recycle();
					this.velocityTracker = null;
				}

			} else {
				// Perform item click
				if (pressedChild != null && adapter != null && adapter.getCount() != 0) {
				    	pressedChild.setPressed(false);
				    	int viewIndex = indexAt(extraX, extraY);
				    	View clickedView = viewsByPosition.get(viewIndex);
				    	if (clickedView == pressedChild) {
				    	    performItemClick(clickedView, viewIndex, adapter.getItemId(viewIndex));
				    	}
				}

			}

			scrollState = SCROLL_STATE_IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			float diff = Math.abs((lastX - x));
			// lastX moves with every drag step, so once dragging the slop test compares
			// consecutive events.
			boolean xMoved = (int) diff > touchSlop;
			if (xMoved) {
				// Scroll if the user moved far enough along the X axis
				this.scrollState = SCROLL_STATE_DRAGGING;
			}

			if (this.scrollState == SCROLL_STATE_DRAGGING) {
				// press status
				if (pressedChild != null) {
					pressedChild.setPressed(false);
				}

				// deltaX is the scroll change: a finger moving left gives a positive deltaX and
				// scrolls toward later pages.
				int deltaX = (int) (lastX - x);
				lastX = x;

				int scrollx = getScrollX();
				WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display d = w.getDefaultDisplay();
				int width = d.getWidth();
				if (deltaX < 0) {
					// Moving to left
					// the left side cannot scroll out of the screen

					// check the elder page is in scrolling scene, then need to load the elder page in advance
					if (recycle) {
						int currentScreenScrollX = width * this.getCurrentPage();
						// The first backward move loads the previous page as pendingPage. While
						// scrollX is still right of the current page's start, the next backward
						// move clears pendingPage instead, so the one after loads it again.
						if (pendingPage == -1 && getCurrentPage() > 0) {
							pendingPage = this.getCurrentPage() - 1;
							loadPage(pendingPage);
						} else if (scrollx > currentScreenScrollX && getCurrentPage() > 0) {
							// a.k.a. pendingPage > -1
							pendingPage = -1;
						}
					}

					if (scrollx > 0) {
						// Stops scrollX at 0, e.g. at scrollX 30 a deltaX of -50 becomes -30.
						deltaX = Math.max(-scrollx, deltaX);
						scrollBy(deltaX, 0);
					}

				} else if (deltaX > 0) {
					// Moving to the right

					int currentScreenScrollX = width * this.getCurrentPage();

					if(recycle) {
						// check the further page is in scrolling scene, then need to load the further page in advance
						if (pendingPage == -1 && getCurrentPage() + 1 < this.getChildCount()) {
							pendingPage = this.getCurrentPage() + 1;
							loadPage(pendingPage);
						} else if (scrollx < currentScreenScrollX && getCurrentPage() + 1 < this.getChildCount()) {
							// a.k.a. pendingPage > -1
							pendingPage = -1;
						}
					}

					View view = this.getChildAt(this.getChildCount() - 1);
					int right;
					if (view != null) {
						// How far the last page's right edge lies beyond the visible area; the
						// step is capped to it, e.g. right 40 with deltaX 100 scrolls only 40.
						right = view.getRight() - scrollx - getWidth();
					} else {
						right = 0;
					}
					if (right > 0) {
						deltaX = Math.min(right, deltaX);
						scrollBy(deltaX, 0);
					}

				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			scrollState = SCROLL_STATE_IDLE;
			break;
		default:
			break;
		}
		// Every event is consumed so the whole gesture keeps coming to this view.
		return true;

	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, the view follows it and redraws. After it stops with a target
		// set, the page is committed once.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (targetPage != -1) {

			int oldCurrentScreen = getCurrentPage();
			setCurrentPage(Math.max(0, Math.min(targetPage, getChildCount() - 1)));
			logger.debug("computeScroll","Set current page to " + getCurrentPage());
			logger.debug("computeScroll","recycle=" + recycle + ", interPage=" + pendingPage + ", oldCurrentScreen=" + oldCurrentScreen);

			// If a pending page was loaded but the scroll ended elsewhere, it is emptied and the
			// current page loaded. If the scroll ended on it but another page was filled last,
			// that page is emptied and the current one loaded again. Without a pending page, a
			// page change loads the new page, and the page left is emptied at the end.
			if (recycle) {
				if (pendingPage != -1) {
					if (getCurrentPage() != pendingPage) {
						// last interPage is not the current page,clear this interPage
						recyclePage(pendingPage);
						loadPage(getCurrentPage());
					} else if (getCurrentPage() != lastFilledPage) {
						// refresh the current page
						logger.debug("computeScroll","Last filled page is not the current page => refresh view");
						recyclePage(lastFilledPage);
						loadPage(getCurrentPage());
					}
					pendingPage = -1;
				} else if (getCurrentPage() != oldCurrentScreen) {
					// load the current page
					loadPage(getCurrentPage());
				}

				if (oldCurrentScreen != getCurrentPage()) {
					recyclePage(oldCurrentScreen);
				}
			}

			// Select the first item of the current page
			setSelectedPosition(getCurrentPage()*itemsPerPage);
			if (pageChangeListener != null) {
				pageChangeListener.onPageChanged(getCurrentPage());
			}
			checkSelectionChanged();
			// Clearing the target keeps later computeScroll calls from committing and notifying
			// again.
			targetPage = -1;
		}
	}


	public synchronized int getCurrentPage() {
		return currentPage;
	}

	final synchronized void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * Moving more than a twentieth of the width past the current page's start goes one page that
	 * way; otherwise the view returns to the current page. E.g. width 1080 on page 1: scrollX 1000
	 * gives offset -80, beyond 54, so page 0; scrollX 1100 gives offset 20, so page 1.
	 */
	private void settleToPage() {
		int w = this.getWidth();
		int x = this.getScrollX();
		int destinationCurrentScreen = this.getCurrentPage();
		// get the valid layout page

		int offset = x - this.getCurrentPage() * w;
		if (offset < 0 && this.getCurrentPage() != 0 && w / 20 < (-offset)) {
			// go to previous page
			destinationCurrentScreen--;

		} else if (offset > 0 && this.getCurrentPage() + 1 != this.getChildCount() && w / 20 < offset) {
			// go to next page
			destinationCurrentScreen++;
		}

		scrollToPage(destinationCurrentScreen);
	}

	private void scrollToPage(int whichScreen) {
		animateToPage(whichScreen, -1);
	}

	/**
	 * targetPage is clamped to existing children. A negative animationTime scales the duration
	 * with distance, 500 ms per page width, e.g. 540 px of a 1080 width takes 250 ms; invalidate
	 * then drives computeScroll.
	 */
	private void animateToPage(int whichScreen, int animationTime) {
	    targetPage = Math.max(0, Math.min(whichScreen, this.getChildCount() - 1));

	    int dx = targetPage * this.getWidth() - this.getScrollX();
	    int delta = Math.abs(dx);

	    if (animationTime < 0) {
		scroller.startScroll(this.getScrollX(), 0, dx, 0, (int) ((float) delta / (float) getWidth() * 500));
	    } else {
		scroller.startScroll(this.getScrollX(), 0, dx, 0, animationTime);
	    }

		invalidate();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams linearParams) {
		// Views added from outside are ignored
	}

	@Override
	public void addView(View child, int index) {
		// Views added from outside are ignored
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams linearParams) {
		// Views added from outside are ignored
	}

	@Override
	public void addView(View child) {
		// Views added from outside are ignored
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * The pages are built again from the adapter, now and on each of its changes.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			// The observer is removed from the old adapter before the new one is stored, so only
			// the current adapter reports changes.
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		refreshSubViews();
	}

	/**
	 * Shows the page holding the given adapter position.
	 */
	@Override
	public void setSelection(int position) {
		// Integer division gives the page, e.g. position 19 with 8 per page scrolls to page 2.
		scrollToPage(position / itemsPerPage);
	}

	final void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	/**
	 * Tells the item selected listener when the selection differs from the one last told.
	 */
	final void checkSelectionChanged() {
		if (selectedPosition != reportedPosition) {
			notifySelectionChanged();
		}
	}

	final void notifySelectionChanged() {
		// The position is recorded as reported even when the listener is skipped, e.g. for a
		// placeholder past the adapter's count, so checkSelectionChanged won't try it again.
		reportedPosition = selectedPosition;
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null && adapter != null && selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
			listener.onItemSelected(this, getSelectedView(), selectedPosition, adapter.getItemId(selectedPosition));
		}
	}

	/**
	 * Pages are added by the message handler, beside the addView overloads that ignore outside
	 * views.
	 */
	@Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
		return super.addViewInLayout(child, index, params);
	}

	@Override
	public View getSelectedView() {
		// The first item of the current page; null when that page's views are not recorded.
		return viewsByPosition.get(getCurrentPage()*itemsPerPage);
	}

	@Override
	public int getSelectedItemPosition() {
		return getCurrentPage()*itemsPerPage;
	}

	/**
	 * Fills one page layout with adapter views for its positions, then pads it with transparent
	 * ImageViews up to itemsPerPage, each with weight 1, so slots share the space equally. A page
	 * out of range or a missing adapter only logs a warning. Views are added only while the layout
	 * has fewer than itemsPerPage children, so a full page gains nothing; e.g. with 19 items, page
	 * 2 gets positions 16 to 18 and five placeholders.
	 */
	public void loadPage(int page) {
		if (page >= pageLayouts.size() || page < 0) {
			logger.warn("fillPage", "Incorrect page number : page=" + page + ", count=" + pageLayouts.size());
		} else {
			if (adapter == null) {
				logger.warn("fillPage", "Incorrect action : adapter is null");
			} else {
				logger.trace("fillPage", "Fill page n° " + page);
				lastFilledPage = page;
				int count = 0;
				LinearLayout layout = pageLayouts.get(page);
				for (int i = page * itemsPerPage; i < page * itemsPerPage + itemsPerPage; i++) {
					if (i < adapter.getCount()) {
						if (layout.getChildCount() < itemsPerPage) {
							logger.trace("fillPage", "Fill view n° " + i);
							// No convert view is passed, so the adapter builds a fresh view for
							// each call.
							View v = adapter.getView(i, null, this);
							layout.addView(v, i % itemsPerPage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
							viewsByPosition.put(i, v);
							count++;
						}
					}
				}

				if (count != itemsPerPage) {
					for (int i = count; i < itemsPerPage; i++) {
						if (layout.getChildCount() < itemsPerPage) {
							logger.trace("fillPage", "Fill empty view n° " + i);
							ImageView v = new ImageView(getContext());
							v.setBackgroundColor(Color.TRANSPARENT);
							layout.addView(v, i, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
							// Placeholders are stored under their own positions, which lie beyond
							// the adapter's count.
							viewsByPosition.put(page * itemsPerPage + i, v);
						}
					}
				}
			}
		}
	}

	public void recyclePage(int page) {
		// Empties a page's layout without requesting a layout pass and forgets its positions; page
		// 0 and pages out of range are left unchanged.
		if (page > 0 && page < pageLayouts.size()) {
			pageLayouts.get(page).removeAllViewsInLayout();
			for (int i = page * itemsPerPage; i < (page + 1) * itemsPerPage; i++) {
				viewsByPosition.remove(i);
			}
		}
	}

	final void refreshSubViews() {
		// interrupt() only sets the running thread's interrupt flag and does not wait for it to
		// end before the new thread starts.
		if (updateThread != null && updateThread.isAlive() && !updateThread.isInterrupted()) {
			logger.debug("updateSubViews", "Update thread is alive, abort it !");
			updateThread.interrupt();
		}
		updateThread = new Thread(new SubViewsUpdater(this));
		updateThread.start();
	}
}
