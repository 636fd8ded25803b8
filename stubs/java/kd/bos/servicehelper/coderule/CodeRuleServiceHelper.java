// Stand-in for the platform: the next bill number of an entity.
package kd.bos.servicehelper.coderule;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return Host.nextNumber(entity);
    }
}
