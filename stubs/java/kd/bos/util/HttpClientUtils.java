// Stand-in for the platform: real HTTP from this machine (JSON post, GET with query, multipart).
package kd.bos.util;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class HttpClientUtils {
    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        return send("POST", url, headers, "application/json;charset=UTF-8",
                JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8), 0, 0);
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        StringBuilder u = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                u.append(u.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return send("GET", u.toString(), headers, null, null, 0, 0);
    }

    public static String postFormData(String url, Map<String, String> headers, List<FormDataEntity> parts,
                                      int connectTimeout, int readTimeout) throws IOException {
        String boundary = "----host" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (FormDataEntity p : parts) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.name + "\""
                    + (p.in == null ? "" : "; filename=\"" + p.fileName + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n");
            if (p.in == null) {
                write(out, p.value);
            } else {
                copy(p.in, out);
            }
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
        return send("POST", url, headers, "multipart/form-data; boundary=" + boundary, out.toByteArray(), connectTimeout, readTimeout);
    }

    private static String send(String method, String url, Map<String, String> headers, String type, byte[] body,
                               int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body);
                }
            }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    copy(i, b);
                }
            }
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
    }

    /** A text part, or a file part with its file name. */
    public static class FormDataEntity {
        private final String name, value, fileName;
        private final InputStream in;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
            this.fileName = null;
            this.in = null;
        }

        public FormDataEntity(String name, InputStream in, String fileName) {
            this.name = name;
            this.value = null;
            this.fileName = fileName;
            this.in = in;
        }
    }
}
