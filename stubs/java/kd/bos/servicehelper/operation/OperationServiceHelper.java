// Stand-in for the platform: runs an entity's operation on pks or objects.
package kd.bos.servicehelper.operation;

import host.Meta;
import host.Ops;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String key, String entity, Object[] pksOrObjects, OperateOption option) {
        return Ops.execute(key, Meta.get(entity), pksOrObjects);
    }
}
