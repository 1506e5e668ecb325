/*
 * Drives a TabHost whose own tab content is an empty placeholder, while each tab's visible content
 * is up to two fragments placed in two container views of the activity. addTab maps each tag to a
 * TabInfo; on a selection change, onTabChanged asks the TabEventsListener whether to switch,
 * removes the previous tab's fragments, creates fresh ones from the listener's classes and
 * arguments, and executes the transaction at once before calling back. setCurrentTab bypasses that
 * path and rebuilds the tab through reloadCurrentTab. Tab changes and reloads throw
 * IllegalArgumentException until a listener is set.
 */
package com.orange.fr.cloudorange.common.support;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.adapter.SelectableCursorAdapter;
import com.orange.fr.cloudorange.common.fragments.UniversFragment;
import com.orange.fr.cloudorange.common.model.ListEvent;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.HashMap;

public class TabHostManager implements TabHost.OnTabChangeListener {
	private static final AppLogger LOG = AppLogger.forClass(TabHostManager.class);

	private final FragmentActivity activity;
	/**
	 * Package-visible so TabTouchListener can read the current tab view and tag.
	 */
	final TabHost tabHost;

	private int firstContainerId = -1;
	/**
	 * -1 means there is no second pane: no secondary fragment is created while it stays -1.
	 */
	private int secondContainerId = -1;
	/**
	 * The tab whose fragments are on screen, compared by reference with the TabInfo of the
	 * selected tag; null until the first switch or reload.
	 */
	private TabInfo currentTab;
	private TabEventsListener tabEventsListener;

	/**
	 * One TabInfo per tag; adding a tag again replaces its entry.
	 */
	private final HashMap<String, TabInfo> tabInfos = new HashMap<>();

	public TabHostManager(final FragmentActivity activity,
						  final TabHost tabHost, int firstContainerId, int secondContainerId) {
		this.activity = activity;
		this.tabHost = tabHost;
		this.firstContainerId = firstContainerId;
		this.secondContainerId = secondContainerId;
	}

	public void setSecondContainerId(int secondContainerId) {
		this.secondContainerId = secondContainerId;
	}

	public void setTabEventsListener(TabEventsListener tabEventsListener) {
		this.tabEventsListener = tabEventsListener;
	}

	/**
	 * Null for an unknown tag, and also for a tag added but not yet shown, since addTab stores
	 * getFragments' result for a new tag, which is null.
	 */
	public TabFragments getFragments(final String tag) {
		return tabInfos.containsKey(tag) ? tabInfos.get(tag).fragments : null;
	}

	public TabFragments getCurrentFragments() {
		return getFragments(tabHost.getCurrentTabTag());
	}

	public void notifyTabReselected(final String tag) {
		if (tabEventsListener != null) {
			tabEventsListener.onTabReselected(tag);
		}
	}

	public void addTab(final String tag, final int iconId, final boolean active) {
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		TabInfo info = new TabInfo(tag);

		// For a re-added tag this takes over the previous TabInfo's fragments and removes those
		// still attached, so the new entry starts without on-screen fragments; for a new tag it
		// leaves fragments null, replacing the empty TabFragments made by the constructor.
		info.fragments = getFragments(tag);
		if (info.fragments != null) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			if (info.fragments.primaryFragment != null) {
				if (!info.fragments.primaryFragment.isDetached()) {
					ft.detach(info.fragments.primaryFragment);
					ft.remove(info.fragments.primaryFragment);
					info.fragments.primaryFragment = null;
				}
			}

			if (info.fragments.secondaryFragment != null) {
				if (!info.fragments.secondaryFragment.isDetached()) {
					ft.detach(info.fragments.secondaryFragment);
					ft.remove(info.fragments.secondaryFragment);
					info.fragments.secondaryFragment = null;
				}
			}
			// Allowing state loss lets this commit run after the activity has saved its state
			// without an IllegalStateException.
			ft.commitAllowingStateLoss();
		}

		View v = LayoutInflater.from(activity).inflate(R.layout.tabhost_indicator, tabHost.getTabWidget(), false);
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		icon.setImageResource(iconId);

		if (!active) {
			v.findViewById(R.id.activationIndicator).setVisibility(View.GONE);
		}
		else {
			v.findViewById(R.id.activationIndicator).setVisibility(View.VISIBLE);
		}

		// Touches on the indicator go to TabTouchListener, which reports reselection of the
		// current tab.
		v.setOnTouchListener(new TabTouchListener(this));

		info.indicatorIcon = icon;
		info.iconResId = iconId;

		spec.setIndicator(v);
		// TabHost needs a content per tab; the factory returns an empty view because the real
		// content lives in the fragment containers.
		spec.setContent(new DummyTabContentFactory(activity));
		tabInfos.put(tag, info);

		// The change listener is unhooked while adding, so a tab change TabHost makes as part of
		// addTab doesn't run onTabChanged.
		tabHost.setOnTabChangedListener(null);
		tabHost.addTab(spec);
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(final String tag) {

		TabInfo newTab = tabInfos.get(tag);

		if (tabEventsListener == null) {
			throw new IllegalArgumentException("tabEventsListener must be set !");
		}

		// Reselecting the current tab does nothing here; a veto from shouldSwitchTab also leaves
		// the fragments and currentTab untouched.
		if (currentTab != newTab) {

			String oldTab = (currentTab == null) ? null : currentTab.tag;

			if (tabEventsListener.shouldSwitchTab(oldTab, tag)) {
				Class<? extends Fragment> firstClz = null;
				Class<? extends Fragment> secondClz = null;
				Bundle firstBundle = null;
				Bundle secondBundle = null;

				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				// Old fragments are detached and removed in the same transaction that adds the new
				// ones.
				if (currentTab != null && currentTab.fragments != null) {
					if (currentTab.fragments.primaryFragment != null) {
						ft.detach(currentTab.fragments.primaryFragment);
						ft.remove(currentTab.fragments.primaryFragment);
						currentTab.fragments.primaryFragment = null;
					}
					if (currentTab.fragments.secondaryFragment != null) {
						ft.detach(currentTab.fragments.secondaryFragment);
						ft.remove(currentTab.fragments.secondaryFragment);
						currentTab.fragments.secondaryFragment = null;
					}
					LOG.trace("onTabChanged() - ft.remove - " + currentTab.tag);
				}

				// Index 0 is the primary class and index 1 the secondary; extra entries are
				// ignored and a null or short array leaves the missing slots null, e.g. a
				// one-element array gives only a primary fragment. Bundles follow the same layout.
				Class<? extends Fragment>[] cls = tabEventsListener.getTabClasses(tag);
				if (cls != null) {
					firstClz = cls.length >= 1 ? cls[0] : null;
					secondClz = cls.length >= 2 ? cls[1] : null;
				}

				Bundle[] bundles = tabEventsListener.getTabArguments(tag);
				if (bundles != null) {
					firstBundle = bundles.length >= 1 ? bundles[0] : null;
					secondBundle = bundles.length >= 2 ? bundles[1] : null;
				}

				// For an unregistered tag no fragments are added and currentTab becomes null,
				// though the old fragments are still removed.
				if (newTab != null) {
					newTab.fragments = new TabFragments();
					if (firstClz != null) {
						// Fresh instances are made on each switch, so fragment state from an
						// earlier visit isn't kept.
						newTab.fragments.primaryFragment = Fragment.instantiate(activity, firstClz.getName(), firstBundle);
						if (newTab.fragments.primaryFragment != null) {
							LOG.trace("onTabChanged() - ft.attach - " + newTab.tag);
							ft.replace(firstContainerId, newTab.fragments.primaryFragment);
							ft.attach(newTab.fragments.primaryFragment);
						}
					}
					if (secondContainerId != -1) {
						if (secondClz != null) {
							newTab.fragments.secondaryFragment = Fragment.instantiate(activity, secondClz.getName(), secondBundle);
							if (newTab.fragments.secondaryFragment != null) {
								LOG.trace("onTabChanged() - ft.attach - " + newTab.tag);
								ft.replace(secondContainerId, newTab.fragments.secondaryFragment);
								ft.attach(newTab.fragments.secondaryFragment);
							}
						}
					}
				}

				currentTab = newTab;

				ft.commitAllowingStateLoss();

				// Runs the transaction now so the new fragments exist when onTabSelected is
				// called.
				activity.getSupportFragmentManager().executePendingTransactions();

				tabEventsListener.onTabSelected(tag);
			}
		}
	}

	public void reloadCurrentTab() {

		// Rebuilds the selected tab's fragments from the listener even if they are already shown;
		// does nothing when the current tag has no TabInfo.
		TabInfo existingTab = tabInfos.get(tabHost.getCurrentTabTag());
		if (tabEventsListener == null) {
			throw new IllegalArgumentException("tabEventsListener must be set !");
		}

		if (existingTab != null) {

			Class<? extends Fragment> firstClz = null;
			Class<? extends Fragment> secondClz = null;
			Class<? extends Fragment>[] cls = tabEventsListener.getTabClasses(tabHost.getCurrentTabTag());
			if (cls != null) {
				firstClz = cls.length >= 1 ? cls[0] : null;
				secondClz = cls.length >= 2 ? cls[1] : null;
			}

			boolean reloadNeeded = false;
			if (currentTab != null && currentTab.fragments != null) {
				reloadNeeded = (currentTab.fragments.primaryFragment != null) ?
						(firstContainerId == -1 || !currentTab.fragments.primaryFragment.getClass().equals(firstClz)) :
						(firstClz != null && firstContainerId != -1);
				if (currentTab.fragments.secondaryFragment != null) {
					reloadNeeded = (secondContainerId != -1 && (reloadNeeded || !currentTab.fragments.secondaryFragment.getClass().equals(secondClz)));
				}
				else if (secondClz != null && secondContainerId != -1) {
					reloadNeeded = true;
				}
			}

			// onTabPreparing is called before the old fragments are removed, onTabShown after the
			// new ones are in place.
			tabEventsListener.onTabPreparing(tabHost.getCurrentTabTag());

			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

			// Removes whatever fragments currentTab holds. currentTab then points at the reloaded
			// tab.
			if (currentTab != null && currentTab.fragments != null) {
				if (currentTab.fragments.primaryFragment != null) {
					ft.detach(currentTab.fragments.primaryFragment);
					ft.remove(currentTab.fragments.primaryFragment);
					currentTab.fragments.primaryFragment = null;
				}
				if (currentTab.fragments.secondaryFragment != null) {
					ft.detach(currentTab.fragments.secondaryFragment);
					ft.remove(currentTab.fragments.secondaryFragment);
					currentTab.fragments.secondaryFragment = null;
				}
				LOG.trace("onTabChanged() - ft.remove - " + currentTab.tag);
			}

			if (tabEventsListener == null) {
				throw new IllegalArgumentException("tabChangeListener must be set !");
			}
			Bundle[] bundles = tabEventsListener.getTabArguments(tabHost.getCurrentTabTag());
			Bundle firstBundle = null;
			Bundle secondBundle = null;
			if (bundles != null) {
				firstBundle = bundles.length >= 1 ? bundles[0] : null;
				secondBundle = bundles.length >= 2 ? bundles[1] : null;
			}

			// currentTab is set to the reloaded tab before its fragments are created, so it is
			// correct even if it pointed elsewhere before, as after setCurrentTab.
			existingTab.fragments = new TabFragments();
			currentTab = existingTab;
			if (firstClz != null) {
				existingTab.fragments.primaryFragment = Fragment.instantiate(activity, firstClz.getName(), firstBundle);

				if (existingTab.fragments.primaryFragment != null) {
					LOG.trace("onTabChanged() - ft.attach - " + existingTab.tag);
					ft.replace(firstContainerId, existingTab.fragments.primaryFragment);
					ft.attach(existingTab.fragments.primaryFragment);
				}
			}
			if (secondContainerId != -1 && secondClz != null) {
				existingTab.fragments.secondaryFragment = Fragment.instantiate(activity, secondClz.getName(), secondBundle);

				if (existingTab.fragments.secondaryFragment != null) {
					LOG.trace("onTabChanged() - ft.attach - " + existingTab.tag);
					ft.replace(secondContainerId, existingTab.fragments.secondaryFragment);
					ft.attach(existingTab.fragments.secondaryFragment);
				}
			}

			ft.commitAllowingStateLoss();

			activity.getSupportFragmentManager().executePendingTransactions();

			tabEventsListener.onTabShown(tabHost.getCurrentTabTag());
		}
	}

	/**
	 * Cette fonction doit être utilisée à la place du setCurrent du tabHost.
	 */
	public void setCurrentTab(String tag) {
		// Selecting with the listener unhooked skips onTabChanged and its shouldSwitchTab check;
		// reloadCurrentTab then builds the fragments and calls onTabPreparing and onTabShown
		// instead of onTabSelected.
		tabHost.setOnTabChangedListener(null);
		tabHost.setCurrentTabByTag(tag);
		tabHost.setOnTabChangedListener(this);

		reloadCurrentTab();
	}

	/**
	 * Callbacks and content source for the manager: getTabClasses and getTabArguments supply up to
	 * two fragment classes and argument bundles per tag, and shouldSwitchTab can veto a switch
	 * made through onTabChanged.
	 */
	public interface TabEventsListener {
		void onTabReselected(final String tag);

		boolean shouldSwitchTab(final String oldTab, final String newTab);

		void onTabSelected(final String tag);

		Class<? extends Fragment>[] getTabClasses(final String tag);

		Bundle[] getTabArguments(final String tag);

		void onTabShown(final String tag);

		void onTabPreparing(final String tag);
	}

	/**
	 * Fragments currently shown for one tab; every helper casts to UniversFragment, so both slots
	 * must hold that type or a ClassCastException follows.
	 */
	public class TabFragments {
		public Fragment primaryFragment;
		public Fragment secondaryFragment;

		/**
		 * Sums the adapter counts of each fragment's list view, e.g. 5 and 3 items give 8; a null
		 * fragment or list view adds nothing.
		 */
		public int countItems() {
			int res = 0;
			if (primaryFragment != null) {
				AbsListView primaryListView = ((UniversFragment)primaryFragment).getListView();
				if (primaryListView != null)
					res += primaryListView.getAdapter().getCount();
			}
			if (secondaryFragment != null) {
				AbsListView secondaryListView = ((UniversFragment)secondaryFragment).getListView();
				if (secondaryListView != null)
					res += secondaryListView.getAdapter().getCount();
			}
			return res;
		}

		/**
		 * Counts adapter positions for which isEnabled is false, across both fragments; a fragment
		 * without an adapter adds nothing.
		 */
		public int countDisabledItems() {
			int res = 0;
			SelectableCursorAdapter adapter;

			if (primaryFragment != null && (adapter = ((UniversFragment)primaryFragment).getAdapter())!=null) {
				for (int i =0; i < adapter.getCount(); i++) {
					if(!adapter.isEnabled(i))
						res++;
				}
			}
			if (secondaryFragment != null && (adapter = ((UniversFragment)secondaryFragment).getAdapter())!=null ) {
					for (int i =0; i < adapter.getCount(); i++) {
						if(!adapter.isEnabled(i))
							res++;
					}
			}
			return res;
		}

		/**
		 * applyFilter, setSearchQuery and setLoading each forward their argument to one
		 * UniversFragment call on every non-null fragment.
		 */
		public void applyFilter(ListEvent m) {
			if (primaryFragment != null) {
				((UniversFragment)primaryFragment).updateEmptyView(m);
			}
			if (secondaryFragment != null) {
				((UniversFragment)secondaryFragment).updateEmptyView(m);
			}
		}

		public void setSearchQuery(String query) {
			if (primaryFragment != null) {
				((UniversFragment)primaryFragment).scrollToItem(query);
			}
			if (secondaryFragment != null) {
				((UniversFragment)secondaryFragment).scrollToItem(query);
			}
		}

		public void setLoading(boolean loading) {
			if (primaryFragment != null) {
				((UniversFragment)primaryFragment).setSelectionEnabled(loading);
			}
			if (secondaryFragment != null) {
				((UniversFragment)secondaryFragment).setSelectionEnabled(loading);
			}
		}

	}

	/**
	 * Registration record per tag; fragments is null or a TabFragments set by addTab, onTabChanged
	 * or reloadCurrentTab.
	 */
	final class TabInfo {
		private final String tag;
		private ImageView indicatorIcon;
		private int iconResId;
		private TabFragments fragments;

		TabInfo(String tag) {
			this.tag = tag;
			fragments = new TabFragments();
		}
	}

	class DummyTabContentFactory implements TabHost.TabContentFactory {
		private final Context context;

		public DummyTabContentFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(final String tag) {
			View view = new View(context);
			view.setMinimumWidth(0);
			view.setMinimumHeight(0);
			return view;
		}
	}
}
