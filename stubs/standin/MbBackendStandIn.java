// Stand-in for the mobile backend at https://mb.api.cloud.calralix.com, which is not rebuilt. A JDK
// HttpsServer on 127.0.0.1:443 under the key store named by the system properties standin.keystore
// and standin.keystorePassword (the build makes it for that name; the test JVM resolves the name to
// loopback and trusts the certificate). It checks each request's signature with its client key
// (E401002 when wrong), refuses the session tokens it was told are expired (E401001), holds objects
// per class and answers the API version 2013-09-01:
//   GET  classes/<class> (users, roles, installations, push, files): {"results":[...]} filtered by
//        where (equality, $ne, $gt, $gte, $lt, $lte, $in, $nin, $exists, $or; any other operator is
//        answered E400001), with order, skip, limit, include and count=1
//   GET  classes/<class>/<objectId>: the object, or E404001
//   GET  files/<name>: the file's bytes; POST files/<name>: stores the multipart "file" part, with the
//        "acl" part, as a file object (fileName, mimeType, fileSize, acl)
// Every request's decoded parameters (query and form fields) are recorded, and every answer is signed
// with X-NCMB-Response-Signature as the client checks it. Compiled with the project, not shipped.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class MbBackendStandIn implements HttpHandler {
    public static final String DOMAIN = "mb.api.cloud.calralix.com";
    private static final String API_PATH = "/2013-09-01/";
    private static final String[][] RESERVED_PATHS = { { "users", "user" }, { "roles", "role" },
            { "installations", "installation" }, { "push", "push" }, { "files", "file" } };

    private final String applicationKey;
    private final String clientKey;
    private String responseKey;
    private HttpsServer server;
    private ExecutorService executor;
    private CountDownLatch hold;
    private final Map<String, List<JSONObject>> classes = new HashMap<String, List<JSONObject>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Set<String> expiredTokens = new HashSet<String>();
    private final List<JSONObject> received = new ArrayList<JSONObject>();

    /** A backend application with these keys; answers are signed with the client key. */
    public MbBackendStandIn(String applicationKey, String clientKey) {
        this.applicationKey = applicationKey;
        this.clientKey = clientKey;
        this.responseKey = clientKey;
    }

    public void start() throws Exception {
        char[] password = System.getProperty("standin.keystorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("standin.keystore"));
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        release();
        server.stop(0);
        executor.shutdownNow();
    }

    /** Stores a copy of the object in the class (e.g. "Hero", "user"); returns its objectId. */
    public synchronized String add(String className, JSONObject object) throws JSONException {
        JSONObject stored = new JSONObject(object.toString());
        if (!stored.has("objectId")) {
            stored.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        }
        String now = now();
        stored.put("createDate", now).put("updateDate", now);
        objects(className).add(stored);
        return stored.getString("objectId");
    }

    /** Stores a file as an upload would. */
    public synchronized void addFile(String name, byte[] data, String mimeType, JSONObject acl) throws JSONException {
        files.put(name, data);
        add("file", new JSONObject().put("fileName", name).put("mimeType", mimeType)
                .put("fileSize", data.length).put("acl", acl));
    }

    /** The stored file's bytes, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Every request so far: {"method","path","params":{decoded query and form fields}}. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<JSONObject>(received);
    }

    /** Requests carrying this session token are answered E401001 from now on. */
    public synchronized void expireSessionToken(String token) {
        expiredTokens.add(token);
    }

    /** Answers are signed with this key from now on; null sends them unsigned. */
    public synchronized void setResponseKey(String key) {
        responseKey = key;
    }

    /** The next request's answer waits until release() (or 30 s). */
    public synchronized void holdNextAnswer() {
        hold = new CountDownLatch(1);
    }

    public synchronized void release() {
        if (hold != null) {
            hold.countDown();
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            String hashData = hashData(method, path, query, exchange);
            JSONObject params = new JSONObject();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, Part> parts = new HashMap<String, Part>();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parts = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
                for (Part part : parts.values()) {
                    if (part.fileName == null) {
                        params.put(part.name, new String(part.data, "UTF-8"));
                    }
                }
            }
            CountDownLatch held;
            String signature = exchange.getRequestHeaders().getFirst("X-NCMB-Signature");
            String token = exchange.getRequestHeaders().getFirst("X-NCMB-Apps-Session-Token");
            boolean expired;
            synchronized (this) {
                received.add(new JSONObject().put("method", method).put("path", path).put("params", params));
                held = hold;
                hold = null;
                expired = expiredTokens.contains(token);
            }
            if (held != null) {
                held.await(30, TimeUnit.SECONDS);
            }
            Answer answer;
            if (signature == null || !applicationKey.equals(exchange.getRequestHeaders().getFirst("X-NCMB-Application-Key"))
                    || !sign(clientKey, hashData).equals(decode(signature))) {
                answer = error(401, "E401002", "Authentication error by header incorrect.");
            } else if (expired) {
                answer = error(401, "E401001", "Authentication error by header incorrect.");
            } else {
                answer = answer(method, path.substring(API_PATH.length()).split("/"), params, parts);
            }
            String key;
            synchronized (this) {
                key = responseKey;
            }
            if (key != null) {
                String signed = answer.signedText.length() > 0 ? hashData + "\n" + answer.signedText : hashData;
                String responseSignature = sign(key, signed);
                exchange.getResponseHeaders().add("X-NCMB-Response-Signature",
                        responseSignature.substring(0, responseSignature.length() - 1));
            }
            exchange.getResponseHeaders().add("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer.body);
            out.close();
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private Answer answer(String method, String[] segments, JSONObject params, Map<String, Part> parts) throws Exception {
        String className = null;
        int idIndex = 1;
        if (segments[0].equals("classes") && segments.length > 1) {
            className = segments[1];
            idIndex = 2;
        }
        for (String[] reserved : RESERVED_PATHS) {
            if (reserved[0].equals(segments[0])) {
                className = reserved[1];
            }
        }
        String id = segments.length > idIndex ? decode(segments[idIndex]) : null;
        if (className == null || segments.length > idIndex + 1) {
            return error(404, "E404001", "No such path.");
        }
        synchronized (this) {
            if (method.equals("GET") && className.equals("file") && id != null) {
                byte[] data = files.get(id);
                if (data == null) {
                    return error(404, "E404001", "No data available.");
                }
                return new Answer(200, data, find("file", "fileName", id).optString("mimeType", "application/octet-stream"), hex(data));
            } else if (method.equals("GET") && id != null) {
                JSONObject object = find(className, "objectId", id);
                return object == null ? error(404, "E404001", "No data available.") : json(200, object);
            } else if (method.equals("GET")) {
                return query(className, params);
            } else if (method.equals("POST") && className.equals("file") && id != null) {
                Part file = parts.get("file");
                Part acl = parts.get("acl");
                addFile(id, file.data, file.contentType,
                        acl == null ? new JSONObject() : new JSONObject(new String(acl.data, "UTF-8")));
                return json(201, new JSONObject().put("fileName", id).put("createDate", now()));
            }
        }
        return error(405, "E405001", "Request is not supported.");
    }

    private Answer query(String className, JSONObject params) throws Exception {
        JSONObject where = new JSONObject(params.optString("where", "{}"));
        List<JSONObject> results = new ArrayList<JSONObject>();
        try {
            for (JSONObject object : objects(className)) {
                if (matches(object, where)) {
                    results.add(new JSONObject(object.toString()));
                }
            }
        } catch (UnsupportedOperationException e) {
            return error(400, "E400001", "Unsupported query operator: " + e.getMessage());
        }
        if (params.has("order")) {
            final String[] order = params.getString("order").split(",");
            Collections.sort(results, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    for (String key : order) {
                        boolean descending = key.startsWith("-");
                        String field = descending ? key.substring(1) : key;
                        Integer c = compareValues(a.opt(field), b.opt(field));
                        if (c != null && c != 0) {
                            return descending ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        int count = results.size();
        int skip = Math.min(params.optInt("skip", 0), count);
        int limit = params.optInt("limit", -1);
        results = results.subList(skip, limit < 0 ? count : Math.min(count, skip + limit));
        JSONArray array = new JSONArray();
        for (JSONObject result : results) {
            if (params.has("include")) {
                for (String key : params.getString("include").split(",")) {
                    JSONObject pointer = result.optJSONObject(key);
                    if (pointer != null && "Pointer".equals(pointer.optString("__type"))) {
                        JSONObject target = find(pointer.getString("className"), "objectId", pointer.optString("objectId"));
                        if (target != null) {
                            result.put(key, new JSONObject(target.toString()).put("__type", "Object")
                                    .put("className", pointer.getString("className")));
                        }
                    }
                }
            }
            array.put(result);
        }
        JSONObject answer = new JSONObject().put("results", array);
        if (params.optInt("count", 0) == 1) {
            answer.put("count", count);
        }
        return json(200, answer);
    }

    private static boolean matches(JSONObject object, JSONObject where) throws JSONException {
        Iterator<String> keys = where.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object condition = where.get(key);
            if (key.equals("$or")) {
                boolean any = false;
                JSONArray alternatives = (JSONArray) condition;
                for (int i = 0; i < alternatives.length(); i++) {
                    any |= matches(object, alternatives.getJSONObject(i));
                }
                if (!any) {
                    return false;
                }
            } else if (key.startsWith("$")) {
                throw new UnsupportedOperationException(key);
            } else if (condition instanceof JSONObject && ((JSONObject) condition).keys().hasNext()
                    && ((JSONObject) condition).keys().next().startsWith("$")) {
                JSONObject operators = (JSONObject) condition;
                Iterator<String> names = operators.keys();
                while (names.hasNext()) {
                    String operator = names.next();
                    if (!test(object, key, operator, operators.get(operator))) {
                        return false;
                    }
                }
            } else if (!same(object.opt(key), condition)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(JSONObject object, String key, String operator, Object operand) {
        Object value = object.opt(key);
        if (operator.equals("$ne")) {
            return !same(value, operand);
        } else if (operator.equals("$exists")) {
            return object.has(key) == Boolean.TRUE.equals(operand);
        } else if (operator.equals("$in") || operator.equals("$nin")) {
            boolean found = false;
            JSONArray values = (JSONArray) operand;
            for (int i = 0; i < values.length(); i++) {
                found |= same(value, values.opt(i));
            }
            return found == operator.equals("$in");
        }
        Integer c = compareValues(value, operand);
        if (operator.equals("$gt")) {
            return c != null && c > 0;
        } else if (operator.equals("$gte")) {
            return c != null && c >= 0;
        } else if (operator.equals("$lt")) {
            return c != null && c < 0;
        } else if (operator.equals("$lte")) {
            return c != null && c <= 0;
        }
        throw new UnsupportedOperationException(operator);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        } else if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            Iterator<String> keys = x.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!same(x.opt(key), y.opt(key))) {
                    return false;
                }
            }
            return x.length() == y.length();
        } else if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            for (int i = 0; i < x.length(); i++) {
                if (!same(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return x.length() == y.length();
        }
        return a != null && a.equals(b);
    }

    /** Numbers, strings and dates ({"__type":"Date","iso":...}) compare; null for anything else. */
    private static Integer compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof JSONObject && b instanceof JSONObject && ((JSONObject) a).has("iso")) {
            return ((JSONObject) a).optString("iso").compareTo(((JSONObject) b).optString("iso"));
        }
        return null;
    }

    private List<JSONObject> objects(String className) {
        List<JSONObject> objects = classes.get(className);
        if (objects == null) {
            objects = new ArrayList<JSONObject>();
            classes.put(className, objects);
        }
        return objects;
    }

    private JSONObject find(String className, String key, String value) {
        for (JSONObject object : objects(className)) {
            if (value.equals(object.optString(key))) {
                return object;
            }
        }
        return null;
    }

    /** The text both sides sign: method, domain, path, then the sorted query and header pairs. */
    private static String hashData(String method, String path, String query, HttpExchange exchange) {
        List<String> pairs = new ArrayList<String>();
        if (query != null) {
            Collections.addAll(pairs, query.split("&"));
        }
        pairs.add("SignatureMethod=HmacSHA256");
        pairs.add("SignatureVersion=2");
        pairs.add("X-NCMB-Application-Key=" + exchange.getRequestHeaders().getFirst("X-NCMB-Application-Key"));
        pairs.add("X-NCMB-Timestamp=" + exchange.getRequestHeaders().getFirst("X-NCMB-Timestamp"));
        Collections.sort(pairs);
        StringBuilder sb = new StringBuilder(method + "\n" + DOMAIN + "\n" + path + "\n");
        for (String pair : pairs) {
            sb.append(pair).append("&");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /** Base64 of HMAC-SHA256, ending with a line feed as the client's encoder writes it. */
    private static String sign(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8"))) + "\n";
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return format.format(new Date());
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Answer json(int status, JSONObject json) throws Exception {
        String text = json.toString();
        return new Answer(status, text.getBytes("UTF-8"), "application/json", text);
    }

    private static Answer error(int status, String code, String message) throws Exception {
        return json(status, new JSONObject().put("code", code).put("error", message));
    }

    private static Map<String, Part> parseMultipart(byte[] body, String boundary) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        byte[] delimiter = ("--" + boundary.split(";")[0].replace("\"", "").trim()).getBytes("ISO-8859-1");
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, from);
            if (end < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), from);
            Part part = new Part();
            for (String header : new String(body, from, headersEnd - from, "ISO-8859-1").split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(header, "name");
                    part.fileName = attribute(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(13).trim();
                }
            }
            part.data = new byte[end - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, part.data, 0, part.data.length);
            parts.put(part.name, part);
            start = end;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        int at = header.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 4;
        return header.substring(from, header.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    private static class Answer {
        final int status;
        final byte[] body;
        final String contentType;
        final String signedText;

        Answer(int status, byte[] body, String contentType, String signedText) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
            this.signedText = signedText;
        }
    }
}
