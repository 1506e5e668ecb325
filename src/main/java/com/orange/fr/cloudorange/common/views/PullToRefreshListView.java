/*
 * A ListView that implements pull-to-refresh by moving a header view's top margin while the user
 * drags down from the top of the list. onTouchEvent turns each drag step into a margin change and
 * moves between PULL_TO_REFRESH and RELEASE_TO_REFRESH as the margin crosses zero. On release it
 * either enters REFRESHING and slides the list with a TranslateAnimation, or settles the header
 * back. RefreshAnimationListener enlarges the list for the length of the animation, then restores
 * it and sets the final margin. Item clicks pass through ItemClickForwarder before reaching the
 * caller's listener.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class PullToRefreshListView extends ListView {

    /**
     * The state changes on the margin crossing zero during a drag; REFRESHING is entered only on
     * release from RELEASE_TO_REFRESH.
     */
    private enum RefreshState {
        PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    private final static AppLogger log = AppLogger.forClass(PullToRefreshListView.class);

    /**
     * Static, so one value is shared by every instance; onScrollChanged hides the header by this
     * many pixels on the first scroll after init or after an item click.
     */
    private static int scrollOffset;

    private AdapterView.OnItemClickListener userItemClickListener;
    private RefreshListener refreshListener;
    /**
     * Zero means scheduleRefresh posts nothing, and with no listener either, REFRESHING falls
     * straight back to PULL_TO_REFRESH.
     */
    private int refreshDelay = 0;

    private View container;
    private View headerView;
    /**
     * Last margin applied: minus the header height means fully hidden, 0 fully shown, and a
     * positive value means pulled past the shown position.
     */
    private int headerMargin;
    private RefreshState state;
    /**
     * Set when settleHeader runs while an animation is still playing; onAnimationEnd consumes it
     * and posts PullToRefreshRefresher 100 ms later.
     */
    private boolean refreshPending;

    /**
     * Value -1 marks a gesture that began while the first item was off screen, so move and up
     * events ignore it.
     */
    private float startY;
    private boolean allowOverPull;
    /**
     * Captured once so the scrollbar is hidden during the animation and restored only if it was
     * enabled at init.
     */
    private boolean wasScrollbarEnabled;
    private boolean itemClicked;
    private boolean initialScrollDone;

    /**
     * Set by ACTION_DOWN during REFRESHING and cleared on every ACTION_UP.
     */
    boolean touchedWhileRefreshing = false;

    /**
     * When true, every ACTION_UP calls scheduleRefresh again.
     */
    boolean delayedRefreshPending = false;

    public PullToRefreshListView(final Context context) {
        super(context);
        initView();
    }

    public PullToRefreshListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PullToRefreshListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public interface RefreshListener {
        public void onRefresh();
    }

    @Override
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        // Kept here instead of being passed on, because the ListView's own listener slot holds the
        // forwarder installed in initView.
        userItemClickListener = listener;
    }

    public void reset() {
        // Assigned directly rather than through setState, so no refresh callback fires;
        // settleHeader then either leaves the header or animates it.
        state = RefreshState.PULL_TO_REFRESH;
        settleHeader();
    }

    private void initView() {
        itemClicked = false;
        setVerticalFadingEdgeEnabled(false);
        setState(RefreshState.PULL_TO_REFRESH);
        wasScrollbarEnabled = isVerticalScrollBarEnabled();
        if (Build.VERSION.SDK_INT >= VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
        // super is needed because the overridden setOnItemClickListener would only store the
        // forwarder, never install it.
        super.setOnItemClickListener(new ItemClickForwarder());
    }

    private void setHeaderMargin(final int bottomMargin) {
        if (headerView != null) {
            headerMargin = bottomMargin;
            // The cast requires the header's layout params to be MarginLayoutParams; any other
            // type throws ClassCastException.
            final MarginLayoutParams mlp = (MarginLayoutParams) headerView.getLayoutParams();
            mlp.setMargins(0, bottomMargin, 0, 0);
            headerView.setLayoutParams(mlp);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Defaults to true, so the ignored branch (over-pull allowed while refreshing) reports the
        // event as consumed without the list scrolling.
        boolean handled = true;
        if (headerView == null) {
            handled = super.onTouchEvent(event);
        } else if (allowOverPull && state == RefreshState.REFRESHING) {
            // Ignore
        } else {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getFirstVisiblePosition() == 0) {
                    startY = event.getY();
                } else {
                    startY = -1;
                }
                if (state == RefreshState.REFRESHING) {
                    touchedWhileRefreshing = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Acts only on a gesture that began at the top, and only if the header is past the
                // threshold or the list is still at the top.
                if (startY != -1 && (state == RefreshState.RELEASE_TO_REFRESH || getFirstVisiblePosition() == 0)) {
                    switch (state) {
                    case RELEASE_TO_REFRESH:
                        setState(RefreshState.REFRESHING);
                        animateHeader();
                        break;

                    case PULL_TO_REFRESH:
                        settleHeader();
                        break;

                    default:
                        break;
                    }
                }
                touchedWhileRefreshing = false;
                if (delayedRefreshPending) {
                    scheduleRefresh();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (startY != -1) {
                    final float y = event.getY();
                    float diff = y - startY;
                    if (diff > 0) {
                        // Downward steps are damped and upward ones are not: a 17 px pull adds 10
                        // px of margin, while a 17 px push removes 17 px.
                        diff /= 1.7f;
                    }
                    // startY moves with every event, so diff is the step since the last move, not
                    // the total drag.
                    startY = y;
                    int newHeaderMargin = headerMargin + Math.round(diff);
                    // Clamped at fully hidden: with an 80 px header, margin -75 and a step of -20,
                    // the result is -80, not -95.
                    newHeaderMargin = Math.max(newHeaderMargin, -headerView.getHeight());
                    // Without over-pull, a refreshing header can be dragged up but not below its
                    // shown position.
                    if (!allowOverPull && state == RefreshState.REFRESHING && newHeaderMargin > 0) {
                        newHeaderMargin = 0;
                    }
                    // The header margin is only applied up to 10px below its resting position
                    if (newHeaderMargin <= 10) {
                        setHeaderMargin(newHeaderMargin);
                    }
                    // Transitions read the stored headerMargin, so a rejected value above 10
                    // leaves the state unchanged; margin -5 plus a step of 12 gives 7, which is
                    // applied and switches to RELEASE_TO_REFRESH.
                    if (state == RefreshState.PULL_TO_REFRESH && headerMargin > 0) {
                        setState(RefreshState.RELEASE_TO_REFRESH);
                    } else if (state == RefreshState.RELEASE_TO_REFRESH && headerMargin < 0) {
                        setState(RefreshState.PULL_TO_REFRESH);
                    }
                }
                break;
            }
            // The list still gets every event, so normal scrolling runs alongside the margin
            // tracking.
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    private class ItemClickForwarder implements AdapterView.OnItemClickListener {
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Clearing this makes the next onScrollChanged reapply scrollOffset.
            initialScrollDone = false;
            itemClicked = true;
            if (userItemClickListener != null) {
                userItemClickListener.onItemClick(parent, view, position, id);
            }
        }
    }

    /**
     * Snaps the header to the topmost position
     */
    final void animateHeader() {
        if (container != null && headerView != null) {
            // With a 300 px container and an 80 px header, the list moves up 220 px while
            // refreshing and 300 px otherwise.
            int dist = -container.getHeight();
            if (state == RefreshState.REFRESHING) {
                dist += headerView.getHeight();
            }
            final TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, dist);
            anim.setDuration(700);
            anim.setFillEnabled(true);
            // No fill after, so the view snaps back to its untranslated position at the end, and
            // the margin set in onAnimationEnd decides what stays visible.
            anim.setFillAfter(false);
            anim.setFillBefore(true);
            // The overshoot interpolator goes past the target and comes back.
            anim.setInterpolator(new OvershootInterpolator(1.4f));
            anim.setAnimationListener(new RefreshAnimationListener());
            startAnimation(anim);
        }
    }

    /**
     * Keeps the header at top or hides it depending on the event
     */
    private void settleHeader() {
        if (headerView != null) {
            // A header that is already hidden, or a list scrolled away from the top, only needs
            // its state reset.
            if (headerMargin == -headerView.getHeight() || getFirstVisiblePosition() > 0) {
                setState(RefreshState.PULL_TO_REFRESH);
            } else {
                if (getAnimation() != null && !getAnimation().hasEnded()) {
                    // An animation is still running, so the work is deferred to its end instead of
                    // starting a second animation.
                    refreshPending = true;
                } else {
                    if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                        final PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                        // On API 16 and up, nothing is animated while the screen is off, so the
                        // header keeps its current margin.
                        if (pm.isScreenOn()) {
                            animateHeader();
                        }
                    } else {
                        animateHeader();
                    }
                }
            }
        }
    }

    class RefreshAnimationListener implements Animation.AnimationListener {

        /** The list whose header this listener animates. */
        final PullToRefreshListView owner = PullToRefreshListView.this;

        /**
         * Fixed when the animation starts, so the end handler restores that height and branches on
         * the state at that moment, even if the state has changed since.
         */
        private int savedHeight;
        private RefreshState stateAtStart;

        private RefreshAnimationListener() {
        }

        public void onAnimationStart(final Animation animation) {
            if (container != null) {
                stateAtStart = state;
                final ViewGroup.LayoutParams lp = getLayoutParams();
                savedHeight = lp.height;
                // The list grows by the container height, the farthest the animation can move it
                // up.
                lp.height = PullToRefreshListView.this.getHeight() + container.getHeight();
                setLayoutParams(lp);
                if (wasScrollbarEnabled) {
                    setVerticalScrollBarEnabled(false);
                }
            }
        }

        public void onAnimationEnd(final Animation animation) {
            if (headerView != null) {
                // The header ends fully shown if the animation began in REFRESHING, and fully
                // hidden otherwise.
                setHeaderMargin(stateAtStart == RefreshState.REFRESHING ? 0 : -headerView.getHeight());
                final ViewGroup.LayoutParams lp = getLayoutParams();
                lp.height = savedHeight;
                setLayoutParams(lp);
                if (wasScrollbarEnabled) {
                    setVerticalScrollBarEnabled(true);
                }
                if (refreshPending) {
                    refreshPending = false;
                    postDelayed(new PullToRefreshRefresher(this), 100);
                } else if (stateAtStart != RefreshState.REFRESHING) {
                    setState(RefreshState.PULL_TO_REFRESH);
                }
            }
        }

        public void onAnimationRepeat(final Animation animation) {
        }
    }

    /**
     * Only REFRESHING has side effects; with neither a listener nor a delay it recurses to
     * PULL_TO_REFRESH, so the animateHeader call after it moves the list by the full container
     * height.
     */
    private void setState(final RefreshState state) {
        this.state = state;
        switch (state) {
        case REFRESHING:
            if (refreshListener == null && refreshDelay == 0) {
                setState(RefreshState.PULL_TO_REFRESH);
            } else {
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
                scheduleRefresh();
            }
            break;
        }
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Runs once until an item click clears the flag; for example, scrollOffset 80 sets the
        // margin to -80 unless a refresh is in progress.
        if (!initialScrollDone) {
            if (scrollOffset > 0 && state != RefreshState.REFRESHING) {
                setHeaderMargin(-scrollOffset);
            }
            initialScrollDone = true;
        }
    }

    private void scheduleRefresh() {
        if (refreshDelay != 0) {
            // Posts PullToRefreshRunnable after refreshDelay milliseconds; any exception thrown
            // while posting is swallowed.
            try {
                postDelayed(new PullToRefreshRunnable(this), refreshDelay);
            } catch (Exception ignored) {

            }
        }
    }

}
