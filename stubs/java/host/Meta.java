// Stand-in for the platform's metadata: one JSON file per form or entity under classpath metadata/.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();
    public final String id;
    public final DynamicObjectType type;
    private final JSONObject json, ops;
    private final Map<String, DynamicProperty> fields = new LinkedHashMap<>();
    private final Map<String, DynamicProperty[]> byLevel = new HashMap<>();

    public static synchronized Meta get(String id) {
        Meta m = CACHE.get(id);
        if (m == null) {
            m = new Meta(id);
            CACHE.put(id, m);
        }
        return m;
    }

    private Meta(String id) {
        this.id = id;
        json = read(id);
        String entity = json.getString("entity");
        if (entity != null && !entity.equals(id)) {
            Meta e = get(entity);
            type = e.type;
            ops = json.containsKey("operations") ? json.getJSONObject("operations") : e.ops;
        } else {
            type = new DynamicObjectType(id, json.getString("name"), null);
            type.add("id", "long", null, null);
            build(type, json);
            ops = json.getJSONObject("operations");
        }
        collect(type);
    }

    private static JSONObject read(String id) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + id);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void build(DynamicObjectType t, JSONObject j) {
        JSONObject f = j.getJSONObject("fields");
        if (f != null) {
            for (String k : f.keySet()) {
                JSONObject p = f.getJSONObject(k);
                t.add(k, p.getString("type"), p.getString("entity"), p.getString("default"));
            }
        }
        JSONObject e = j.getJSONObject("entries");
        if (e != null) {
            for (String k : e.keySet()) {
                JSONObject ej = e.getJSONObject(k);
                DynamicObjectType rows = t.add(k, "entry", null, null).getItemType();
                if (ej.getBooleanValue("tree")) {
                    rows.add("pid", "long", null, null);
                }
                build(rows, ej);
            }
        }
    }

    /** Every field and entry of the form by key; the first declared wins. */
    private void collect(DynamicObjectType t) {
        for (DynamicProperty p : t.getProperties()) {
            fields.putIfAbsent(p.getName().toLowerCase(), p);
            DynamicProperty e = p.getOwner().getParent();
            if (e != null) {
                DynamicProperty[] l = byLevel.computeIfAbsent(p.getName().toLowerCase(), k -> new DynamicProperty[2]);
                int sub = e.getOwner().getParent() == null ? 0 : 1;
                l[sub] = l[sub] == null ? p : l[sub];
            }
            if ("entry".equals(p.getType())) {
                collect(p.getItemType());
            }
        }
    }

    public DynamicProperty field(String key) {
        return fields.get(key.toLowerCase());
    }

    /** A key that an entry and a sub-entry both declare: a parent row means the sub-entry's, a row alone the entry's. */
    public DynamicProperty field(String key, int row, int parentRow) {
        DynamicProperty[] l = row < 0 ? null : byLevel.get(key.toLowerCase());
        DynamicProperty p = l == null ? null : l[parentRow >= 0 ? 1 : 0];
        return p == null ? field(key) : p;
    }

    /** The kind of a declared control (label, attachmentpanel, container, button, toolbar). */
    public String control(String key, boolean list) {
        JSONObject c = (list ? list() : json).getJSONObject("controls");
        return c == null ? null : c.getString(key);
    }

    public List<String> plugins(boolean list) {
        List<String> l = new ArrayList<>();
        JSONObject j = list ? list() : json;
        if (j.containsKey("plugins")) {
            l.addAll(j.getJSONArray("plugins").toJavaList(String.class));
        }
        return l;
    }

    public JSONObject op(String key) {
        return ops == null ? null : ops.getJSONObject(key);
    }

    public String filterController() {
        return json.getString("filterController");
    }

    public JSONObject list() {
        JSONObject l = json.getJSONObject("list");
        return l == null ? new JSONObject() : l;
    }
}
