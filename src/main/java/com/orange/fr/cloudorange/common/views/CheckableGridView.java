package com.orange.fr.cloudorange.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListAdapter;

@SuppressLint({ "NewApi", "NewApi" })
public class CheckableGridView extends GridView implements ItemChoiceSupport {

	public CheckableGridView(Context context) {
		super(context);
	}

	public CheckableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private int choiceMode = GridView.CHOICE_MODE_NONE;

	private SparseBooleanArray checkedItemPositions = new SparseBooleanArray();

	@SuppressLint("NewApi")
	@Override
	public void setChoiceMode(int choiceMode) {
		this.choiceMode = choiceMode;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			super.setChoiceMode(choiceMode);
		}
		// Switching to NONE, or to SINGLE while more than one item is checked, drops all checks.
		if (this.choiceMode == GridView.CHOICE_MODE_NONE
				|| (this.choiceMode == GridView.CHOICE_MODE_SINGLE && getCheckedItemPositions()
						.size() > 1)) {
			clearChoices();
		}
	}

	/**
	 * Returns the current choice mode
	 */
	@SuppressLint("NewApi")
	@Override
	public int getChoiceMode() {
		return choiceMode;
	}

	/**
	 * Clear any choices previously set
	 */
	@Override
	public void clearChoices() {
		
		for (int i = 0;i<getCheckedItemPositions().size(); i++) {
			View v = getChildAt(getCheckedItemPositions().keyAt(i));
			if (v instanceof Checkable) {
				((Checkable) v).setChecked(false);
			}
			
		}
		
	
		// The local map is cleared last because the loop above needs its keys to uncheck visible
		// children.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			super.clearChoices();
		}
		getCheckedItemPositions().clear();
	}

	@Override
	public SparseBooleanArray getCheckedItemPositions() {
		// Overrides can run from the superclass constructor before field initializers, while this
		// field is still null.
		if (checkedItemPositions == null) {
			checkedItemPositions = new SparseBooleanArray();
		}
		
		return checkedItemPositions;
	}

	@SuppressLint("NewApi")
	/**
	 * Clears the choices before setting the adapter
	 * 
	 * @param adapter
	 *            the adapter
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Cleared first because old positions do not map onto the new adapter's items.
		clearChoices();
		super.setAdapter(adapter);
	}

	/**
	 * If the choice mode is multiple, then click an ItemView of the ListView
	 * will check the ItemView. If click an checked ItemView, then will uncheck
	 * it.
	 * 
	 * If the choice mode is single, then click an ItemView of the ListView will
	 * only check the ItemView.
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (choiceMode != CHOICE_MODE_NONE) {
			boolean newValue;
			if (choiceMode == CHOICE_MODE_MULTIPLE) {
				// Click an ItemView, if is checked, then uncheck it, if is
				// unchecked, check it.
				newValue = !getCheckedItemPositions().get(position, false);
				getCheckedItemPositions().put(position, newValue);
				if (view instanceof Checkable) {
					((Checkable) view).setChecked(newValue);
				}
			} else if (choiceMode == CHOICE_MODE_SINGLE) {
				// Click an unchecked ItemView, clear the others and check it.
				newValue = !getCheckedItemPositions().get(position, false);

				// In single mode a click on the already checked item changes nothing; only
				// unchecked items become checked.
				if (newValue) {
					clearChoices();
					getCheckedItemPositions().put(position, true);
					if (view instanceof Checkable) {
						((Checkable) view).setChecked(newValue);
					}
				}
			}

			// Re-lays out so children show their new check state.
			requestLayout();
		}
		// Super still runs so item click listeners fire.
		return super.performItemClick(view, position, id);
	}

	/**
	 * Set the checked status of an ItemView, if Build.VERSION.SDK_INT >= 11,
	 * then will continue invoke super.
	 * 
	 * If the choice mode is single, the other choices are cleared first.
	 * 
	 * @param position
	 *            the checked ItemView's position
	 * @param checked
	 *            the checked status
	 */
	@Override
	public void setItemChecked(int position, boolean checked) {
		if (choiceMode != CHOICE_MODE_NONE) {
			
			View v = getChildAt(position);

			if (choiceMode == CHOICE_MODE_MULTIPLE) {
				// Store the given status for this ItemView.
				
				getCheckedItemPositions().put(position, checked);
				if(v instanceof Checkable) {
					((Checkable)v).setChecked(checked);
				} 			

			} else if (choiceMode == CHOICE_MODE_SINGLE) {
				// Clear the other choices, then store the given status.
				clearChoices();
				// In single mode all checks are cleared first, so checked=false leaves nothing
				// checked.
				if (checked) {
					if (!getCheckedItemPositions().get(position, false)) {
						getCheckedItemPositions().put(position, true);
					}
				} 
				if (v instanceof Checkable) {
					((Checkable) v).setChecked(checked);	
				} 
			}
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				super.setItemChecked(position, checked);
			}
			requestLayout();
		}
	}

	/**
	 * Returns the checked status of the specified position. this method return
	 * boolean value (according to CHOICE_MODE) but not return null, this will
	 * help not force cast null to boolean instead.
	 * 
	 * @return The item's checked status.
	 */
	@Override
	public boolean isItemChecked(int position) {
		// Positions missing from the map read as false.
		return choiceMode != CHOICE_MODE_NONE ? getCheckedItemPositions().get(
				position) : false;
	}

	/**
	 * Attaches the view to the specified parent. We have to setChecked again,
	 * else we will lost the checked icon and status when scroll the list view
	 * and let the ItemView re-layout.
	 * 
	 * @param child
	 *            the child's view
	 * @param index
	 *            the index of the child
	 * @param params
	 *            the child's LayoutParams
	 */
	@Override
	protected void attachViewToParent(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		// Views are reattached when scrolling recycles them. The check state is reapplied from the
		// map by adapter position.
		super.attachViewToParent(child, index, params);

		if (child instanceof Checkable) {
			int position = getPositionForView(child);
			((Checkable) child).setChecked(getCheckedItemPositions().get(position, false));
		}
	}
}
