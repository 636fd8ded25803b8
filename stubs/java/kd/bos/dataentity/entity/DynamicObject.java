// Stand-in for the platform: a record typed by its entity or entry; undeclared properties throw.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    DynamicObjectCollection owner;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            String d = p.getDefault();
            if (d == null || p.isRef()) {
                continue;
            }
            switch (p.getType()) {
                case "boolean": values.put(p.getName(), bool(d)); break;
                case "integer": values.put(p.getName(), num(d).intValue()); break;
                case "decimal": values.put(p.getName(), num(d)); break;
                default: values.put(p.getName(), d);
            }
        }
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return p;
    }

    public Object get(String name) {
        DynamicProperty p = prop(name);
        if ("seq".equals(p.getName()) && owner != null) {
            // seq is not stored. It is worked out from the row's position in its owning
            // collection, so the row at index 2 reads 3.
            return owner.indexOf(this) + 1;
        }
        Object v = values.get(p.getName());
        if (v == null && p.getItemType() != null) {
            v = new DynamicObjectCollection(p.getItemType());
            values.put(p.getName(), v);
        }
        return v == null ? p.empty() : v;
    }

    public void set(String name, Object value) {
        values.put(prop(name).getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        return num(get(name)).longValue();
    }

    public int getInt(String name) {
        return num(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return num(get(name));
    }

    public boolean getBoolean(String name) {
        return bool(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Loose number: a reference gives its pk, text is parsed, blank is 0. */
    public static BigDecimal num(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    /**
     * Only the from-database flag is kept in this stub. The platform's state also tracks changed
     * properties, and set never marks anything here.
     */
    public static class DataEntityState {
        private boolean fromDatabase;

        public boolean getFromDatabase() {
            return fromDatabase;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }
}
