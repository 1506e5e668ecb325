/*
 * Pairs an item's EligibilityState with a selected flag and a read-only flag.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.model.EligibilityState;

public class ItemStateDto
{
    private EligibilityState state;

    private boolean selected;
    /**
     * If readOnly is set to true, the current item is not editable
     */
    private boolean readOnly;

    public EligibilityState getState()
    {
        return state;
    }

    public void setState(EligibilityState state)
    {
        this.state = state;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /**
     * readOnly has no setter in this class, so through these methods it keeps its default of
     * false.
     */
    public boolean isReadOnly() {
        return readOnly;
    }
}
