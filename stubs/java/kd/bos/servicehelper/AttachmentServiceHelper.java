// Stand-in for the platform: a bill's attachments (records of bos_attachment).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    /** Per attachment: uid, name, url, attPkId (Long), FFileId (String). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panel) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (DynamicObject a : Store.query("bos_attachment", filter(formId, pk).and("fattachmentpanel", "=", panel))) {
            l.add(Host.attachmentMap(a));
        }
        return l;
    }

    public static void remove(String formId, Object pk, Object uid) {
        for (DynamicObject a : Store.query("bos_attachment", filter(formId, pk).and("fnumber", "=", uid))) {
            Store.delete("bos_attachment", a.getPkValue());
        }
    }

    private static QFilter filter(String formId, Object pk) {
        return new QFilter("fbilltype", "=", formId).and("finterid", "=", pk);
    }
}
