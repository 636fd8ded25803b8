// Stand-in for the platform: plain saves, and the save operation.
package kd.bos.servicehelper.operation;

import host.Meta;
import host.Ops;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    /** Saves copies and fills the ids in the objects given, which are returned. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.save(o);
        }
        return objects;
    }

    public static void update(DynamicObject... objects) {
        save(objects);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return Ops.execute("save", Meta.get(entity), objects);
    }
}
