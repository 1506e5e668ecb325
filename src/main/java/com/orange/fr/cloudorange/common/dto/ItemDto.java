/*
 * Serializable description of one item: an id, a path, the SelectionManager.SelectionAction
 * recorded for it, and the Universe it belongs to. Every field is a plain property with a getter,
 * a setter and no checks, so any of them may be null until set.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.support.SelectionManager;

import java.io.Serializable;

public class ItemDto implements Serializable
{

    private String id;
    private String path;
    private SelectionManager.SelectionAction type;
    private Universe universe;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public SelectionManager.SelectionAction getType()
    {
        return type;
    }

    public void setType(SelectionManager.SelectionAction type)
    {
        this.type = type;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public Universe getUniverse() {
        return universe;
    }

    public void setUniverse(final Universe universe) {
        this.universe = universe;
    }
}
