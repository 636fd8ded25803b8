// Stand-in for the platform: deletes the matching records.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Store.query(entity, filters)) {
            Store.delete(entity, o.getPkValue());
            n++;
        }
        return n;
    }
}
