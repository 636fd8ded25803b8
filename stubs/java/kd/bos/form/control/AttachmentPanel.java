// Stand-in for the platform: an attachment panel. A saved bill's attachments come from
// bos_attachment; a new bill's uploads from the page cache "TampAttCache" + pageId.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    public AttachmentPanel(IFormView view, String key) {
        super(view, key);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        DynamicObject bill = view.getModel().getDataEntity();
        if (bill.getDataEntityState().getFromDatabase()) {
            return AttachmentServiceHelper.getAttachments(bill.getDataEntityType().getName(), bill.getPkValue(), key);
        }
        List<Map<String, Object>> l = new ArrayList<>();
        String cache = view.getPageCache().get("TampAttCache" + view.getPageId());
        JSONArray a = cache == null ? null : JSON.parseObject(cache).getJSONArray(key);
        if (a != null) {
            for (Object o : a) {
                l.add((Map<String, Object>) o);
            }
        }
        return l;
    }
}
