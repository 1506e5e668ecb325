/*
 * An auto-complete field that holds several entries separated by ";" and offers suggestions for
 * the last entry only. On completion, the earlier entries are kept and a separator is added after
 * the chosen one.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class CustomAutoComplete extends AutoCompleteTextView {
    
    private String prefix = "";
    private String separator = ";";
    
    public CustomAutoComplete(Context context) {
        super(context);
        setThreshold(0);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(0);
    }

    public CustomAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setThreshold(0);
    }
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String trimmed = text.toString().trim();
        // Everything up to and including the last ";" is kept as the prefix. For example, "a;b;ca"
        // gives "a;b;", and text with no ";" gives "" because lastIndexOf returns -1 and -1 + 1 =
        // 0.
        prefix = trimmed.substring(0, trimmed.lastIndexOf(getSeparator())+1);

        String filterText = trimmed.substring(trimmed.lastIndexOf(getSeparator())+1);
        // Filtering only runs on a non-empty last entry, so text ending in ";" brings up no
        // suggestions.
        if (!TextUtils.isEmpty(filterText)) {
        	super.performFiltering(filterText, keyCode);
        }
    }

    @Override 
    protected void replaceText(CharSequence text) {
    	// The saved prefix is restored around the choice. For example, "a;b;" plus "carl" becomes
    	// "a;b;carl;".
    	super.replaceText(prefix + text + getSeparator());
    }

    /**
     * @return the separator
     */
    public String getSeparator() {
        return separator;
    }

}
