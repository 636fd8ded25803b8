// Stand-in for the platform: loads records from the store (every field; select lists are not needed).
package kd.bos.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, filters).toArray(new DynamicObject[0]);
    }

    /** By pk (a Long or numeric text); null when missing. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.load(entity, pk);
    }

    /** The first match, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> l = Store.query(entity, filters);
        return l.isEmpty() ? null : l.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }
}
