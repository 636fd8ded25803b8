// Stand-in for the platform: the rows of an entry (or of a multi reference), a plain list.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A new row of this collection's type with a new id, not yet added. */
    public DynamicObject newRow() {
        DynamicObject o = new DynamicObject(type);
        o.set("id", Store.nextId());
        return o;
    }

    public DynamicObject addNew() {
        DynamicObject o = newRow();
        add(o);
        return o;
    }

    @Override
    public boolean add(DynamicObject o) {
        o.owner = this;
        return super.add(o);
    }

    @Override
    public void add(int index, DynamicObject o) {
        o.owner = this;
        super.add(index, o);
    }
}
