/*
 * Reads and changes the check state of list and grid views whose data comes from a CursorAdapter,
 * which may be wrapped in a StickyHeaderAdapter. Each call works out the view's kind in a fixed
 * order: ListView, then ItemChoiceSupport, and otherwise it casts the view to GridView. Reading
 * goes through collectPositions, which drops header and footer positions and, for sticky adapters,
 * passes each position through getWrappedPosition. Callers then move the adapter's cursor and take
 * column 0 as the item's value. Setting works the other way: a value is searched in column 0,
 * mapped with getListPosition and offset by the header count. Many methods leave the shared cursor
 * moved to a new row.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.views.ItemChoiceSupport;
import com.orange.fr.cloudorange.ext.astickyheader.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Has only static methods and holds no state besides a constant, so every result depends only on
 * the view passed in.
 */
public class ListViewCheckHelper {

    private static final String className = ListViewCheckHelper.class.getName();

    /**
     * Retourne l'adapter de curseur sous-jacent au adapter, que ce dernier
     * soit de type sticky ou non
     *
     * @param gridView grille en cours
     * @return adapter, renvoie null si gridView ou son adapter est null
     */
    private static CursorAdapter getCursorAdapter(AbsListView gridView) {

        CursorAdapter adapter = null;

        if (gridView!=null && gridView.getAdapter()!=null ) {

            // The adapter stays null when it is neither of these two types. The callers below use
            // it without a null check, so their views must carry one of these adapters.
            if (gridView.getAdapter() instanceof CursorAdapter) {

                adapter=(CursorAdapter) gridView.getAdapter();
            }
            else if (gridView.getAdapter() instanceof StickyHeaderAdapter){

                // The cast assumes the sticky adapter wraps a CursorAdapter; any other wrapped
                // type raises ClassCastException here.
                adapter=(CursorAdapter) ((StickyHeaderAdapter) gridView.getAdapter()).getWrappedAdapter();
            }
        }

        return adapter;
    }

    /**
     * Retourne l'ensemble des valeurs des items cochés
     *
     * @param gridView la grille à traiter
     * @return un tableau de String, vide si rien n'est coché
     */
    public static String[] getCheckedValues(AbsListView gridView) {

        String[] values;
        List<String> valuesList = new ArrayList<String>();
        String currentValue = null;

        if (gridView!=null && gridView.getAdapter()!=null) {

            CursorAdapter adapter = getCursorAdapter(gridView);
            SparseBooleanArray liste = getCheckedPositions(gridView);
            int headerCount = getHeaderCount(gridView);

            for (int i = 0; i < liste.size(); i++) {

                // The header count is removed to turn a view position into a cursor row. For
                // example, a ListView with one header and a checked position 3 passes
                // collectPositions (3 >= 1) and becomes row 2.
                int key = liste.keyAt(i) - headerCount;

                // Keys outside the cursor's rows are skipped, so a cursor that has changed since
                // the check was made cannot move out of range.
                if (key >= 0 && key < adapter.getCursor().getCount()) {

                    adapter.getCursor().moveToPosition(key);
                    if (adapter.getCursor().getCount() > 0)
                        currentValue = adapter.getCursor().getString(0);

                    // Null and empty column values are left out of the result.
                    if (currentValue != null && currentValue.length() > 0) {
                        valuesList.add(adapter.getCursor().getString(0));
                    }
                }
            }

            // The array follows ascending view positions, because SparseBooleanArray keeps its
            // keys sorted.
            values=valuesList.toArray(new String[0]);
        }
        else {

            values= new String[0];
        }

        return values;
    }

    /**
     * Coche les items à la position voulue
     * @param gridView     la grille en cours
     * @param values       ensemble des éléments à cocher
     */
    public static void setCheckedValues(AbsListView gridView, String[] values) {

        if (gridView!=null && gridView.getAdapter()!=null && values!=null) {

            CursorAdapter adapter = getCursorAdapter(gridView);
            int headerCount = getHeaderCount(gridView);

                // Each entry must be non-null, because value.equals is called on it. Values that
                // match no row are ignored.
                for (String value : values) {

                    boolean found = false;

                    // The scan stops at the first matching row, so when the same value appears in
                    // several rows, only the first one is checked.
                    for (int i = 0; i < adapter.getCount() && !found; i++) {

                        adapter.getCursor().moveToPosition(i);
                        if (value.equals(adapter.getCursor().getString(0))) {

                            int key = i;
                            // The cursor row is converted back to a list position before the
                            // header offset is added. For example, without a sticky adapter, row 2
                            // under one header checks position 3.
                            if (gridView.getAdapter() instanceof StickyHeaderAdapter)
                                key = ((StickyHeaderAdapter) gridView.getAdapter()).getListPosition(i);

                            setItemChecked(gridView, key + headerCount, true);
                            found = true;
                        }
                    }
                }

        }
    }

    /**
     * Retourne les positions cochées
     *
     * @return SparseBooleanArray active : les items checkés
     */
    @SuppressLint("NewApi")
    public static SparseBooleanArray getCheckedPositions(AbsListView gridView) {
        return collectPositions(gridView,true);
    }

    /**
     * Retourne les positions non cochées
     *
     * @return SparseBooleanArray active : les items non checkés
     */
    @SuppressLint("NewApi")
    public static SparseBooleanArray getUncheckedPositions(AbsListView gridView) {

        SparseBooleanArray inactives=collectPositions(gridView,false);
        return inactives;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static SparseBooleanArray collectPositions(AbsListView gridView, boolean checked) {

        // Returns a new array rather than the view's own, so callers can use it without changing
        // the view's state.
        SparseBooleanArray retour= new SparseBooleanArray();

        SparseBooleanArray actives=null;
        if (gridView instanceof ListView) {
            actives=((ListView)gridView).getCheckedItemPositions();
        }
        else if (gridView instanceof ItemChoiceSupport) {
            actives=((ItemChoiceSupport)gridView).getCheckedItemPositions();
        }
        else {
            // Any AbsListView that is not a ListView or an ItemChoiceSupport is cast to GridView,
            // so other view types raise ClassCastException.
            actives=((GridView)gridView).getCheckedItemPositions();
        }

        int headerCount = getHeaderCount(gridView);
        int footerCount = getFooterCount(gridView);

        // Only positions present in the view's check-state array are seen. An unchecked query
        // therefore reports only positions stored with an explicit false, not every row that lacks
        // a check.
        if (actives!=null) {

            for (int i=0;i< actives.size();i++) {

                int key=actives.keyAt(i);

                // Keeps positions in the range from headerCount up to, but not including, count
                // minus footerCount. For example, an adapter count of 12 with one header and one
                // footer keeps positions 1 through 10.
                if (key>=headerCount && key<gridView.getAdapter().getCount()-footerCount ) {

                    if (actives.get(key)==checked) {

                        // With a sticky adapter the stored key is in the wrapped adapter's
                        // numbering; otherwise it stays a raw view position that still includes
                        // headers.
                        if (gridView.getAdapter() instanceof StickyHeaderAdapter) {
                            key = ((StickyHeaderAdapter) gridView.getAdapter()).getWrappedPosition(key);
                        }

                        // The stored value always equals the requested state, so callers use only
                        // the keys.
                        retour.put(key, checked);
                    }
                }
            }
        }

        return retour;
    }

    /**
     * Coche ou décoche la ligne à la position donnée selon le type de la vue
     */
    @SuppressLint("NewApi")
    public static void setItemChecked(AbsListView gridView,int position, boolean checked) {

        // The position is in the view's own numbering, headers included.
        if (gridView instanceof ListView)
            ((ListView) gridView).setItemChecked(position, checked);
        else if (gridView instanceof ItemChoiceSupport)
            ((ItemChoiceSupport) gridView).setItemChecked(position, checked);
        else
            ((GridView)gridView).setItemChecked(position, checked);
    }

    /** retourne l'état de coche d'un élément
     */
    @TargetApi(11)
    public static boolean isItemChecked(AbsListView gridView, int position) {

        // Uses the same dispatch order as setItemChecked, so a null view falls through to the
        // GridView cast.
        return gridView instanceof ListView
                ? ((ListView)gridView).isItemChecked(position)
                :   gridView instanceof ItemChoiceSupport
                ?   ((ItemChoiceSupport)gridView).isItemChecked(position)
                :   ((GridView)gridView).isItemChecked(position);
    }

    public static void checkAllEnabled(AbsListView gridView) {

        if (gridView!=null) {

            // Requires a non-null adapter. The loop runs over the view's positions and only sets
            // checks, so disabled positions and positions that are already checked keep their
            // state.
            for (int i=0;i< gridView.getAdapter().getCount();i++) {

                if (gridView.getAdapter().isEnabled(i)) {
                    ListViewCheckHelper.setItemChecked(gridView,i,true);
                }
            }
        }
    }

    /**
     * Retourne le nombre de footers de la grid
     *
     * @return int
     */
    public static int getFooterCount(AbsListView gridView) {

        int footerCount = 0;

        // Only a ListView has headers or footers; any other view reports zero.
        if (gridView instanceof ListView)
            footerCount=((ListView) gridView).getFooterViewsCount();

        return footerCount;
    }

    /**
     * Retourne le nombre de headers de la grid
     *
     * @return int
     */
    public static int getHeaderCount(AbsListView gridView) {

        int headerCount = 0;

        if (gridView instanceof ListView)
            headerCount = ((ListView) gridView).getHeaderViewsCount();

        return headerCount;
    }

    /** Changement du mode de choix en fonction de l'objet
     */
    @SuppressLint("NewApi")
    public static void setChoiceMode(AbsListView gridView, int mode) {

        if (gridView!=null) {
            if (gridView instanceof ListView) {
                ((ListView) gridView).setChoiceMode(mode);
            }
            else if (gridView instanceof ItemChoiceSupport) {
                ((ItemChoiceSupport) gridView).setChoiceMode(mode);
            }
            else {
                ((GridView) gridView).setChoiceMode(mode);
            }
        }
    }

    @SuppressLint("NewApi")
    public static int getChoiceMode(AbsListView gridView) {

        // Returns -1 for a null view, which keeps it apart from the real choice modes.
        return gridView==null
                ?   -1
                :   gridView instanceof ListView
                ?   ((ListView) gridView).getChoiceMode()
                :   gridView instanceof ItemChoiceSupport
                ?   ((ItemChoiceSupport) gridView).getChoiceMode()
                :   ((GridView)gridView).getChoiceMode();
    }

    public static void setAdapter(AbsListView gridView, ListAdapter adapter) {
        // Unlike the other methods, this has no ItemChoiceSupport branch, so any view that is not
        // a ListView is cast to GridView.
        if (gridView instanceof ListView) {
            ((ListView)gridView).setAdapter(adapter);
        }
        else {
            ((GridView)gridView).setAdapter(adapter);
        }
    }

    /** Supprime la sélection
     */
    @SuppressLint("NewApi")
    public static void clearChoices(AbsListView gridView) {

        if (gridView!=null) {
            if (gridView instanceof ListView) {
                ((ListView) gridView).clearChoices();
            }
            else if (gridView instanceof ItemChoiceSupport) {
                ((ItemChoiceSupport) gridView).clearChoices();
            }
            else {
                ((GridView) gridView).clearChoices();
            }
        }
    }

    /**
     * Fournit dans une liste les objets checkés dans la grille
     *
     * @param gridView la grille en cours
     * @return la liste de CloudItem ou liste vide
     */
    public static List<CloudItem> getCheckedItems(AbsListView gridView) {

        List<CloudItem> values=new ArrayList<CloudItem>();
        CursorAdapter adapter = getCursorAdapter(gridView);

        if (gridView != null) {

            SparseBooleanArray active = getCheckedPositions(gridView);

            for (int i = 0; i < active.size(); i++) {

                // Keys from getCheckedPositions are passed straight to getItem, without removing
                // the header count as getCheckedValues does. Only results that are CloudItem
                // instances are kept.
                Object cloudItem = adapter.getItem(active.keyAt(i));
                if (cloudItem instanceof CloudItem) {
                    values.add((CloudItem) cloudItem);
                }
            }
        }

        return values;
    }

    /**
     * Fournit dans une liste les objets non checkés
     *
     * @param gridView la grille en cours
     * @return la liste de CloudItem ou liste vide
     */
    public static List<CloudItem> getCheckedItemsFiltered(AbsListView gridView, boolean allowDisabledElements) {

        List<CloudItem> values=new ArrayList<CloudItem>();
        CursorAdapter adapter = getCursorAdapter(gridView);

        if (gridView != null) {

            // Works on getUncheckedPositions, so only positions with an explicit false state are
            // returned. Each one then passes the isEnabled filter unless disabled elements are
            // allowed.
            SparseBooleanArray active = getUncheckedPositions(gridView);

            for (int i = 0; i < active.size(); i++) {

                if (allowDisabledElements || adapter.isEnabled(active.keyAt(i))) {

                    Object cloudItem = adapter.getItem(active.keyAt(i));
                    if (cloudItem instanceof CloudItem) {
                        values.add((CloudItem) cloudItem);
                    }
                }
            }
        }

        return values;
    }

    /**
     * Fournit la liste des lignes désactivées
     */
    private static List<Integer> getDisabledPositions(AbsListView gridView) {

        List<Integer> result= new ArrayList<Integer>();

        if (gridView!=null) {

            // The positions found here are in the cursor adapter's numbering, with no header
            // offset and no sticky mapping.
            ListAdapter adapter=getCursorAdapter(gridView);

            for (int i=0;i<adapter.getCount();i++) {

                if (!adapter.isEnabled(i)) {

                    result.add(i);
                }
            }
        }

        return result;
    }


    /**
     * Retourne l'ensemble des valeurs des items non cochés et désactivés
     *
     * @param gridView la grille à traiter
     * @return un tableau de String, vide si rien n'est trouvé
     */
    public static String[] getCheckedAndDisabledValues(AbsListView gridView) {

        String[] values;
        // The set merges values from both passes, so a row that is both unchecked and disabled
        // appears only once. The order of the returned array is not defined.
        Set<String> retour = new HashSet<String>();

        if (gridView!=null && gridView.getAdapter()!=null) {

            CursorAdapter adapter = getCursorAdapter(gridView);
            SparseBooleanArray liste = getUncheckedPositions(gridView);
            int headerCount = getHeaderCount(gridView);

            for (int i = 0; i < liste.size(); i++) {

                // The header offset is removed here in the same way as in getCheckedValues.
                int key = liste.keyAt(i)-headerCount;

                if (key < adapter.getCursor().getCount()) {

                    adapter.getCursor().moveToPosition(key);

                    String currentValue = adapter.getCursor().getString(0);

                    if (currentValue != null && currentValue.length() > 0) {
                        retour.add(adapter.getCursor().getString(0));
                    }
                }
            }

            // prise en compte des lignes disabled
            List<Integer> disabledPositions=getDisabledPositions(gridView);
            for (int i=0;i<disabledPositions.size();i++) {

                // Disabled positions are already cursor rows, so no header count is subtracted
                // here.
                int key = disabledPositions.get(i);
                if (key < adapter.getCursor().getCount()) {

                    adapter.getCursor().moveToPosition(key);

                    String currentValue = adapter.getCursor().getString(0);

                    if (currentValue != null && currentValue.length() > 0) {
                        retour.add(adapter.getCursor().getString(0));
                    }
                }
            }



            values= retour.toArray(new String[0]);
        }
        else {

            values= new String[0];
        }

        return values;
    }

    /**
     * Décoche les items à la position voulue
     * @param gridView  la grille en cours
     * @param values tableau des valeurs à décocher
     */
    public static void setUncheckedValues(AbsListView gridView, String[] values) {

        if (gridView!=null && gridView.getAdapter()!=null && values!=null) {

            CursorAdapter adapter = getCursorAdapter(gridView);
            int headerCount=getHeaderCount(gridView);

                for (String value : values) {

                    boolean found = false;

                    // This scan is bounded by the cursor's count, while setCheckedValues uses the
                    // adapter's count.
                    for (int i = 0; i < adapter.getCursor().getCount() && !found; i++) {

                        adapter.getCursor().moveToPosition(i);

                        if (value.equals(adapter.getCursor().getString(0))) {

                            // on ne décoche pas les items désactivés
                            if (adapter.isEnabled(i)){
                                int key = i;

                                if (gridView.getAdapter() instanceof StickyHeaderAdapter) {
                                    key=((StickyHeaderAdapter)gridView.getAdapter()).getListPosition(i);
                                }
                                // The header offset is added after the sticky mapping, which
                                // mirrors setCheckedValues.
                                setItemChecked(gridView, key+headerCount, false);
                            }
                            found = true;
                        }
                    }
                }
            }

    }


    /**
     * Retourne l'ensemble des items non cochés
     *
     * @param gridView la grille à traiter
     * @return un tableau de String, vide si rien n'est trouvé
     */
    public static String[] getUncheckedValues(AbsListView gridView) {

        String[] retour;

        if (gridView!=null && gridView.getAdapter()!=null) {

            CursorAdapter adapter = getCursorAdapter(gridView);

            SparseBooleanArray actives=getCheckedPositions(gridView);

            List<String> aRetour= new ArrayList<String>();
            int headerCount=getHeaderCount(gridView);
            int footerCount=getFooterCount(gridView);

            // Visits every cursor row and looks up its view position, which is the row plus the
            // header count. For example, with one header, row 0 is looked up at key 1.
            for (int i=0;i<adapter.getCount();i++) {

                // SparseBooleanArray.get returns false for missing keys, so rows that were never
                // touched count as unchecked.
                if (!actives.get(i+headerCount)) {

                    adapter.getCursor().moveToPosition(i);
                    String currentValue=adapter.getCursor().getString(0);

                    // Only null values are skipped here; unlike getCheckedValues, empty strings
                    // are kept.
                    if (currentValue!=null) {
                        aRetour.add(currentValue);
                    }
                }
            }
            // The array follows cursor row order.
            retour = aRetour.toArray(new String[0]);

        }
        else {

            retour= new String[0];
        }

        return retour;
    }
}
