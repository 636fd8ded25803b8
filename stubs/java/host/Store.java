// Stand-in for the platform's database: one in-memory table per entity, keyed by pk. Loads give
// detached copies (references resolved afresh); saves copy back, references kept by pk.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    private static long next = 100000;

    static synchronized void reset() {
        DATA.clear();
        next = 100000;
    }

    public static synchronized long nextId() {
        return ++next;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(Meta.get(entity).type);
    }

    /** Saves a copy; fills the ids of the object and its entry rows. */
    public static synchronized void save(DynamicObject o) {
        ids(o);
        table(o.getDataEntityType().getName()).put(o.getLong("id"), pack(o));
        o.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(DynamicObject.num(pk).longValue());
    }

    public static DynamicObject load(String entity, Object pk) {
        return load(entity, pk, new HashMap<>());
    }

    /** Loaded copies of the records matching every filter, in pk order of saving. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        Map<String, DynamicObject> memo = new HashMap<>();
        List<DynamicObject> out = new ArrayList<>();
        for (Long id : new ArrayList<>(table(entity).keySet())) {
            DynamicObject o = load(entity, id, memo);
            if (QFilter.test(filters, o)) {
                out.add(o);
            }
        }
        return out;
    }

    private static void ids(DynamicObject o) {
        if (o.getLong("id") == 0) {
            o.set("id", nextId());
        }
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            if ("entry".equals(p.getType())) {
                for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                    ids(r);
                }
            }
        }
    }

    private static DynamicObject pack(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDynamicObjectType());
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (p.getItemType() != null) {
                DynamicObjectCollection to = c.getDynamicObjectCollection(p.getName());
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    to.add(pack(r));
                }
            } else {
                c.set(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return c;
    }

    private static synchronized DynamicObject load(String entity, Object pk, Map<String, DynamicObject> memo) {
        long id;
        try {
            id = DynamicObject.num(pk).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
        String key = entity + "#" + id;
        if (memo.containsKey(key)) {
            return memo.get(key);
        }
        DynamicObject s = table(entity).get(id);
        if (s == null) {
            return null;
        }
        DynamicObject o = new DynamicObject(s.getDynamicObjectType());
        memo.put(key, o);
        unpack(s, o, memo);
        return o;
    }

    private static void unpack(DynamicObject s, DynamicObject o, Map<String, DynamicObject> memo) {
        for (DynamicProperty p : s.getDynamicObjectType().getProperties()) {
            Object v = s.get(p.getName());
            if (p.getItemType() != null) {
                DynamicObjectCollection to = o.getDynamicObjectCollection(p.getName());
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    DynamicObject c = new DynamicObject(r.getDynamicObjectType());
                    unpack(r, c, memo);
                    to.add(c);
                }
            } else {
                o.set(p.getName(), p.isRef() && v != null ? load(p.getRefEntity(), v, memo) : v);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    /** A value converted to a field's type, as the model's setValue does. */
    public static Object convert(DynamicProperty p, Object v) {
        switch (p.getType()) {
            case "basedata":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                return load(p.getRefEntity(), v);
            case "mulbasedata": {
                DynamicObjectCollection c = new DynamicObjectCollection(p.getItemType());
                Collection<?> items = v instanceof Object[] ? Arrays.asList((Object[]) v)
                        : v instanceof Collection ? (Collection<?>) v : new ArrayList<>();
                for (Object e : items) {
                    DynamicObject d = (DynamicObject) convert(p.getItemType().getProperty("fbasedataid"), e);
                    if (d != null && d.getDynamicObjectType().getProperty("fbasedataid") != null) {
                        d = d.getDynamicObject("fbasedataid");
                    }
                    if (d != null) {
                        c.addNew().set("fbasedataid", d);
                    }
                }
                return c;
            }
            case "text":
            case "combo":
                return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                        : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "boolean":
                return DynamicObject.bool(v);
            case "integer":
                return DynamicObject.num(v).intValue();
            case "long":
                return DynamicObject.num(v).longValue();
            case "decimal":
                return DynamicObject.num(v);
            case "date":
                return v instanceof Date || v == null ? v : new Date(DynamicObject.num(v).longValue());
            default:
                return v;
        }
    }
}
