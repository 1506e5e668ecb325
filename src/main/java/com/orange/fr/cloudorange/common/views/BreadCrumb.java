/*
 * Shows a folder path as one single-line text view in which the first name, the separators, and
 * the last name each get their own color. setFolders joins the folder names with a colored
 * separator, and setPath then recolors the first and last segments through HTML font tags. Colors
 * and the truncation mode are read from the BreadCrumb styleable attributes in the attribute-set
 * constructor, with resource colors as fallbacks.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.List;

/**
 * An implementation of the BreadCrumb component. this implementation shows
 * the folder path in a single colored text view.
 */
public class BreadCrumb extends LinearLayout {
    
    private static final AppLogger logger = AppLogger.forClass(BreadCrumb.class);

    private TextView textView = null;

    private String separator = " > ";
    private int linkColor;
    private int suffixColor;
    private int prefixColor;
    private int textColor;

    private TextUtils.TruncateAt truncateAt;

    /**
     * Instantiate this component
     */
    public BreadCrumb(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BreadCrumb, 0, 0);
        // Styleable indexes 4, 5, 7 and 3 give the separator, last-name, first-name and base text
        // colors. Names in the middle keep the base text color.
        linkColor = typedArray.getColor(4, context.getResources().getColor(R.color.orange));
        suffixColor = typedArray.getColor(5, context.getResources().getColor(R.color.white));
        prefixColor = typedArray.getColor(7, context.getResources().getColor(R.color.edit_text_grey));
        textColor = typedArray.getColor(3, context.getResources().getColor(R.color.edit_text_grey));

        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setTextColor(textColor);
        try {
            // Index 10 must name a TruncateAt constant. A missing value (null) or an unknown name
            // throws from valueOf, and either case falls back to MIDDLE.
            truncateAt = TextUtils.TruncateAt.valueOf(typedArray.getString(10));
        } catch (Exception e) {
            truncateAt = TextUtils.TruncateAt.MIDDLE;
        }

        typedArray.recycle();
    }

    public BreadCrumb(final Context context) {
        super(context);
        textView = new TextView(context);
        textView.setSingleLine(true);
    }

    /**
     * Folder names are joined with the HTML separator and there is no trailing separator. For
     * example, [Root, A, B] gives "Root<sep>A<sep>B", and an empty list gives "".
     */
    public String buildPath(List<FolderDto> folders) {
        String result = "";
        for (int i = 0; i < folders.size(); i++) {
            if (i != folders.size() - 1) {
                result += folders.get(i).getName() + getSeparatorHtml();
            }
            else {
                result += folders.get(i).getName();
            }
        }
        return result;
    }

    private TextView highlightText(TextView view) {
        String text = view.getText().toString();

        // The search uses the separator's full HTML markup, so it only matches separators that
        // buildPath inserted.
        int firstSlashIndex = text.indexOf(getSeparatorHtml());

        // With a separator after position 0, the first name is wrapped in the prefix color.
        // Otherwise (no separator, or text that starts with one) the whole text is wrapped in the
        // suffix color.
        if (firstSlashIndex > 0) {
            StringBuilder builder = new StringBuilder(text);
            text = builder.replace(0, firstSlashIndex, colorPrefix(text, firstSlashIndex)).toString();
        } else {
            text = "<font color = \"" + suffixColor + "\">" + text + "</font>";
        }

        int lastSlashIndex = text.lastIndexOf(getSeparatorHtml());
        int lastSlashEndIndex = getSeparatorHtml().length() + lastSlashIndex;

        // The last separator's index is looked up again after the prefix wrap, because the wrap
        // shifted every later position. The text after that separator is then wrapped in the
        // suffix color, giving for example "<prefix>Root</font><sep>A<sep><suffix>B</font>".
        if (lastSlashIndex > 0) {
            StringBuilder lastBuilder = new StringBuilder(text);
            text = lastBuilder.replace(lastSlashIndex, text.length(), 
            		getSeparatorHtml() + colorSuffix(text, lastSlashEndIndex)).toString();
        } 

        view.setText(Html.fromHtml(text));
        return view;
    }

    /**
     * This builds the path and shows it through setPath.
     */
    public void setFolders(List<FolderDto> folders) {
        this.removeAllViews();
        String path = buildPath(folders);
        setPath(path);
    }

    public void setPath(String path) {
        // Clearing the children first keeps the single shared text view from being added twice.
        this.removeAllViews();
        textView.setText(path);
        textView.setEllipsize(truncateAt);
        this.addView(highlightText(textView));
    }

    /**
     * The separator markup is rebuilt on every call from linkColor, so buildPath and highlightText
     * produce identical strings to match on.
     */
    public String getSeparatorHtml() {
        return "<font color = \"" + linkColor + "\">" + separator + "</font>";
    }

    /**
     * This wraps originalText from slashIndex through the end.
     */
    public String colorSuffix(String originalText, int slashIndex) {
        logger.debug("color : " + suffixColor);
        return "<font color = \"" + suffixColor + "\">" + originalText.substring(slashIndex)
                + "</font>";
    }

    /**
     * This wraps originalText from its start up to, but not including, slashIndex.
     */
    public String colorPrefix(String originalText, int slashIndex) {
        logger.debug("color : " + prefixColor);
        return "<font color = \"" + prefixColor + "\">" + originalText.substring(0, slashIndex)
                + "</font>";
    }

}
