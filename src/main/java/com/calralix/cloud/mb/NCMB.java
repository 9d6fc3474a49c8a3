/*
 * Keeps the client's static state: the application context from initialize, the two keys and the
 * response-validation flag. On top of it sit the helpers: logging that accepts null messages, a
 * string cache with one file per key under the cache dir that checks age and can parse JSON, and
 * encoders that turn objects, dates, geo points and collections into the backend's JSON forms. It
 * also holds a JSON writer with sorted keys and an MD5 hex digest. Every cache method reads
 * currentContext, so initialize has to run first.
 */
package com.calralix.cloud.mb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

import android.content.Context;
import android.util.Log;

/**
 * The mobile-backend client's start, settings, log, key-value cache and JSON encoders.
 */
public class NCMB {

    /**
     * Log tag for this class's own cache messages.
     */
    private static final String TAG = "com.calralix.cloud.mb.NCMB";

    /**
     * The cached strings live in this directory under the context's cache dir, one file per key.
     */
    private static final String CACHE_DIR_NAME = "NCMBKeyValueCache";

    /**
     * The application key, sent and signed with every request.
     */
    public static String applicationKey = null;

    /**
     * The client key, the secret that signs the requests and checks the response signatures.
     */
    public static String clientKey = null;

    /**
     * When true, every response must carry a valid X-NCMB-Response-Signature.
     */
    public static boolean responseValidationFlag = false;

    /**
     * The cache helpers here and NCMBUser's preferences read this context; it stays null until
     * initialize stores it.
     */
    static Context currentContext = null;

    /**
     * Starts the client: keeps the application context for the cache and the stored user, and the
     * keys that sign every request.
     */
    public static void initialize(Context context, String applicationKey, String clientKey) {
        // Storing the application context keeps the static field from holding on to a passed
        // Activity.
        NCMB.currentContext = context.getApplicationContext();
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
    }

    static void logD(String tag, String message) {
        // String.valueOf makes a null message print as "null" instead of reaching Log as null.
        Log.d(tag, String.valueOf(message));
    }

    static void logW(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    static void logE(String tag, String message, Throwable e) {
        Log.e(tag, String.valueOf(message), e);
    }

    /**
     * Builds the path only; the directory is created by saveToKeyValueCache.
     */
    private static File getCacheDir() {
        return new File(currentContext.getCacheDir(), CACHE_DIR_NAME);
    }

    static void saveToKeyValueCache(String key, String value) {
        File dir = getCacheDir();
        // The directory may not exist yet, so it is made before each write; a failure here
        // surfaces as the IOException of the open below.
        dir.mkdirs();
        OutputStream out = null;
        try {
            // The key is used directly as the file name, and opening the file truncates any older
            // value.
            out = new FileOutputStream(new File(dir, key));
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write is only logged, so the caller cannot tell it from success.
            logE(TAG, "could not cache " + key, e);
        } finally {
            if (out != null) {
                try {
                    // Closing in finally releases the file even when the write threw.
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * @return the cached string, or null when there is none or it is older than maxAgeMillis.
     */
    static String loadFromKeyValueCache(String key, long maxAgeMillis) {
        File file = new File(getCacheDir(), key);
        // Age comes from the file's last-modified time. With maxAgeMillis 60000, a file written 90
        // s ago gives 90000 > 60000 and returns null, while one exactly 60000 ms old is still
        // served.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file length, and the loop is needed because read may
            // return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // If the file shrank meanwhile, read stops early and only the bytes read are
                // decoded.
                if (n == -1) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            logE(TAG, "could not read cache " + key, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * @return the cached JSONObject or JSONArray, or null when absent, too old or not JSON.
     */
    static Object jsonFromKeyValueCache(String key, long maxAgeMillis) {
        String raw = loadFromKeyValueCache(key, maxAgeMillis);
        if (raw == null) {
            return null;
        }
        try {
            // nextValue parses just the first value, so a cached plain string or number fails the
            // check below and counts as absent.
            Object value = new JSONTokener(raw).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value;
            }
        } catch (JSONException e) {
            // The corrupted file stays on disk; only a warning is logged.
            logW(TAG, "corrupted cache " + key);
        }
        return null;
    }

    static void clearFromKeyValueCache(String key) {
        // The delete result is ignored, so clearing an absent key does nothing.
        new File(getCacheDir(), key).delete();
    }

    static void clearCacheDir() {
        // listFiles gives null when the directory does not exist. Only the files in it are
        // deleted, and the directory itself stays.
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * A date as the backend holds it: {"__type":"Date","iso":"yyyy-MM-ddTHH:mm:ss.SSSZ"} in UTC.
     */
    static JSONObject dateToObject(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. With the zone
        // forced to GMT, epoch 0 becomes "1970-01-01T00:00:00.000Z".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        JSONObject object = new JSONObject();
        try {
            object.put("__type", "Date");
            object.put("iso", sdf.format(date));
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to keep callers free of it.
            throw new IllegalArgumentException(e.getMessage());
        }
        return object;
    }

    static JSONObject geoPointToObject(NCMBGeoPoint point) {
        JSONObject object = new JSONObject();
        try {
            object.put("__type", "GeoPoint");
            object.put("latitude", point.latitude);
            object.put("longitude", point.longitude);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return object;
    }

    static JSONObject geoPointToObjectWithinBox(NCMBGeoPoint southwest, NCMBGeoPoint northeast) {
        JSONObject object = new JSONObject();
        try {
            JSONArray box = new JSONArray();
            // The box always lists the southwest corner first, then the northeast one.
            box.put(geoPointToObject(southwest));
            box.put(geoPointToObject(northeast));
            object.put("$box", box);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return object;
    }

    /**
     * An NCMBObject becomes a pointer, a Date and a geo point their JSON objects, a collection a
     * JSON array of encoded values; anything else is returned as it is.
     */
    static Object maybeReferenceAndEncode(Object value) {
        if (value instanceof NCMBObject) {
            NCMBObject object = (NCMBObject) value;
            JSONObject pointer = new JSONObject();
            try {
                pointer.put("__type", "Pointer");
                pointer.put("className", object.className);
                // org.json's put with a null value leaves the key out, so an object without an id
                // gives a pointer without objectId.
                pointer.put("objectId", object.objectId);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            return pointer;
        } else if (value instanceof Date) {
            return dateToObject((Date) value);
        } else if (value instanceof NCMBGeoPoint) {
            return geoPointToObject((NCMBGeoPoint) value);
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(maybeReferenceAndEncode(item));
            }
            return array;
        }
        // Strings, numbers, booleans and JSON values pass through as they are.
        return value;
    }

    /**
     * ["a","b"] with "," gives "a,b", and an empty collection gives "".
     */
    static String join(Collection<String> items, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * JSON text with the keys of every object sorted, so equal values always give the same text.
     */
    static String toDeterministicString(Object value) throws JSONException {
        JSONStringer stringer = new JSONStringer();
        addToStringer(stringer, value);
        return stringer.toString();
    }

    private static void addToStringer(JSONStringer stringer, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // JSONObject's key order is not defined, so the keys are copied and sorted.
            // {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
            List<String> keys = new ArrayList<String>();
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            stringer.object();
            for (String key : keys) {
                stringer.key(key);
                addToStringer(stringer, object.get(key));
            }
            stringer.endObject();
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            stringer.array();
            for (int i = 0; i < array.length(); i++) {
                // Array elements keep their order; only object keys are reordered.
                addToStringer(stringer, array.get(i));
            }
            stringer.endArray();
        } else {
            // JSONStringer quotes and escapes strings, and writes numbers, booleans and
            // JSONObject.NULL as JSON literals.
            stringer.value(value);
        }
    }

    static String toMd5(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the byte unsigned, so %02x always gives two digits; the 16-byte
                // digest becomes 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so both exceptions are wrapped
            // unchecked rather than passed on.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
