/*
 * Pages through a cursor's rows with one OneFileViewFragment per position. Fragments are cached by
 * position, so getItem reuses a fragment and only rebinds it to its cursor row. getItemPosition
 * answers POSITION_NONE for every fragment, so on each notifyDataSetChanged the pager treats every
 * page as gone and asks for it again. changeCursor swaps the shared cursor and can empty the cache
 * and rebind the fragments the FragmentManager still holds. restoreState refills the cache from
 * those same fragments. The listener and selection flag are copied onto a fragment only when it is
 * created, so they must be set before pages are built.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.common.fragments.OneFileViewFragment;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.HashMap;
import java.util.List;

public class OneFileViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final AppLogger LOG = AppLogger.forClass(OneFileViewPagerAdapter.class);

    private Cursor cursor;
    /**
     * Keyed by pager position, using each fragment's own getPosition value, so restoreState can
     * rebuild the map from the fragments the manager restored.
     */
    private HashMap<Integer, Fragment> fragmentCache = new HashMap<>();
    /**
     * Kept because rebindFragments lists the fragments this manager holds.
     */
    private FragmentManager fragmentManager;
    private ReturnSource listener;
    private boolean selectionEnabled;
    private Context context;

    /**
     * Create adapter with a cursor
     */
    public OneFileViewPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        this.fragmentManager = fm;
        this.cursor = cursor;
        this.context = context;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        LOG.trace("restoreState", "Fragments states are restored from FragmentManager");
        // The superclass restores the fragment states first, so the rebinding below works on the
        // restored fragments.
        super.restoreState(state, loader);

        // store in cache all sub fragments managed by support fragment manager
        fragmentCache.clear(); // drop all previous fragments
        // Each restored fragment is rebound to the row at its stored position before it is cached,
        // so cached pages show the current cursor.
        rebindFragments(true);
        // The pager then asks for every page again, and getItem finds the pages in the cache
        // instead of creating new fragments.
        notifyDataSetChanged();
    }

    /**
     * For each OneFileViewFragment the manager holds, moves the cursor to that fragment's stored
     * position, binds it and refreshes it; a failure is logged and the loop moves on. With
     * addFragmentToCache true the fragment is also cached under its position. Other fragment types
     * are skipped, and a null list does nothing.
     */
    private void rebindFragments(boolean addFragmentToCache) {
        List<Fragment> subFragments = fragmentManager.getFragments();
        if (subFragments != null) {
            for (Fragment f : subFragments) {
                if (f instanceof OneFileViewFragment) {
                    try {
                        // bind fragment with new cursor
                        cursor.moveToPosition(((OneFileViewFragment) f).getPosition());
                        ((OneFileViewFragment) f).bindCursor(cursor);
                        ((OneFileViewFragment) f).refresh();
                    } catch (Exception e) {
                        LOG.error("rebindFragments", "Unable to refresh fragment cursor", e);
                    }

                    // store in cache
                    if (addFragmentToCache) {
                        LOG.trace("rebindFragments", "Add fragment to cache : " + f + " to position : " + ((OneFileViewFragment) f).getPosition());
                        fragmentCache.put(((OneFileViewFragment) f).getPosition(), f);
                    }
                }
            }
        }
    }

    public void setListener(ReturnSource listener) {
        this.listener = listener;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public int getCount() {
        // A null cursor gives an empty pager, matching getItem, which returns null without a
        // cursor.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Change cursor and keep fragment cache or clear cache and rebind sub fragments
     */
    public void changeCursor(Cursor newCursor, boolean clearCache) {
        LOG.trace("changeCursor", "Change cursor and clear fragment cache (clearCache=" + clearCache + ")");
        cursor = newCursor;
        if (clearCache) {
            // clear fragment cache but not the support fragment manager
            fragmentCache.clear();
        }
        // With clearCache false the cached fragments stay as they are, and getItem rebinds each
        // one to the new cursor when the pager asks for it again.
        notifyDataSetChanged();
        if (clearCache) {
            // Runs on the emptied cache, so fragments the manager still holds show rows of the new
            // cursor; they are not put back in the cache.
            rebindFragments(false);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every fragment as gone makes the pager rebuild all pages on each
        // notifyDataSetChanged, so a changed cursor or count is always reflected.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment returnedFragment = null;

        if (cursor != null) {
            // A fragment is built only for a position that is not yet cached; createFragment reads
            // the row the cursor was just moved to.
            if (!fragmentCache.containsKey(position)) {
                cursor.moveToPosition(position);

                OneFileViewFragment fragment = OneFileViewFragment.createFragment(context, cursor, listener);

                if (fragment == null) {
                    // When createFragment gives null, nothing is cached and the pager gets null
                    // for this position.
                    return returnedFragment;
                }

                fragment.setOrigin(this.listener);
                fragment.setFromSearch(selectionEnabled);
                fragment.setPosition(position);
                LOG.debug("getItem", "Add fragment " + fragment + " to position " + position);
                fragmentCache.put(position, fragment);
            }

            // Every call rebinds the fragment, cached or new, to the row at its position, so a
            // reused fragment shows current data; errors are only logged.
            try {
                cursor.moveToPosition(position);
                ((OneFileViewFragment) fragmentCache.get(position)).bindCursor(cursor);
                ((OneFileViewFragment) fragmentCache.get(position)).refresh();
            } catch (Exception e) {
                LOG.error("getItem", "Unable to refresh fragment cursor", e);
            }
            LOG.debug("getItem", "Get fragment(" + position + ") : " + fragmentCache.get(position));
            returnedFragment = fragmentCache.get(position);
        }
        // Null when the cursor is null.
        return returnedFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Once the cache entry is dropped, the next getItem for this position builds a new
        // fragment.
        if (fragmentCache.containsKey(position)) {
            fragmentCache.remove(position);
        }
        try {
            // The fragment is removed in its own committed transaction before the superclass
            // handles it; a failure is logged, and the superclass call still runs.
            FragmentTransaction ft = ((Fragment)object).getFragmentManager().beginTransaction();
            ft.remove((Fragment)object);
            ft.commit();
        } catch (Exception e) {
            LOG.error("destroyItem", "Error when remove fragment", e);
        }
        super.destroyItem(container, position, object);
    }
}
