// Host side of the platform stand-in: what the example and the tests use to play the platform
// and the user (reset, seed data and parameters, attachments, open forms, read what happened).
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class Host {
    static final Map<String, View> VIEWS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();
    private static final Map<String, BizService> SERVICES = new HashMap<>();
    private static final List<Object[]> FLOWS = new ArrayList<>();
    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    private static int pages;

    static {
        register("isc", "iscb", "IscFlowService", new IscFlowService());
    }

    /** A service reachable through DispatchServiceHelper.invokeBizService. */
    public interface BizService {
        Object invoke(String method, Object[] args);
    }

    /** Forgets all data, views, parameters and flow runs; the integration service is the stand-in. */
    public static synchronized void reset() {
        Store.reset();
        VIEWS.clear();
        PARAMS.clear();
        FLOWS.clear();
        NUMBERS.clear();
        SERVICES.clear();
        pages = 0;
        RequestContext.set(0, 0);
        register("isc", "iscb", "IscFlowService", new IscFlowService());
    }

    public static void setContext(long userId, long orgId) {
        RequestContext.set(userId, orgId);
    }

    /** The parameters of an app (by number, e.g. fxyz_draft), as SystemParamServiceHelper gives them. */
    public static void setAppParams(String app, Map<String, Object> params) {
        PARAMS.put(app, new HashMap<>(params));
    }

    public static Map<String, Object> appParams(String app) {
        Map<String, Object> m = PARAMS.get(app);
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }

    public static void register(String cloud, String app, String service, BizService impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    public static BizService service(String cloud, String app, String service) {
        BizService s = SERVICES.get(cloud + "/" + app + "/" + service);
        if (s == null) {
            throw new IllegalStateException("no service " + cloud + "/" + app + "/" + service);
        }
        return s;
    }

    /** Integration flow runs: {flow name, input list}. */
    public static List<Object[]> getFlowRuns() {
        return FLOWS;
    }

    public static synchronized String nextNumber(String entity) {
        int n = NUMBERS.merge(entity, 1, Integer::sum);
        return String.format("%s%05d", entity.replaceAll("(^|_)(.)[^_]*", "$2").toUpperCase(), n);
    }

    /** Saves a new record of the entity with the given field/value pairs (values as setValue takes them). */
    public static DynamicObject seed(String entity, Object... fieldValues) {
        DynamicObject o = Store.newObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            DynamicProperty p = o.getDynamicObjectType().getProperty((String) fieldValues[i]);
            if (p == null) {
                throw new IllegalArgumentException(entity + " has no property " + fieldValues[i]);
            }
            o.set(p.getName(), Store.convert(p, fieldValues[i + 1]));
        }
        Store.save(o);
        return o;
    }

    /**
     * Uploads a file to a saved bill's attachment panel: a file in the file service's folder and a
     * bos_attachment record. fromTemplate marks a file converted from a contract template.
     */
    public static Map<String, Object> addAttachment(String formId, Object pk, String panel, String name, byte[] bytes, boolean fromTemplate) {
        String uid = "rc-upload-" + Store.nextId();
        return attach(formId, pk, panel, uid, name, store(uid, name, bytes, fromTemplate));
    }

    /** Uploads on an open bill: to its record when saved, else to the page cache until it is saved. */
    public static Map<String, Object> addAttachment(View view, String panel, String name, byte[] bytes, boolean fromTemplate) {
        DynamicObject bill = view.getModel().getDataEntity();
        if (bill.getDataEntityState().getFromDatabase()) {
            return addAttachment(bill.getDataEntityType().getName(), bill.getPkValue(), panel, name, bytes, fromTemplate);
        }
        String uid = "rc-upload-" + Store.nextId(), path = store(uid, name, bytes, fromTemplate);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", uid);
        m.put("name", name);
        m.put("url", FileServiceFactory.getAttachmentFileService().getUrl(path));
        m.put("FFileId", path);
        String key = "TampAttCache" + view.getPageId(), cache = view.getPageCache().get(key);
        JSONObject j = cache == null ? new JSONObject() : JSON.parseObject(cache);
        if (!j.containsKey(panel)) {
            j.put(panel, new JSONArray());
        }
        j.getJSONArray(panel).add(m);
        view.getPageCache().put(key, j.toJSONString());
        return m;
    }

    private static String store(String uid, String name, byte[] bytes, boolean fromTemplate) {
        String path = "/" + (fromTemplate ? "lbht_contbilldoc" : "attachment") + "/" + uid + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(bytes)));
    }

    static Map<String, Object> attach(String formId, Object pk, String panel, String uid, String name, String path) {
        DynamicObject a = seed("bos_attachment", "fnumber", uid, "fattachmentname", name, "ffileid", path,
                "fbilltype", formId, "finterid", pk, "fattachmentpanel", panel);
        return attachmentMap(a);
    }

    public static Map<String, Object> attachmentMap(DynamicObject a) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", a.getString("fnumber"));
        m.put("name", a.getString("fattachmentname"));
        m.put("url", fs.getUrl(a.getString("ffileid")));
        m.put("attPkId", a.getPkValue());
        m.put("FFileId", a.getString("ffileid"));
        return m;
    }

    /** Opens a new bill or form. */
    public static View open(String formId) {
        return open(formId, null);
    }

    /** Opens a bill by pk (null: new). */
    public static View open(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return show(p, null);
    }

    /** Opens the list form of a base data. */
    public static ListView openList(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        return (ListView) show(p, null);
    }

    static View show(FormShowParameter p, View parent) {
        Meta m = Meta.get(p.getFormId());
        View v = p instanceof ListShowParameter ? new ListView(m, p, parent) : new View(m, p, parent);
        v.open();
        return v;
    }

    /** The last opened view of a form that is still open, or null. */
    public static View lastView(String formId) {
        View last = null;
        for (View v : VIEWS.values()) {
            if (v.meta.id.equals(formId)) {
                last = v;
            }
        }
        return last;
    }

    static synchronized String nextPageId() {
        return "page" + (++pages);
    }

    static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** A one-page PDF with the text, as a user would upload it. */
    public static byte[] pdf(String text) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
