// Stand-in for the platform: queries on the store.
package kd.bos.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    /**
     * Fields are ignored here; the platform returns only those fields.
     */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> l = Store.query(entity, filters);
        return l.isEmpty() ? null : l.get(0);
    }
}
