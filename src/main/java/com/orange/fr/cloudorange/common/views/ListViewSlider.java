/*
 * A ViewAnimator that shows one list or grid at a time for an adapter, sliding between them when
 * the adapter changes. Each setAdapter call inflates a new view from layoutResId, or uses the
 * empty view when there is no data. The new view receives the adapter and the listeners stored
 * here, is added, and is shown with a right, left or no animation, after which the old view is
 * removed. The data observer is moved from the old adapter to the new one so the slider follows
 * data changes.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.OverScrollUtils;
import com.orange.fr.cloudorange.ext.astickyheader.ui.PinnedSectionGridView;
import com.orange.fr.cloudorange.ext.astickyheader.ui.PinnedSectionListView;

public class ListViewSlider extends ViewAnimator {

	public enum SlideDirection {
		Right, Left, None
	}
	
	private boolean animating = false;
    private AdapterView.OnItemClickListener itemClickListener;
    private int layoutResId;
    private View emptyView;
    Adapter adapter;
    /**
     * Registered only on the current adapter; setAdapter moves it whenever the adapter changes.
     */
    private DataSetObserver adapterObserver = new SliderDataObserver(this);
    private ViewSelectionListener inflateListener;
    /**
     * Must be declared before layoutInflater, whose initializer reads it. getContext() is already
     * usable there because the super constructor runs before field initializers.
     */
    private String inflaterService = Context.LAYOUT_INFLATER_SERVICE;

    private LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(inflaterService);
    private AbsListView.OnScrollListener scrollListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;

    public ListViewSlider(Context context) {
        super(context);
    }

    public ListViewSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null or empty adapter shows emptyView. Otherwise a fresh view is inflated without being
     * attached, is handed to inflateListener, and is then bound. bindAdapter throws
     * IllegalArgumentException if the layout is neither a ListView nor a GridView.
     */
    public void setAdapter(Adapter adapter, SlideDirection direction) {

        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(adapterObserver);
        }

        View currentView = getCurrentView();
        View newView;

        if (adapter == null || adapter.isEmpty()) {
            newView = emptyView;
        } else {
            newView = layoutInflater.inflate(layoutResId, this, false);
            
            //FIXME Hard coded, Insert a layout Inflater to set the correct gridView
            if(newView instanceof PinnedSectionGridView){
            	((com.orange.fr.cloudorange.ext.astickyheader.PinnedSectionAdapter) adapter).attachToView((GridView) newView);
            	((PinnedSectionGridView) newView).setShadowVisible(false);
            }
            else if(newView instanceof PinnedSectionListView){
            	((PinnedSectionListView)newView).setShadowVisible(false);
            }
            
            if (inflateListener != null) {
                inflateListener.onViewSelected(newView);
            }
            bindAdapter(adapter, newView);
        }
        // Passing the same adapter while the empty view is showing changes nothing. Otherwise the
        // new view is appended and showNext moves to it, and the old view is removed afterwards,
        // leaving a single child.
        if (newView != currentView) {
            if (direction == SlideDirection.Right) {
                setInAnimation(getContext(), R.anim.push_right_in);
                setOutAnimation(getContext(), R.anim.push_right_out);
            } else if (direction == SlideDirection.Left) {
                setInAnimation(getContext(), R.anim.push_left_in);
                setOutAnimation(getContext(), R.anim.push_left_out);
            } else {
                setInAnimation(null);
                setOutAnimation(null);
            }
            // A view that still has a parent cannot be added, so it is taken out first.
            if(newView.getParent() != null){
            	removeView(newView);
            }
            addView(newView);
            showNext();
            removeView(currentView);
        }
    }

    private void bindAdapter(Adapter adapter, View newView) {
        if (newView instanceof ListView) {
            ((ListView) newView).setAdapter((ListAdapter) adapter);
            ((ListView) newView).setOnItemClickListener(itemClickListener);
            ((ListView) newView).setOnScrollListener(scrollListener);
            ((ListView) newView).setOnItemLongClickListener(itemLongClickListener);
        } else if (newView instanceof GridView) {
            ((GridView) newView).setAdapter((ListAdapter) adapter);
            // 2 is the value of View.OVER_SCROLL_NEVER.
            OverScrollUtils.disableOverScroll(newView);
            ((GridView) newView).setOverScrollMode(2);
            ((GridView) newView).setOnItemClickListener(itemClickListener);
            ((GridView) newView).setOnScrollListener(scrollListener);
            ((GridView) newView).setOnItemLongClickListener(itemLongClickListener);

        } else {
            throw new IllegalArgumentException("View must be an instance of ListView or GridView");
        }
    }

    /**
     * The listeners are cleared so a removed view stops forwarding clicks and scrolls to the
     * slider's listeners.
     */
    @Override
    public void removeView(View view) {
        if (view instanceof ListView) {
            ((ListView) view).setOnItemClickListener(null);
            ((ListView) view).setOnScrollListener(null);
            ((ListView) view).setOnItemLongClickListener(null);
        } else if (view instanceof GridView) {
            ((GridView) view).setOnItemClickListener(null);
            ((GridView) view).setOnScrollListener(null);
            ((GridView) view).setOnItemLongClickListener(null);
        }
        super.removeView(view);
    }

    public void setAdapterNoAnimation(Adapter adapter) {
        setAdapter(adapter, SlideDirection.None);
    }

    public AbsListView getCurrentListView() {
        // Null while the empty view, or no view, is showing.
        return getCurrentView() instanceof AbsListView ? (AbsListView) getCurrentView() : null;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setInflateListener(ViewSelectionListener inflateListener) {
        this.inflateListener = inflateListener;
    }

    public void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * If there is currently no data, setAdapter runs again without animation so the new empty view
     * replaces what is shown.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        if (adapter == null || adapter.isEmpty()) {
            setAdapter(adapter, SlideDirection.None);
        }
    }

}
