// Stand-in for the outside CA system: POST b2c/autoSign signs a registered document for one of its signers.
package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.*;

public class CAServer {
    private final HttpServer http;
    private final String appId;
    // document number -> signer credit code -> signed
    private final Map<String, Map<String, Boolean>> docs = new HashMap<>();

    public CAServer(String appId) throws IOException {
        this.appId = appId;
        http = QYSServer.start(this::handle);
    }

    // Ends with "/": the caller appends "b2c/autoSign" to CA_SIGN_URL directly.
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void registerDocument(String docNum, String... uscCodes) {
        Map<String, Boolean> signers = new LinkedHashMap<>();
        for (String code : uscCodes) {
            signers.put(code, false);
        }
        docs.put(docNum, signers);
    }

    public synchronized List<String> getSignedCodes(String docNum) {
        List<String> codes = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : docs.getOrDefault(docNum, Collections.<String, Boolean>emptyMap()).entrySet()) {
            if (e.getValue()) {
                codes.add(e.getKey());
            }
        }
        return codes;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        answer.put("statusCode", "400");
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        JSONObject req = "POST".equals(ex.getRequestMethod()) ? QYSServer.read(ex) : null;
        Map<String, Boolean> signers = req == null ? null : docs.get(req.getString("docNum"));
        String code = req == null ? null : req.getString("uscCode");
        if (req == null || !path.endsWith("/b2c/autoSign")) {
            answer.put("statusCode", "404");
            answer.put("statusMessage", "未知接口：" + ex.getRequestMethod() + " " + path);
        } else if (!appId.equals(req.getString("appId"))) {
            answer.put("statusCode", "401");
            answer.put("statusMessage", "appId无效");
        } else if (signers == null) {
            answer.put("statusMessage", "文档不存在：" + req.getString("docNum"));
        } else if (!signers.containsKey(code)) {
            answer.put("statusMessage", "非该文档签署方：" + code);
        } else if (signers.get(code)) {
            answer.put("statusMessage", "该签署方已签署：" + code);
        } else {
            signers.put(code, true);
            answer.put("statusCode", "200");
            answer.put("statusMessage", code + "已签署" + req.getString("docNum"));
        }
        QYSServer.reply(ex, answer);
    }
}
