/*
 * Keeps a count of successes and failures for one category and prints it as a small JSON object.
 */
package com.orange.fr.cloudorange.common.dto.report;

import java.io.Serializable;

public class Counter implements Serializable {

    public int ok;
    public int ko;

    public Counter() {
        super();

        this.ok = 0;
        this.ko = 0;
    }

    /**
     * For ok=3 and ko=1 this gives {"OK":3,"KO":1}, with no spaces and the keys in upper case.
     */
    public StringBuffer toJson() {
        StringBuffer json = new StringBuffer();
        json.append("{");
        json.append("\"OK\":").append(ok).append(",");
        json.append("\"KO\":").append(ko);
        json.append("}");

        return json;
    }

    /**
     * True once at least one result, either kind, has been counted.
     */
    public boolean hasResults() {
        return !((ok + ko) == 0);
    }
}
