// Stand-in for the platform's data model of a form: converts set values to the field's type and
// fires the form plug-ins' events.
package host;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class Model implements IDataModel {
    private final View view;
    DynamicObject data;
    private final Map<String, Integer> current = new HashMap<>();

    Model(View view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    DynamicProperty prop(String key) {
        DynamicProperty p = view.meta.field(key);
        if (p == null) {
            throw new IllegalArgumentException(view.meta.id + " has no field " + key);
        }
        return p;
    }

    private DynamicProperty prop(String key, int row, int parentRow) {
        return view.meta.field(prop(key).getName(), row, parentRow);
    }

    /** The entry holding a field, or null for a header field. */
    static DynamicProperty entryOf(DynamicProperty p) {
        return p.getOwner().getParent();
    }

    private DynamicObjectCollection rows(DynamicProperty entry, int parentRow) {
        DynamicProperty pe = entryOf(entry);
        if (pe == null) {
            return data.getDynamicObjectCollection(entry.getName());
        }
        DynamicObjectCollection ps = rows(pe, -1);
        int r = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(pe.getName());
        return r < ps.size() ? ps.get(r).getDynamicObjectCollection(entry.getName()) : new DynamicObjectCollection(entry.getItemType());
    }

    private int rowIndex(DynamicProperty p, int row) {
        DynamicProperty e = entryOf(p);
        return row >= 0 || e == null ? row : getEntryCurrentRowIndex(e.getName());
    }

    private DynamicObject row(DynamicProperty p, int row, int parentRow) {
        DynamicProperty e = entryOf(p);
        if (e == null) {
            return data;
        }
        DynamicObjectCollection c = rows(e, parentRow);
        int r = rowIndex(p, row);
        return r >= 0 && r < c.size() ? c.get(r) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    public Object getValue(String key, int row, int parentRow) {
        DynamicProperty p = prop(key, row, parentRow);
        DynamicObject r = row(p, row, parentRow);
        return r == null ? null : r.get(p.getName());
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicProperty p = prop(key, row, parentRow);
        DynamicObject r = row(p, row, parentRow);
        if (r == null) {
            return;
        }
        Object old = r.get(p.getName()), v = Store.convert(p, value);
        r.set(p.getName(), v);
        boolean same = Objects.equals(old, v) || old instanceof DynamicObject && v instanceof DynamicObject
                && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) v).getPkValue());
        if (!same) {
            PropertyChangedArgs a = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(r, Math.max(rowIndex(p, row), 0), old, v)});
            view.each(x -> x.propertyChanged(a));
        }
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(prop(entry), -1);
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection c = getEntryEntity(entry);
        c.addNew();
        return c.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] r = new int[count];
        for (int i = 0; i < count; i++) {
            r[i] = createNewEntryRow(entry);
        }
        return r;
    }

    public int insertEntryRow(String entry, int index) {
        DynamicObjectCollection c = getEntryEntity(entry);
        c.add(index, c.newRow());
        return index;
    }

    public void deleteEntryRow(String entry, int row) {
        DynamicProperty e = prop(entry);
        BeforeDeleteRowEventArgs b = new BeforeDeleteRowEventArgs(e, new int[]{row});
        view.each(x -> x.beforeDeleteRow(b));
        if (!b.isCancel()) {
            getEntryEntity(entry).remove(row);
            AfterDeleteRowEventArgs a = new AfterDeleteRowEventArgs(e, new int[]{row});
            view.each(x -> x.afterDeleteRow(a));
        }
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public void moveEntryRowUp(String entry, int row) {
        if (row > 0) {
            Collections.swap(getEntryEntity(entry), row, row - 1);
        }
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer i = current.get(entry.toLowerCase());
        return i == null ? 0 : i;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry.toLowerCase(), row);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * In this stub includeEntries is ignored and the same full object always comes back. In the
     * platform, the flag decides whether entry rows are loaded.
     */
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public DynamicObjectType getDataEntityType() {
        return data.getDynamicObjectType();
    }
}
