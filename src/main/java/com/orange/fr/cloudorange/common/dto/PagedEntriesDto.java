/*
 * Collects named, dated entries for one page, together with the page size and number, and makes
 * each entry convertible to and from a small JSON object. Entries can be created only by addEntry
 * or by Entry.fromJson, and getEntries returns the live list, so callers' changes show up here.
 */
package com.orange.fr.cloudorange.common.dto;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class PagedEntriesDto implements Serializable {

    /**
     * A LinkedList keeps entries in insertion order.
     */
    private List<Entry> entries = new LinkedList<>();
    private int pageSize;
    private int pageNumber;

    public void addEntry(final String name, final String date) {
        entries.add(new Entry(name, date));
    }

    public void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageNumber(final int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry implements Serializable {
        public String name;
        public String date;

        private Entry(final String name, final String date) {
            this.name = name;
            this.date = date;
        }

        /**
         * org.json's put drops a key whose value is null, so an entry with a null name or date
         * produces JSON that fromJson rejects.
         */
        public String toJson() throws JSONException {
            final JSONObject obj = new JSONObject();
            obj.put("name", name);
            obj.put("date", date);
            return obj.toString();
        }

        /**
         * getString throws JSONException when "name" or "date" is missing.
         */
        public static Entry fromJson(final String json) throws JSONException {
            final JSONObject obj = new JSONObject(json);
            final String name = obj.getString("name");
            final String date = obj.getString("date");
            return new Entry(name, date);
        }
    }
}
