/* Stand-in for the host platform: the rows of an entry (or of a query), a list of data entities. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient DynamicObjectType type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
