/*
 * Lays out an ordered map of section titles to sort choices as one flat list: each section gives a
 * title row followed by its choices. When options are enabled, one header row follows, then one
 * row per SortOrder value. getItemAt, getSectionForPosition and getPositionForSection each walk
 * this same layout, so every addItem call must come before the list is shown. Current selections
 * are read from the SortManager singleton. Click listeners write to it and call updateView, which
 * re-marks every component the adapter created.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.SortChoice;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.SortChoiceComponent;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This adapter manages list of views in sort popup window, either section titles or sort criteria. Each view has its own
 * click listener.
 */
public class SortPopupAdapter extends BaseAdapter implements SectionIndexer {

    private static final AppLogger LOG = AppLogger.forClass(SortPopupAdapter.class);

    /**
     * Contains all section titles mapped with a list of corresponding sort choices.
     */
    private Map<String,List<SortChoice>> sections;

    /**
     * If true, include items to choose sort order
     */
    private boolean showExtraOptions;

    /**
     * Total number of items
     */
    private int itemCount;

    /**
     * List of components used to arrange sort options
     */
    private List<SortChoiceComponent> sortComponents;

    /**
     * Display title for sort order section in options
     */
    private String headerTitle;

    private Context context;

    public SortPopupAdapter(Context context) {
        this.context = context;
        // Insertion order is the display order, and indices into the getSections array are the
        // section ids stored on components.
        sections = new LinkedHashMap<>();
        showExtraOptions = false;
        itemCount = 0;
        // getView adds a component here only when it creates one, so recycled views are not added
        // twice.
        sortComponents = new LinkedList<>();
    }

    public void addItem(String title, SortChoice sortChoice) {
        if (!sections.containsKey(title)) {
            sections.put(title, new LinkedList<SortChoice>());
        }
        sections.get(title).add(sortChoice);
        // Counts sort choices only; title rows and the extra options are added in getCount.
        itemCount++;
    }

    public void setSortOptions(boolean enabled, String headerTitle) {
        this.showExtraOptions = enabled;
        this.headerTitle = headerTitle;
    }

    @Override
    public int getCount() {
        // Example: section A with 2 choices and B with 1, options off, gives 3 choices + 2 titles
        // = 5 rows; the 3 extra rows count only when options are enabled.
        return itemCount + sections.keySet().size() + (showExtraOptions ? 3 : 0);
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Returns the item corresponding to position in views. Can be a section title, a sort choice or a sort order.
     * @param position the position of the item to get.
     * @return a section title (String), a sort choice (SortChoice), a sort order (SortOrder) or null if not found.
     */
    private Object getItemAt(int position) {
        // Walks the rows in display order, matching the running count against position. Example
        // with A(2), B(1): position 0 is title A, 2 is A's second choice, 3 is title B, and 4 is
        // B's choice.
        int itemNumber = 0;

        for (String s : sections.keySet()) {
            if (itemNumber == position) {
                // sort by section
                return s;
            }
            itemNumber++;
            for (SortChoice sortOption : sections.get(s)) {
                if (itemNumber == position) {
                    return sortOption;
                }
                itemNumber++;
            }
        }

        if (showExtraOptions) {
            if (itemNumber == position) {
                return headerTitle;
            }
            itemNumber++;
            for (SortOrder sortOption : SortOrder.values()) {
                if (itemNumber == position) {
                    return sortOption;
                }
                itemNumber++;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The extra-options header is also a String, so it gets the section-title layout.
        if(getItemAt(position) instanceof String) {
            return 0;
        }
        else if(getItemAt(position) instanceof SortChoice) {
            return 1;
        }
        else if(getItemAt(position) instanceof SortOrder) {
            return 2;
        }

        // Type 3 covers positions getItemAt cannot map; getView builds nothing for it and returns
        // convertView as given.
        return 3;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if(result == null) {
            // New components are recorded so updateView can refresh them later.
            if (getItemViewType(position) == 1 || getItemViewType(position) == 2) {
                result = new SortChoiceComponent(context);
                sortComponents.add((SortChoiceComponent)result);
            }
            else if (getItemViewType(position) == 0) {
                // line Header View
                LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
                result = mInflater.inflate(R.layout.view_sort_option_section, null);
            }
        }

        if (getItemViewType(position) == 1) {

            SortChoiceComponent component = (SortChoiceComponent) result;
            // The section index is stored so the choice can be looked up by section title in
            // SortManager.
            component.setSortId(getSectionForPosition(position));

            SortChoice sortOption = (SortChoice) getItemAt(position);
            component.setSortOrder(sortOption);

            // A new listener is attached on each bind, replacing the old one on a recycled view,
            // so clicks report this position.
            component.setOnClickListener(new SortTypeClickListener(this, position, component));

            // pour le ligne sélectionné, l'option courante pour le tri
            String section = ((String[]) getSections())[component.getSortId()];
            SortChoice currentSortOption = SortManager.getInstance().getSortOption(section);
            // Matching is by ordinal.
            if (currentSortOption != null && currentSortOption.ordinal() == sortOption.ordinal()) {
                component.activate();
            }
            else {
                component.deactivate();
            }

        } else if (getItemViewType(position) == 2) {

            SortChoiceComponent component = (SortChoiceComponent) result;
            // For an order row, getSectionForPosition returns the number of sections, one past the
            // last title index; this branch never indexes getSections with it.
            component.setSortId(getSectionForPosition(position));

            SortOrder sortOrderOption = (SortOrder) getItemAt(position);
            component.setSortCriteria(sortOrderOption);

            component.setOnClickListener(new SortOrderClickListener(this, component));

            // An order row is active when it equals the single current order choice, whatever its
            // section.
            SortOrder currentSortOrderOption = SortManager.getInstance().getSortOrderChoice();
            if (currentSortOrderOption != null && currentSortOrderOption.ordinal() == sortOrderOption.ordinal()) {
                component.activate();
            }
            else {
                component.deactivate();
            }
        }
        else if (getItemViewType(position) == 0) {
            ((TextView) result.findViewById(R.id.sort_option_section)).setText((String) getItemAt(position));
        }
        return result;
    }

    /**
     * Update views state for sort options checking sort manager
     */
    final void updateView() {
        LOG.trace("updateView", "Sort popup update");

        SortManager sortManager = SortManager.getInstance();
        SortOrder currentOrderOption = sortManager.getSortOrderChoice();

        // A component holding a SortChoice is a choice row and is checked against its section; a
        // component holding a SortOrder is an order row.
        for(SortChoiceComponent component : sortComponents) {
            if (component.getSortOrder() != null) {
                String section = ((String[]) getSections())[component.getSortId()];
                SortChoice currentSortOption = sortManager.getSortOption(section);
                if (currentSortOption != null && currentSortOption.ordinal() == component.getSortOrder().ordinal()) {
                    component.activate();
                }
                else {
                    component.deactivate();
                }
            }
            else if (component.getSortCriteria() != null) {
                if (currentOrderOption != null && currentOrderOption.ordinal() == component.getSortCriteria().ordinal()) {
                    component.activate();
                }
                else {
                    component.deactivate();
                }
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {
        // Counts the title row and the choices of earlier sections. Example with A(2),
        // B(1): section 1 gives 3. An unknown section gives -1.
        int itemCount = 0;

        int currentSection = 0;
        for (String s : sections.keySet()) {
            if (section == currentSection) {
                return itemCount;
            }
            itemCount += sections.get(s).size() + 1;
            currentSection++;
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {

        // Steps past each title row before checking, so title and header positions never match and
        // give -1. Example with A(2), B(1) and options on: positions 1 and 2 give 0, 4 gives 1,
        // and the order rows 6 and 7 give 2.
        int itemCount = 0;
        int currentSection = 0;
        for (String s : sections.keySet()) { // sort by section
            itemCount++;
            for (SortChoice sortOption : sections.get(s)) {
                if (itemCount == position) {
                    return currentSection;
                }
                itemCount++;
            }
            currentSection++;
        }
        if (showExtraOptions) {
            itemCount++;
            for (SortOrder sortOption : SortOrder.values()) {
                if (itemCount == position) {
                    return currentSection;
                }
                itemCount++;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        // Returns a String[] in map order, which callers cast and index with a section id.
        return sections.keySet().toArray(new String[0]);
    }
}
