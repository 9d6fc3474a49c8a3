/*
 * Sends a JSON body by HTTP POST with a new Apache client on each call, limiting how long it waits
 * to connect and to read. It returns the response with its body already buffered in memory. Any
 * exception is logged and becomes a null result, and the client's connection manager is shut down
 * whether the call succeeds or fails.
 */
package com.dralatec.highway.net;

import com.dralatec.DralatecUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * HTTP for the Highway services.
 */
public class NetUtils {

    private static final String TAG = "DRALATEC NetUtils";

    /**
     * Waits up to 15 s to open the connection and up to 30 s between bytes read (setSoTimeout); a
     * timeout throws, so the method returns null.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 15000;
    private static final int SOCKET_TIMEOUT_MILLIS = 30000;

    /**
     * POSTs the JSON to the URL.
     *
     * @return the response, its body already read so it can be read after the connection is
     * closed; null when no response arrived.
     */
    public static HttpResponse post(JSONObject jsonObject, String url) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);

        try {
            HttpPost httpPost = new HttpPost(url);
            StringEntity body = new StringEntity(jsonObject.toString(), "UTF-8");
            body.setContentType("application/json");
            httpPost.setEntity(body);

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The body is read into memory now because the finally block shuts the connection
                // down before the caller reads the response.
                response.setEntity(new BufferedHttpEntity(entity));
            }
            return response;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "No response from " + url + ": " + e);
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
