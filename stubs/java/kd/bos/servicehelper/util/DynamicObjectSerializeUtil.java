// Stand-in for the platform: data entities as JSON (references by pk).
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectSerializeUtil {
    /**
     * The type argument is ignored in this stub, and each object is written by its own type with
     * references reduced to their pk. The platform serializes by the type that is passed in.
     */
    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Object> l = new ArrayList<>();
        for (Object o : objects) {
            l.add(map((DynamicObject) o));
        }
        return JSON.toJSONString(l);
    }

    private static Map<String, Object> map(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(map(r));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            m.put(p.getName(), v);
        }
        return m;
    }
}
