package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN, not the real server: a plain stand-in for the game's Highway server (the server of
 * the DRALATEC game services), on a loopback port, for the tests and the example. It is not
 * shipped.
 *
 * Requests are JSON POSTs to base URL + relative path. Every body posted is kept, by path, for
 * received(path). Its own endpoints:
 * <ul>
 * <li>highway/connect: gives each device id ("deviceId") its own UID, of type device-only</li>
 * <li>highway/events: takes an event</li>
 * <li>highway/meta: takes meta-data ("meta"); each of its top-level names is then no longer
 * needed</li>
 * </ul>
 * Each of them answers "needed": the names set with setNeeded that it still lacks (meta-data
 * names, and "conversion.purchase.state" until an event brings "conversionStats").
 * Other endpoints are added with addEndpoint (e.g. by the DLC and Sync parts, in their own files).
 */
public class HighwayStandIn {

    /**
     * Answers one request to an endpoint.
     */
    public interface Endpoint {
        /**
         * @param request the JSON posted (an empty object when there was no body).
         * @param response the JSON answer, to fill.
         * @return the HTTP status.
         */
        int answer(JSONObject request, JSONObject response) throws Exception;
    }

    private static final String CONVERSION_STATE = "conversion.purchase.state";

    private final Map<String, Endpoint> mEndpoints = Collections.synchronizedMap(new HashMap<String, Endpoint>());
    private final Map<String, HttpHandler> mRawEndpoints = Collections.synchronizedMap(new HashMap<String, HttpHandler>());
    private final Map<String, List<JSONObject>> mReceived = new HashMap<String, List<JSONObject>>();
    private final Map<String, String> mUids = new HashMap<String, String>();
    private final Set<String> mNeeded = new LinkedHashSet<String>();
    private volatile boolean mRefuseGame = false;

    private HttpServer mServer;
    private ExecutorService mExecutor;

    public HighwayStandIn() {
        addEndpoint("highway/connect", new Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) throws Exception {
                String deviceId = request.optString("deviceId");
                synchronized (mUids) {
                    String uid = mUids.get(deviceId);
                    if (uid == null) {
                        uid = "uid-" + (mUids.size() + 1);
                        mUids.put(deviceId, uid);
                    }
                    response.put("uid", uid);
                }
                response.put("uidType", 0);
                response.put("socialConnect", false);
                putNeeded(response);
                return 200;
            }
        });
        addEndpoint("highway/events", new Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) throws Exception {
                JSONObject extra = request.optJSONObject("extra");
                if (extra != null && extra.has("conversionStats")) {
                    synchronized (mNeeded) {
                        mNeeded.remove(CONVERSION_STATE);
                    }
                }
                putNeeded(response);
                return 200;
            }
        });
        addEndpoint("highway/meta", new Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) throws Exception {
                synchronized (mNeeded) {
                    mNeeded.removeAll(namesOf(request.getJSONObject("meta")));
                }
                putNeeded(response);
                return 200;
            }
        });
    }

    /**
     * Starts serving on 127.0.0.1, on a free port.
     */
    public void start() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Highway stand-in can't start", e);
        }
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /**
     * @return "http://127.0.0.1:&lt;port&gt;/"
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * Answers the relative path (e.g. "dlc/files") with the endpoint, in place of any earlier one.
     */
    public void addEndpoint(String relPath, Endpoint endpoint) {
        mEndpoints.put(relPath, endpoint);
    }

    /**
     * Answers the relative path with a plain HTTP handler (e.g. for file downloads); nothing is
     * recorded for it.
     */
    public void addRawEndpoint(String relPath, HttpHandler handler) {
        mRawEndpoints.put(relPath, handler);
    }

    /**
     * @return the JSON bodies posted to the relative path so far, in order.
     */
    public List<JSONObject> received(String relPath) {
        synchronized (mReceived) {
            List<JSONObject> bodies = mReceived.get(relPath);
            return bodies == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(bodies);
        }
    }

    /**
     * While true, every request is refused with 403, as for a game that may not use the services.
     */
    public void setRefuseGame(boolean refuse) {
        mRefuseGame = refuse;
    }

    /**
     * Sets the names (meta-data names, or "conversion.purchase.state") that the server lacks and
     * answers in "needed" until they arrive. None at first.
     */
    public void setNeeded(String... names) {
        synchronized (mNeeded) {
            mNeeded.clear();
            Collections.addAll(mNeeded, names);
        }
    }

    private void putNeeded(JSONObject response) throws Exception {
        synchronized (mNeeded) {
            response.put("needed", new JSONArray(mNeeded));
        }
    }

    private static List<String> namesOf(JSONObject json) {
        List<String> names = new ArrayList<String>();
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        return names;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String relPath = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        HttpHandler raw = mRawEndpoints.get(relPath);
        if (raw != null && !mRefuseGame) {
            raw.handle(exchange);
            return;
        }

        int status;
        JSONObject response = new JSONObject();
        try {
            String body = readAll(exchange.getRequestBody());
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            synchronized (mReceived) {
                List<JSONObject> bodies = mReceived.get(relPath);
                if (bodies == null) {
                    bodies = new ArrayList<JSONObject>();
                    mReceived.put(relPath, bodies);
                }
                bodies.add(request);
            }

            Endpoint endpoint = mEndpoints.get(relPath);
            if (mRefuseGame) {
                status = 403;
                response.put("error", "this game may not use the services");
            } else if (endpoint == null) {
                status = 404;
                response.put("error", "no endpoint " + relPath);
            } else {
                status = endpoint.answer(request, response);
            }
        } catch (Exception e) {
            status = e instanceof org.json.JSONException ? 400 : 500;
            response = new JSONObject();
            try {
                response.put("error", String.valueOf(e));
            } catch (Exception ignored) {
                // a string always goes in
            }
        }

        byte[] bytes = response.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), "UTF-8");
    }
}
