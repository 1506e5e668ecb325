/*
 * Describes an action offered to the user: a label, an icon and the Intent to launch, plus an
 * importance flag, a media filter and a key. Equality and hashing depend only on the key, so two
 * items with different intents but the same key are equal, and all items without a key are equal
 * to one another.
 */
package com.orange.fr.cloudorange.common.dto.item;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.orange.fr.cloudorange.common.model.MediaFilter;

public class ActionItem {

    private CharSequence displayName;
    private Intent intent;
    private Drawable icon;
    private boolean important;
    private MediaFilter filter;
    private String key;

    /**
     * important starts false; filter and key stay null until their setters are called.
     */
    public ActionItem(CharSequence displayName, Drawable icon, Intent intent) {
        super();
        this.displayName = displayName;
        this.intent = intent;
        this.icon = icon;
        setImportant(false);
    }

    public CharSequence getDisplayName() {
        return displayName;
    }

    public Intent getIntent() {
        return intent;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public void setFilter(MediaFilter filter) {
        this.filter = filter;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The hash comes from the key alone, which keeps it consistent with equals. A null key hashes
     * to 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass is never equal to an
        // ActionItem.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ActionItem other = (ActionItem) obj;
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Dereferences intent, so an item built with a null Intent throws NullPointerException
        // here.
        return "[ displayName : '" + displayName + "', intentToLauch : '" + intent.getAction() + "',package : '"
                + intent.getPackage() + "', important : " + important + ", filter : " + filter + " ]";
    }
}
