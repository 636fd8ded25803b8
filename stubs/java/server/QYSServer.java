// Stand-in for the outside e-signature service (QYS): public cloud and private deployment paths,
// signed requests, in-memory contracts, documents, signatories and actions.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.DigestUtils;

public class QYSServer {
    private static final List<String> PUBLIC = Arrays.asList("/v2/contract/draft", "/v2/document/addbyfile",
            "/v2/contract/send", "/v2/contract/shorturl", "/open/ssogateway", "/companyauth/pcpage");
    private static final List<String> PRIVATE = Arrays.asList("/v2/document/createbyurl", "/contract/createbycategory");

    private final HttpServer http;
    private final String token;
    private final String secret;
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, JSONObject> contracts = new LinkedHashMap<>();
    private final Map<String, JSONObject> documents = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long lastId = 3000000000000000000L;

    public QYSServer(String token, String secret) throws IOException {
        this.token = token;
        this.secret = secret;
        http = start(this::handle);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // Read accessors for the tests.
    public synchronized int getContractCount() {
        return contracts.size();
    }

    public synchronized JSONObject getContract(long contractId) {
        JSONObject c = contracts.get(String.valueOf(contractId));
        return c == null ? null : JSON.parseObject(c.toJSONString());
    }

    public synchronized String getStatus(long contractId) {
        JSONObject c = contracts.get(String.valueOf(contractId));
        return c == null ? null : c.getString("status");
    }

    public synchronized byte[] getDocumentBytes(long documentId) {
        return files.get(String.valueOf(documentId));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            checkSigned(ex, path);
            answer = answer(path, read(ex));
        } catch (Refusal r) {
            answer = new JSONObject();
            answer.put("code", r.code);
            answer.put("message", r.getMessage());
        } catch (RuntimeException e) {
            answer = new JSONObject();
            answer.put("code", "500");
            answer.put("message", String.valueOf(e));
        }
        reply(ex, answer);
    }

    private void checkSigned(HttpExchange ex, String path) {
        boolean priv = ex.getRequestHeaders().containsKey("x-qys-accesstoken");
        String pre = priv ? "x-qys-" : "x-qys-open-";
        String tok = ex.getRequestHeaders().getFirst(pre + "accesstoken");
        String ts = ex.getRequestHeaders().getFirst(pre + "timestamp");
        String nonce = ex.getRequestHeaders().getFirst(pre + "nonce");
        String sig = ex.getRequestHeaders().getFirst(pre + "signature");
        if (tok == null || nonce == null || sig == null || ts == null || !ts.matches("\\d+")) {
            throw new Refusal("1001", "缺少签名请求头");
        }
        if (!token.equals(tok)) {
            throw new Refusal("1001", "accesstoken无效");
        }
        String expected = DigestUtils.md5DigestAsHex((tok + secret + ts + nonce).getBytes(StandardCharsets.UTF_8));
        if (!expected.equalsIgnoreCase(sig)) {
            throw new Refusal("1001", "签名错误");
        }
        if (!nonces.add(nonce)) {
            throw new Refusal("1001", "nonce已使用");
        }
        if (priv ? PUBLIC.contains(path) : PRIVATE.contains(path)) {
            throw new Refusal("1002", "接口不属于" + (priv ? "私有部署" : "公有云") + "：" + path);
        }
    }

    private JSONObject answer(String path, JSONObject req) {
        JSONObject out = new JSONObject();
        out.put("code", "0");
        out.put("message", "SUCCESS");
        JSONObject result = new JSONObject();
        JSONObject c;
        JSONObject s;
        switch (path) {
            case "/v2/contract/draft":
                c = newContract(req, "DRAFT");
                if (c.getJSONArray("signatories").isEmpty()) {
                    throw new Refusal("1003", "signatories不能为空");
                }
                out.put("result", c);
                break;
            case "/v2/document/addbyfile":
                c = draft(contract(req));
                if (!(req.get("file") instanceof byte[]) || ((byte[]) req.get("file")).length == 0) {
                    throw new Refusal("1003", "file不能为空");
                }
                s = newDocument(need(req, "title"), need(req, "fileSuffix"), null);
                files.put(s.getString("id"), (byte[]) req.get("file"));
                attach(c, s);
                result.put("documentId", s.getLong("id"));
                out.put("result", result);
                break;
            case "/v2/contract/send":
                c = draft(contract(req));
                if (c.getJSONArray("documents").isEmpty()) {
                    throw new Refusal("1003", "合同没有文档");
                }
                Set<String> docs = ids(c.getJSONArray("documents"));
                Set<String> parties = ids(c.getJSONArray("signatories"));
                for (Object o : c.getJSONArray("signatories")) {
                    parties.addAll(ids(((JSONObject) o).getJSONArray("actions")));
                }
                JSONArray stampers = req.getJSONArray("stampers") == null ? new JSONArray() : req.getJSONArray("stampers");
                for (Object o : stampers) {
                    JSONObject st = (JSONObject) o;
                    if (!docs.contains(st.getString("documentId"))) {
                        throw new Refusal("1004", "文档不属于该合同：" + st.getString("documentId"));
                    }
                    String who = st.getString("actionId") != null ? st.getString("actionId") : st.getString("signatoryId");
                    if (!parties.contains(who)) {
                        throw new Refusal("1004", "签署动作或签署方不存在：" + who);
                    }
                }
                c.put("stampers", stampers);
                c.put("status", "SIGNING");
                break;
            case "/v2/contract/shorturl":
                c = open(contract(req));
                result.put("shorturl", signLink(c, signatory(c, null, need(req, "contact"))));
                out.put("result", result);
                break;
            case "/open/ssogateway":
                c = contract(req);
                result.put("pageUrl", getUrl() + "/page/" + need(req, "pageType") + "/" + c.getString("id")
                        + "?ticket=" + need(req, "ticket"));
                out.put("result", result);
                break;
            case "/companyauth/pcpage":
                JSONObject applicant = req.getJSONObject("applicant");
                if (applicant == null || StringUtils.isBlank(applicant.getString("contact"))) {
                    throw new Refusal("1003", "applicant.contact不能为空");
                }
                result.put("companyName", need(req, "companyName"));
                result.put("pageUrl", getUrl() + "/companyauth/" + nextId() + "?contact=" + applicant.getString("contact"));
                out.put("result", result);
                break;
            case "/contract/addsignatories":
                c = open(contract(req));
                JSONArray added = addSignatories(c, req.getJSONArray("signatories"));
                if (added.isEmpty()) {
                    throw new Refusal("1003", "signatories不能为空");
                }
                result.put("pageUrl", getUrl() + "/page/CONTRACT_DETAIL_PAGE/" + c.getString("id"));
                result.put("signatories", added);
                out.put("result", result);
                out.put("message", "已添加" + added.size() + "个签署方");
                break;
            case "/contract/signurl/v2":
                c = open(contract(req));
                out.put("signUrl", signLink(c, signatory(c, req.getString("tenantName"), contact(req))));
                break;
            case "/contract/signurl/send/v2":
                c = open(contract(req));
                s = signatory(c, req.getString("tenantName"), contact(req));
                out.put("message", "签署链接已发送至" + contact(s));
                break;
            case "/contract/finish":
                open(contract(req)).put("status", "FINISHED");
                break;
            case "/document/download":
                s = documents.get(need(req, "documentId"));
                if (s == null) {
                    throw new Refusal("1004", "文档不存在：" + req.getString("documentId"));
                }
                result.putAll(s);
                result.put("content", files.get(s.getString("id")));
                out.put("result", result);
                break;
            case "/contract/detail":
                out.put("contract", contract(req));
                break;
            case "/v2/document/createbyurl":
                s = newDocument(need(req, "title"), need(req, "fileType"), need(req, "url"));
                result.put("documentId", s.getLong("id"));
                out.put("result", result);
                break;
            case "/contract/createbycategory":
                String status = Boolean.TRUE.equals(req.getBoolean("send")) ? "SIGNING" : "DRAFT";
                List<JSONObject> docList = new ArrayList<>();
                for (Object id : req.getJSONArray("documents") == null ? new JSONArray() : req.getJSONArray("documents")) {
                    s = documents.get(String.valueOf(id));
                    if (s == null || s.get("contractId") != null) {
                        throw new Refusal("1004", "文档不存在或已属于其他合同：" + id);
                    }
                    docList.add(s);
                }
                if ("SIGNING".equals(status) && docList.isEmpty()) {
                    throw new Refusal("1003", "合同没有文档");
                }
                c = newContract(req, status);
                for (JSONObject d : docList) {
                    attach(c, d);
                }
                out.put("contractId", c.getLong("id"));
                break;
            default:
                throw new Refusal("404", "未知接口：" + path);
        }
        return out;
    }

    private JSONObject newContract(JSONObject req, String status) {
        JSONObject c = new JSONObject(true);
        c.put("id", nextId());
        c.put("subject", need(req, "subject"));
        c.put("bizId", req.getString("bizId"));
        c.put("status", status);
        c.put("signatories", new JSONArray());
        c.put("documents", new JSONArray());
        addSignatories(c, req.getJSONArray("signatories"));
        contracts.put(c.getString("id"), c);
        return c;
    }

    // Each signatory needs a tenant name and type, each action a type and name; all get ids.
    private JSONArray addSignatories(JSONObject c, JSONArray sigs) {
        JSONArray added = new JSONArray();
        for (Object o : sigs == null ? new JSONArray() : sigs) {
            JSONObject s = (JSONObject) o;
            need(s, "tenantName");
            need(s, "tenantType");
            s.put("id", nextId());
            s.put("contact", contact(s));
            if (s.getJSONArray("actions") == null) {
                s.put("actions", new JSONArray());
            }
            for (Object a : s.getJSONArray("actions")) {
                need((JSONObject) a, "type");
                need((JSONObject) a, "name");
                ((JSONObject) a).put("id", nextId());
            }
            added.add(s);
        }
        c.getJSONArray("signatories").addAll(added);
        return added;
    }

    private JSONObject newDocument(String title, String type, String url) {
        JSONObject d = new JSONObject(true);
        d.put("id", nextId());
        d.put("title", title);
        d.put("fileType", type);
        d.put("url", url);
        documents.put(d.getString("id"), d);
        return d;
    }

    private static void attach(JSONObject c, JSONObject d) {
        d.put("contractId", c.getLong("id"));
        c.getJSONArray("documents").add(d);
    }

    private JSONObject contract(JSONObject req) {
        JSONObject c = contracts.get(need(req, "contractId"));
        if (c == null) {
            throw new Refusal("1004", "合同不存在：" + req.getString("contractId"));
        }
        return c;
    }

    private static JSONObject draft(JSONObject c) {
        if (!"DRAFT".equals(c.getString("status"))) {
            throw new Refusal("1005", "合同不是草稿状态：" + c.getString("status"));
        }
        return c;
    }

    private static JSONObject open(JSONObject c) {
        if ("FINISHED".equals(c.getString("status"))) {
            throw new Refusal("1005", "合同已结束");
        }
        return c;
    }

    // The signatory named by tenant name, else by contact.
    private static JSONObject signatory(JSONObject c, String tenantName, String contact) {
        for (Object o : c.getJSONArray("signatories")) {
            JSONObject s = (JSONObject) o;
            if (tenantName != null ? tenantName.equals(s.getString("tenantName")) : contact != null && contact.equals(s.getString("contact"))) {
                return s;
            }
        }
        throw new Refusal("1004", "签署方不存在：" + (tenantName != null ? tenantName : contact));
    }

    private String signLink(JSONObject c, JSONObject s) {
        return getUrl() + "/s/" + c.getString("id") + "/" + s.getString("id");
    }

    private static String contact(JSONObject o) {
        JSONObject receiver = o.getJSONObject("receiver");
        return o.getString("contact") != null || receiver == null ? o.getString("contact") : receiver.getString("contact");
    }

    private static Set<String> ids(JSONArray arr) {
        Set<String> ids = new HashSet<>();
        for (Object o : arr) {
            ids.add(((JSONObject) o).getString("id"));
        }
        return ids;
    }

    private static String need(JSONObject req, String key) {
        String v = req.getString(key);
        if (StringUtils.isBlank(v)) {
            throw new Refusal("1003", key + "不能为空");
        }
        return v;
    }

    private long nextId() {
        return ++lastId;
    }

    static HttpServer start(HttpHandler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        s.start();
        return s;
    }

    // Query parameters plus the body: JSON, or multipart/form-data (a file part as byte[]).
    static JSONObject read(HttpExchange ex) throws IOException {
        JSONObject req = new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                req.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        byte[] body = buf.toByteArray();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                multipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), req);
            }
        } else if (body.length > 0) {
            req.putAll(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
        }
        return req;
    }

    private static void multipart(byte[] body, byte[] delim, JSONObject req) {
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int p = indexOf(body, delim, 0);
        while (p >= 0 && p + delim.length + 1 < body.length && body[p + delim.length] != '-') {
            int start = p + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                boolean file = Pattern.compile("\\bfilename=\"").matcher(head).find();
                req.put(name.group(1), file ? content : new String(content, StandardCharsets.UTF_8));
            }
            p = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void reply(HttpExchange ex, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Refusal extends RuntimeException {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
