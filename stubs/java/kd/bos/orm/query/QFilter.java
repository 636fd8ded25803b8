// Stand-in for the platform: a filter on a property path (through references and entries: any
// row may match), compared loosely as stored data would be.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {
    private final String[] path;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.path = property.trim().split("\\.");
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Adds to this same filter and returns it. */
    public QFilter and(QFilter f) {
        ands.add(f);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject o) {
        if (!walk(o, 0)) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(o)) {
                return false;
            }
        }
        return true;
    }

    public static boolean test(QFilter[] filters, DynamicObject o) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean walk(Object cur, int i) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) cur) {
                if (walk(r, i)) {
                    return true;
                }
            }
            return false;
        }
        if (i == path.length) {
            return compare(cur);
        }
        if (!(cur instanceof DynamicObject)) {
            // an empty reference: only its id (0) can be asked for
            return compare(i == path.length - 1 && "id".equalsIgnoreCase(path[i]) ? 0L : null);
        }
        DynamicObject d = (DynamicObject) cur;
        DynamicProperty p = d.getDynamicObjectType().getProperty(path[i]);
        if (p == null && d.getDynamicObjectType().getProperty("fbasedataid") != null) {
            return walk(d.get("fbasedataid"), i);
        }
        Object v = d.get(path[i]);
        return walk(v == null && p.isRef() ? 0L : v, i + 1);
    }

    private boolean compare(Object v) {
        if ("in".equals(cp)) {
            Collection<?> c = value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
            for (Object x : c) {
                if (eq(v, x)) {
                    return true;
                }
            }
            return false;
        }
        boolean eq = eq(v, value);
        // Any operator other than "in", "!=" and "<>" is tested as plain equality in this stub, so
        // ">", "<" or "like" match only equal values, unlike the platform's QFilter, which
        // evaluates those comparisons in its query.
        return "!=".equals(cp) || "<>".equals(cp) ? !eq : eq;
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        return a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : a.equals(b);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return "true".equalsIgnoreCase(s) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }
}
