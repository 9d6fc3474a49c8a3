package com.calralix.cloud.mb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines a query that is used to fetch NCMBObjects. The most common use case for this
 * is fetching objects that match a query from NCMB using #find.
 */
public class NCMBQuery<T extends NCMBObject> {
    /**
     * An enum that lets you specify the desired caching behavior for {@link #find}.
     *
     */
    public enum CachePolicy {
        /**
         * Query does not save in cache. Not interact with cache. Behave as normal when connect server.
         */
        IGNORE_CACHE,
        /**
         * Query from cache only.
         */
        CACHE_ONLY,
        /**
         * Query from server only.
         */
        NETWORK_ONLY,
        /**
         * Query first from cache, if can't connect again from server.
         */
        CACHE_ELSE_NETWORK,
        /**
         * Query first from server, if can't connect again from cache.
         */
        NETWORK_ELSE_CACHE,
        /**
         * First query from cache and call the callback, then query from server and
         * call the callback again.
         * This is effective use of this enum when cache query is done in UI thread.<br>
         * This caching strategy can not be used by calling {@link #find}, only can by
         * calling {@link #findInBackground}.
         */
        CACHE_THEN_NETWORK
    }

    private static final String TAG = "com.calralix.cloud.mb.NCMBQuery";
    private static final String WHERE_URL = "?";
    /**
     * This is the list of NCMBConnectionTasks that are associated with the query.
     */
    private LinkedList<CommonConnectionTask> taskList = null;
    private String localObjectId;
    private String className;
    private int limit;
    private int skip;
    private HashMap<String, Object> where;
    private ArrayList<String> include;
    private String order;
    private CachePolicy cachePolicy;
    private long maxCacheAge;

    /**
     * Attempts to cancel all remote functions included in the query.
     */
    public void cancel() {
        // This cancels every pending background task started by this query and clears the list.
        // Callbacks of tasks that already finished are not affected.
        if (taskList.size() != 0) {
            for (CommonConnectionTask ct : taskList) {
                ct.cancel(true);
            }
            taskList.clear();
        }
    }

    /**
     * Constructs a query for NCMBObjects of the given subclass.
     *
     * @param subclass
     *            The subclass of the object being queried for.
     */
    public NCMBQuery(Class<T> subclass) {
        this(NCMBObject.getClassName(subclass));
    }

    /**
     * Constructs a query for NCMBObjects of a given class.
     *
     * @param theClassName
     *            The name of the class to retrieve NCMBObjects for.
     */
    public NCMBQuery(String theClassName) {
        className = theClassName;
        // limit is only sent when it is 0 or more. skip is only sent when it is above 0, so its
        // default of 0 and any negative value both omit it.
        limit = -1; // negative limit means, do not send a limit
        skip = 0; // negative skip means, do not send a skip
        where = new HashMap<String, Object>();
        include = new ArrayList<String>();
        cachePolicy = CachePolicy.IGNORE_CACHE;
        // Long.MAX_VALUE means cached entries never expire unless setMaxCacheAge is called.
        maxCacheAge = Long.MAX_VALUE;

        taskList = new LinkedList<CommonConnectionTask>();
    }

    /**
     * Returns a query that is the or of the given queries.
     */
    public static <T extends NCMBObject> NCMBQuery<T> or(List<NCMBQuery<T>> queries) {
        List<NCMBQuery<? extends T>> queryList = new ArrayList<NCMBQuery<? extends T>>();
        String className = null;
        for (int i = 0; i < queries.size(); i++) {
            if (className != null && !queries.get(i).className.equals(className)) {
                throw new IllegalArgumentException(
                        "All of the queries in an or query must be on the same class ");
            }
            className = queries.get(i).className;
            queryList.add(queries.get(i));
        }

        if (queryList.size() == 0) {
            throw new IllegalArgumentException("Can't take an or of an empty list of queries");
        }
        NCMBQuery<T> value = new NCMBQuery<T>(className);
        return value.whereSatisfiesAnyOf(queryList);
    }

    /**
     * Make a URL using the specified URL and a JSONObject.
     */
    String makeWhereUrl(String url, JSONObject params) {
        StringBuffer sb = new StringBuffer();
        sb.append(url);

        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // "classname" is only an internal marker for cache keys and subqueries and is never
            // sent as a parameter.
            if (key.equals("classname")) {
                // No process to class names.
            } else {
                try {
                    sb.append(key).append("=")
                        .append(URLEncoder.encode(params.getString(key), "UTF-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                }
            }
        }
        // params always holds at least "classname", so length is never 0 here. When classname is
        // the only key, nothing was appended, and this delete removes the trailing '?' of the URL
        // rather than an '&'.
        if (params.length() > 0) {
            sb.delete(sb.length() -1, sb.length()); // Remove the last, '&'.
        }
        return sb.toString();
    }

    /**
     * This resets skip to -1 and replaces all where constraints with an objectId match,
     * permanently changing this query's state.
     */
    private JSONObject makeGetFindParam(String objectId) {
        setSkip(-1);
        where = new HashMap<String, Object>();
        where.put("objectId",  objectId);
        return getFindParams();
    }

    /**
     * Gets an object based on its objectId synchronously.
     *
     * @param objectId
     *            The id of the object that is being requested.
     * @throws NCMBException
     *            Throws an exception if the server returns an error. Be sure to wrap this call with
     *            a try/catch block.
     * @return The object with the given id.
     */
    public T get(String objectId) throws NCMBException {
        // CACHE_THEN_NETWORK needs two callbacks and so is only supported by the background
        // variants. NETWORK_ONLY and the fallback policies pass true so the network result is
        // saved under the cache key.
        switch (cachePolicy) {
        case IGNORE_CACHE:
            return getConnect(objectId, false);
        case CACHE_ONLY:
            return getFromCache(objectId);
        case NETWORK_ONLY:
            return getConnect(objectId, true);
        case CACHE_ELSE_NETWORK:
            // Any cache failure, whether a miss, an expired entry, the wrong type or corrupted
            // JSON, falls back to the network. A network failure then propagates to the caller.
            try {
                return getFromCache(objectId);
            } catch (NCMBException e) {
                return getConnect(objectId, true);
            }
        case NETWORK_ELSE_CACHE:
            try {
                return getConnect(objectId, true);
            } catch (NCMBException e) {
                return getFromCache(objectId);
            }
        case CACHE_THEN_NETWORK:
            throw new NCMBException("", "Can not be used unless an async method");
        default:
            throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
     }

    // This class proceeds regardless of the cache policy type.
    // Perform post processing by policy in the methods for exclusive access.
    private T getConnect(String objectId, boolean isSave) throws NCMBException {
        String url = getSearchUrl(className);
        url = url + "/" + objectId;
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKeyFromObjectId(objectId);
        }
        con.connect(cacheKey);
        NCMBException e = con.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + con.getResult(), e);
            throw e;
        }
        NCMBObject objectData = null;
        try {
            JSONObject resultObj= new JSONObject(con.getResult());
            objectData = convertGetResponse(resultObj);
        } catch (JSONException jsonEx) {
            throw new NCMBException(jsonEx);
        }
        return (T) objectData;
    }

    /**
     * A missing or expired entry, a non-object entry, and entries that fail to parse all become
     * NCMBException. This lets the fallback policies catch them uniformly.
     */
    private T getFromCache(String objectId) throws NCMBException {
            String cacheKey = getCacheKeyFromObjectId(objectId);
            Object cached = NCMB.jsonFromKeyValueCache(cacheKey, maxCacheAge);
            if (cached == null) {
                throw new NCMBException("", "results not cached");
            } else if (!(cached instanceof JSONObject)) {
                throw new NCMBException("", "the cache contains the wrong datatype");
            }
            JSONObject object = (JSONObject) cached;
            try {
                NCMBObject objectData = convertGetResponse(object);
                return (T) objectData;
            } catch (JSONException e) {
                throw new NCMBException("", "the cache contains corrupted json");
            }
    }

    /**
     * Gets an object based on its objectId from a background thread.
     *
     * @param objectId
     *            The id of the object that is being requested.
     * @param callback
     *            The callback function
     */
    public void getInBackground(String objectId, final GetCallback<T> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        switch (cachePolicy) {
        case IGNORE_CACHE:
            getInBackgroundConnect(objectId, callback, false, false);
            break;
        case CACHE_ONLY:
            try {
                callback.internalDone(getFromCache(objectId), null);
            } catch (NCMBException e) {
                callback.internalDone(null, e);
            }
            break;
        case NETWORK_ONLY:
            getInBackgroundConnect(objectId, callback, false, true);
            break;
        case CACHE_ELSE_NETWORK:
            try {
                callback.internalDone(getFromCache(objectId), null);
            } catch (NCMBException e) {
                getInBackgroundConnect(objectId, callback, false, true);
            }
            break;
        case NETWORK_ELSE_CACHE:
            getInBackgroundConnect(objectId, callback, true, true);
            break;
        case CACHE_THEN_NETWORK:
            // The cache result or cache error is delivered first, then the network request is
            // started. The callback therefore runs twice, and the first call may carry an error
            // even when the network call later succeeds.
            try {
                callback.internalDone(getFromCache(objectId), null);
            } catch (NCMBException e) {
                callback.internalDone(null, e);
            }
            // This call runs whether or not the cache lookup succeeded.
            getInBackgroundConnect(objectId, callback, false, true);
            break;
        default:
            throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    // This class proceeds regardless of the cache policy type.
    // Perform post processing by policy in the methods for exclusive access.
    private void getInBackgroundConnect(final String objectId, final GetCallback<T> callback,
            final boolean nextCache, boolean isSave) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        String url = getSearchUrl(className);
        url = url + "/" + objectId;

        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKeyFromObjectId(objectId);
        }
        localObjectId = objectId;
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(con, new CommonConnectionCallback() {
            @Override
             void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                if (nextCache && e != null) {
                    if (callback != null) {
                        try {
                            callback.internalDone(getFromCache(objectId), null);
                        } catch (NCMBException ex) {
                            callback.internalDone(null, ex);
                        }
                    }
                } else {
                    NCMBObject objectData = null;
                    try {
                        if (e == null) {
                            JSONObject resultObj = new JSONObject(result);
                            objectData = convertGetResponse(resultObj);
                        }
                    } catch (JSONException jsonEx) {
                        e = new NCMBException(jsonEx);
                    }
                    callback.internalDone(objectData, e);
                }
                // Finished tasks remove themselves from taskList, so cancel() only sees tasks
                // still running.
                taskList.remove(task);
            };
        }, cacheKey);
        // The task is added to taskList before it runs, so cancel() can reach it even if it has
        // not completed yet.
        taskList.add(task);
        task.execute();
    }

    // This class proceeds regardless of the cache policy type.
    // Perform post processing by policy in the methods for exclusive access.
    private List<T> findConnect(boolean isSave) throws NCMBException {
        String url = getSearchUrl(className);
        url = url + WHERE_URL;
        JSONObject param = getFindParams();
        url = makeWhereUrl(url, param);
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }
        con.connect(cacheKey);
        NCMBException e = con.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + con.getResult(), e);
            throw e;
        }
        List<T> resultList = null;
        try {
            JSONObject resultObj = new JSONObject(con.getResult());
            resultList = convertFindResponse(resultObj);
        } catch (JSONException jsonEx) {
            throw new NCMBException(jsonEx);
        }
        return resultList;
    }

    /**
     * Network request process of find query.
     * @param callback callback
     * @param nextCache before requesting, If load to cache. (true is cache load after this request)
     * @param isSave If save to cache.
     */
    private void findInBackgroundConnect(final FindCallback<T> callback, final boolean nextCache, boolean isSave) {
        String url = getSearchUrl(className);
        url = url + WHERE_URL;
        JSONObject param = getFindParams();
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }
        url = makeWhereUrl(url, param);
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(con, new CommonConnectionCallback() {
            @Override
             void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                if (nextCache && e != null) {
                    if (callback != null) {
                        try {
                            callback.internalDone(findFromCache(), null);
                        } catch (NCMBException ex) {
                            callback.internalDone(null, ex);
                        }
                    }
                } else {
                    List<T> resultList = null;
                    try {
                        if (e == null) {
                            JSONObject resultObj = new JSONObject(result);
                            resultList = convertFindResponse(resultObj);
                        }
                    } catch (JSONException jsonEx) {
                        e = new NCMBException(jsonEx);
                    }
                    callback.internalDone(resultList, e);
                }
                taskList.remove(task);
            }
        }, cacheKey);
        taskList.add(task);
        task.execute();
    }

    private List<T> findFromCache() throws NCMBException {
        String cacheKey = getCacheKey();
        Object cached = NCMB.jsonFromKeyValueCache(cacheKey, maxCacheAge);
        if (cached == null) {
            throw new NCMBException("", "results not cached");
        } else if (!(cached instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains the wrong datatype");
        }
        JSONObject object = (JSONObject) cached;
        try {
            return convertFindResponse(object);
        } catch (JSONException e) {
            throw new NCMBException("", "the cache contains corrupted json");
        }
    }

    /**
     * Retrieves a list of NCMBObjects that satisfy this query synchronously.
     *
     * @throws NCMBException
     *            Throws an exception if the server returns an error. Be sure to wrap this call with
     *            a try/catch block.
     * @return A list of all objects matching the query. If there are no matching objects, an empty
     *         list will be returned.
     */
    public List<T> find() throws NCMBException {
        switch (cachePolicy) {
        case IGNORE_CACHE:
            return findConnect(false);
        case CACHE_ONLY:
            return findFromCache();
        case NETWORK_ONLY:
            return findConnect(true);
        case CACHE_ELSE_NETWORK:
            try {
                return findFromCache();
            } catch (NCMBException e) {
                return findConnect(true);
            }
        case NETWORK_ELSE_CACHE:
            try {
                return findConnect(true);
            } catch (NCMBException e) {
                return findFromCache();
            }
        case CACHE_THEN_NETWORK:
            throw new NCMBException("", "Can not be used unless an async method");
        default:
            throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * Retrieves a list of NCMBObjects that satisfy this query from a background thread.
     * Use this version when you are from foreground thread, such as en enterprise that displayed
     * immediately of UI.
     *
     * @param callback
     *            The callback method.
     */
    public void findInBackground(final FindCallback<T> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        switch (cachePolicy) {
        case IGNORE_CACHE:
            findInBackgroundConnect(callback, false, false);
            break;
        case CACHE_ONLY:
            try {
                callback.internalDone(findFromCache(), null);
            } catch (NCMBException e) {
                callback.internalDone(null, e);
            }
            break;
        case NETWORK_ONLY:
            findInBackgroundConnect(callback, false, true);
            break;
        case CACHE_ELSE_NETWORK:
            try {
                callback.internalDone(findFromCache(), null);
            } catch (NCMBException e) {
                findInBackgroundConnect(callback, false, true);
            }
            break;
        case NETWORK_ELSE_CACHE:
            findInBackgroundConnect(callback, true, true);
            break;
        case CACHE_THEN_NETWORK:
            try {
                callback.internalDone(findFromCache(), null);
            } catch (NCMBException e) {
                callback.internalDone(null, e);
            }
            findInBackgroundConnect(callback, false, true);
            break;
        default:
            throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * This sets the query's own limit to 1 for the first-object request. Its callers put the
     * query's limit back once they have the cache key, which is computed with limit=1 too.
     */
    private JSONObject makeGetFirstFindParam() {
        setLimit(1);
        return getFindParams();
    }

    /**
     * Retrieves the first object of this query.
     *
     * @throws NCMBException
     *            Throws an exception if the server returns an error. Be sure to wrap this call with
     *            a try/catch block.
     * @return The first object that matches the query, or null if none exists.
     */
    public T getFirst() throws NCMBException {
        switch (cachePolicy) {
        case IGNORE_CACHE:
            return getFirstConnect(false);
        case CACHE_ONLY:
            return getFirstFromCache();
        case NETWORK_ONLY:
            return getFirstConnect(true);
        case CACHE_ELSE_NETWORK:
            try {
                return getFirstFromCache();
            } catch (NCMBException e) {
                return getFirstConnect(true);
            }
        case NETWORK_ELSE_CACHE:
            try {
                return getFirstConnect(true);
            } catch (NCMBException e) {
                return getFirstFromCache();
            }
        case CACHE_THEN_NETWORK:
            throw new NCMBException("", "Can not be used unless an async method");
        default:
            throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    private T getFirstConnect(boolean isSave) throws NCMBException {
        String url = getSearchUrl(className);
        url = url + WHERE_URL;
        int queryLimit = limit;
        JSONObject param = makeGetFirstFindParam();
        url = makeWhereUrl(url, param);
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }
        setLimit(queryLimit);
        con.connect(cacheKey);
        NCMBException e = con.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + con.getResult(), e);
            throw e;
        }
        List<T> resultList = null;
        try {
            JSONObject resultObj = new JSONObject(con.getResult());
            resultList = convertFindResponse(resultObj);
        } catch (JSONException jsonEx) {
            throw new NCMBException(jsonEx);
        }
        // An empty result gives null rather than an exception, so in NETWORK_ELSE_CACHE an empty
        // server result does not fall back to the cache.
        return resultList.size() != 0 ? resultList.get(0) : null;
    }

    /**
     * setLimit(1) is called before computing the key so that the key matches the one
     * getFirstConnect saved under, since makeGetFirstFindParam also sets limit to 1. The query's
     * own limit is put back right after.
     */
    private T getFirstFromCache() throws NCMBException {
        int queryLimit = limit;
        setLimit(1);
        String cacheKey = getCacheKey();
        setLimit(queryLimit);
        Object cached = NCMB.jsonFromKeyValueCache(cacheKey, maxCacheAge);
        if (cached == null) {
            throw new NCMBException("", "results not cached");
        } else if (!(cached instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains hte wrong datatype");
        }
        JSONObject object = (JSONObject) cached;
        try {
            List<T> resultList = convertFindResponse(object);
            return resultList.size() != 0 ? resultList.get(0) : null;
        } catch (JSONException e) {
            throw new NCMBException("", "the cache contains corrupted json");
        }
    }

    /**
     * Retrieves the first object of this query from a background thread. Use this version when you are
     * from foreground thread, such as en enterprise that displayed immediately of UI.
     *
     * @param callback
     *            The callback method.
     */
    public void getFirstInBackground(final GetCallback<T> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        switch (cachePolicy) {
        case IGNORE_CACHE:
            getFirstInBackgroundConnect(callback, false, false);
            break;
        case CACHE_ONLY:
            try {
                callback.internalDone(getFirstFromCache(), null);
            } catch (NCMBException e) {
                callback.internalDone(null, e);
            }
            break;
        case NETWORK_ONLY:
            getFirstInBackgroundConnect(callback, false, true);
            break;
        case CACHE_ELSE_NETWORK:
            try {
                callback.internalDone(getFirstFromCache(), null);
            } catch (NCMBException e) {
                getFirstInBackgroundConnect(callback, false, true);
            }
            break;
        case NETWORK_ELSE_CACHE:
            getFirstInBackgroundConnect(callback, true, true);
            break;
        case CACHE_THEN_NETWORK:
            try {
                callback.internalDone(getFirstFromCache(), null);
            } catch (NCMBException e) {
                callback.internalDone(null, e);
            }
            getFirstInBackgroundConnect(callback, false, true);
            break;
        default:
            throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * Network request process.
     * @param callback callback
     * @param nextCache before requesting, If load to cache. (true is cache load after this request)
     * @param isSave If save to cache.
     */
    public void getFirstInBackgroundConnect(final GetCallback<T> callback,
            final boolean nextCache, boolean isSave) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        String url = getSearchUrl(className);
        url = url + WHERE_URL;
        int queryLimit = limit;
        JSONObject param = makeGetFirstFindParam();
        url = makeWhereUrl(url, param);
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }
        setLimit(queryLimit);
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(con, new CommonConnectionCallback() {
            @Override
             void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                if (nextCache && e != null) {
                    if (callback != null) {
                        try {
                            callback.internalDone(getFirstFromCache(), null);
                        } catch (NCMBException ex) {
                            callback.internalDone(null, ex);
                        }
                    }
                } else {
                    List<T> resultList = null;
                    try {
                        if (e == null) {
                            JSONObject resultObj = new JSONObject(result);
                            resultList = convertFindResponse(resultObj);
                        }
                    } catch (JSONException jsonEx) {
                        e = new NCMBException(jsonEx);
                    }
                    // With no result and no error, the callback receives null.
                    callback.internalDone(resultList != null && resultList.size() != 0 ? resultList
                            .get(0) : null, e);
                }
                taskList.remove(task);
            }
        }, cacheKey);
        taskList.add(task);
        task.execute();
    }

    /**
     * count=1 asks the server to include the match count. The limit and skip already on the query
     * are still sent along with it.
     */
    private JSONObject makeCountFindParam() {
        JSONObject param = getFindParams();
        try {
            // put count set to 1
            param.put("count", 1);
        } catch (JSONException e) {
            // no process.
        }
        return param;
    }

    /**
     * Counts objects matching this query synchronously.
     *
     * @return The number of objects that match this query.
     * @throws NCMBException
     *            Throws an exception if the server returns an error. Be sure to wrap this call with
     *            a try/catch block.
     */
    public int count() throws NCMBException {
        switch (cachePolicy) {
        case IGNORE_CACHE:
            return countConnect(false);
        case CACHE_ONLY:
            return countFromCache();
        case NETWORK_ONLY:
            return countConnect(true);
        case CACHE_ELSE_NETWORK:
            try {
                return countFromCache();
            } catch (NCMBException e) {
                return countConnect(true);
            }
        case NETWORK_ELSE_CACHE:
            try {
                return countConnect(true);
            } catch (NCMBException e) {
                return countFromCache();
            }
        case CACHE_THEN_NETWORK:
            throw new NCMBException("", "Can not be used unless an async method");
        default:
            throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    private Integer countConnect(boolean isSave) throws NCMBException {
        String url = getSearchUrl(className);
        url = url + WHERE_URL;
        JSONObject param = makeCountFindParam();
        url = makeWhereUrl(url, param);
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }
        con.connect(cacheKey);
        NCMBException e = con.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + con.getResult(), e);
            throw e;
        }
        JSONObject object = null;
        try {
            object = new JSONObject(con.getResult());
        } catch (JSONException jsonEx) {
            throw new NCMBException(jsonEx);
        }
        // optInt gives 0 when "count" is absent, whereas the cache path uses getInt and fails
        // instead.
        return object.optInt("count");
    }

    /**
     * count Network request process.
     * @param callback callback
     * @param nextCache before requesting, If load to cache. (true is cache load after this request)
     * @param isSave If save to cache.
     */
    private void countInBackgroundConnect(final CountCallback callback, final boolean nextCache,
            boolean isSave) {
        String url = getSearchUrl(className);
        url = url + WHERE_URL;
        JSONObject param = makeCountFindParam();
        String cacheKey = null;
        if (isSave) {
            cacheKey = getCacheKey();
        }
        url = makeWhereUrl(url, param);
        CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET,
                NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(con, new CommonConnectionCallback() {
            @Override
             void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                if (nextCache && e != null) {
                    if (callback != null) {
                        try {
                            callback.internalDone(countFromCache(), null);
                        } catch (NCMBException ex) {
                            callback.internalDone(null, ex);
                        }
                    }
                } else {
                    // If the request fails, count stays 0 and is passed along with the error.
                    int count = 0;
                    try {
                        if (e == null) {
                            JSONObject object = new JSONObject(result);
                            count = object.optInt("count");
                        }
                    } catch (JSONException jsonEx) {
                        e = new NCMBException(jsonEx);
                    }
                    callback.internalDone(count, e);
                }
                taskList.remove(task);
            }
        }, cacheKey);
        taskList.add(task);
        task.execute();
    }

    private Integer countFromCache() throws NCMBException {
        String cacheKey = getCacheKey();
        Object cached = NCMB.jsonFromKeyValueCache(cacheKey, maxCacheAge);
        if (cached == null) {
            throw new NCMBException("", "results not cached");
        } else if (!(cached instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains the wrong datatype");
        }
        JSONObject object = (JSONObject) cached;
        try {
            return object.getInt("count");
        } catch (JSONException e) {
            throw new NCMBException("", "the cache contains corrupted json");
        }
    }

    /**
     * Counts objects matching this query from a background thread.
     *
     * @param callback
     *            The callback method.
     */
    public void countInBackground(final CountCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }
        switch (cachePolicy) {
        case IGNORE_CACHE:
            countInBackgroundConnect(callback, false, false);
            break;
        case CACHE_ONLY:
            try {
                callback.internalDone(countFromCache(), null);
            } catch (NCMBException e) {
                callback.internalDone(null, e);
            }
            break;
        case NETWORK_ONLY:
            countInBackgroundConnect(callback, false, true);
            break;
        case CACHE_ELSE_NETWORK:
            try {
                callback.internalDone(countFromCache(), null);
            } catch (NCMBException e) {
                countInBackgroundConnect(callback, false, true);
            }
            break;
        case NETWORK_ELSE_CACHE:
            countInBackgroundConnect(callback, true, true);
            break;
        case CACHE_THEN_NETWORK:
            try {
                callback.internalDone(countFromCache(), null);
            } catch (NCMBException e) {
                callback.internalDone(null, e);
            }
            countInBackgroundConnect(callback, false, true);
            break;
        default:
            throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * @see NCMBQuery.CachePolicy
     */
    public void setCachePolicy(CachePolicy newCachePolicy) {
        cachePolicy = newCachePolicy;
    }

    /**
     * @return The CachePolicy that this will use for {@link #find}.
     * @see NCMBQuery.CachePolicy
     */
    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /**
     * Sets the maximum age of results to be considered from the cache.<br>
     *
     * Results from the cache that are older than this time will be ignored and the query will
     * fail with a cache miss.
     *
     * @param maxAgeInMilliseconds
     *            The maximum age the result can be to be considered a cache hit.
     */
    public void setMaxCacheAge(long maxAgeInMilliseconds) {
        maxCacheAge = maxAgeInMilliseconds;
    }

    /**
     * @return The maximum age the result can be to be considered a cache hit.
     */
    public long getMaxCacheAge() {
        return maxCacheAge;
    }

    /**
     * Returns true if there is a cached result for the given query. This checks the key-value cache
     * to see if there is a result that would be returned for the given query without checking for
     * the latest updates from the server.
     *
     * @return true if there is a cached result that has not expired.
     */
    public boolean hasCachedResult() {
        // This checks for raw presence under the current key and age limit only; it does not
        // validate that the entry parses.
        String raw = NCMB.loadFromKeyValueCache(getCacheKey(), maxCacheAge);
        return (raw != null);
    }

    /**
     * Removes any cached results for this query.
     */
    public void clearCachedResult() {
        NCMB.clearFromKeyValueCache(getCacheKey());
    }

    /**
     * Removes any cached results for any queries.
     */
    public static void clearAllCachedResults() {
        NCMB.clearCacheDir();
    }

    /**
     * Adds a constraint that requests that a particular key be found within linked reference. <br>
     * This only works where the key contains pointers to linked reference objects. In this case, it
     * will fetch the linked reference objects to attach to the results.
     *
     * @param key
     *            The name of a key contains pointers to linked reference objects.
     */
    public void include(String key) {
        include.add(key);
    }

    /**
     * Change the sort order in a query to ascending sort by the given key, replacing any previous
     * sort keys.
     *
     * @param key
     *            The key to order by.
     *
     * @return Returns the query, so you can chain this call.
     */
    public NCMBQuery<T> orderByAscending(String key) {
        order = key;
        return this;
    }

    /**
     * Change the sort order in a query to descending sort by the given key, replacing any previous
     * sort keys.
     *
     * @param key
     *            The key to order by.
     *
     * @return Returns the query, so you can chain this call.
     */
    public NCMBQuery<T> orderByDescending(String key) {
        order = "-" + key;
        return this;
    }

    /**
     * Add an ascending sort order in a query by the given key. This is applied to all values
     * returned in the query in addition to previous sort keys.
     *
     * @param key
     *            The key to order by.
     *
     * @return Returns the query, so you can chain this call.
     */
    public NCMBQuery<T> addAscendingOrder(String key) {
        // A null or empty order starts a new list; otherwise keys are comma-joined, with a '-'
        // prefix for descending. For example, "a" then addDescendingOrder("b") gives "a,-b".
        if (order == null || order.equals("")) {
            order = key;
        } else {
            order = order + "," + key;
        }
        return this;
    }

    /**
     * Add a descending sort order in a query by the given key. This is applied to all values
     * returned in the query in addition to previous sort keys.
     *
     * @param key
     *            The key to order by.
     *
     * @return Returns the query, so you can chain this call.
     */
    public NCMBQuery<T> addDescendingOrder(String key) {
        if (order == null || order.equals("")) {
            order = "-" + key;
        } else {
            order = order + ",-" + key;
        }
        return this;
    }

    /**
     * A limit on the number of objects to return. A negative limit means no limit is sent.
     * If you want to change the limit after the query was constructed, use this setter.
     *
     * @param newLimit
     *            The number of results to limit the query to.
     */
    public void setLimit(int newLimit) {
        limit = newLimit;
    }

    /**
     * The limit on the number of objects to return.
     *
     * @return The number of results to limit the query to.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * A number to skip at the beginning of a query. The default value is 0.
     *
     * @param newSkip
     *            The number of results to skip before returning any results. This is useful for
     *            pagination. Default is to skip zero results.
     */
    public void setSkip(int newSkip) {
        skip = newSkip;
    }

    /**
     * The number of objects to skip before returning any.
     *
     * @return The number of results to skip before returning any results.
     */
    public int getSkip() {
        return skip;
    }

    /**
     * Returns the class name.
     */
    public String getClassName() {
       return className;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be equal to the
     * provided value.
     *
     * @param key
     *            The key to be constrained.
     * @param value
     *            The object that must be equalled.
     */
    public NCMBQuery<T> whereEqualTo(String key, Object value) {
        // Date values are converted before storing so the equality constraint is sent in the
        // object form used for dates, not as a Java Date.
        Object converted = (value instanceof Date) ? NCMB.dateToObject((Date) value) : value;
        where.put(key, converted);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be not equal to the
     * provided value.
     *
     * @param key
     *            The key to be constrained.
     * @param value
     *            The object that must be not equalled.
     */
    public NCMBQuery<T> whereNotEqualTo(String key, Object value) {
        addCondition(key, "$ne", value);
        return this;
    }

    /**
     * Adds a constraint that requires that a key exists. i.e., has a value.
     *
     * @param key
     *            The key to check for existence.
     */
    public NCMBQuery<T> whereExists(String key) {
        addCondition(key, "$exists", true);
        return this;
    }

    /**
     * Adds a constraint that requires that a key NOT exist. i.e., has no value.
     *
     * @param key
     *            The key to check for non-existence.
     */
    public NCMBQuery<T> whereDoesNotExist(String key) {
        addCondition(key, "$exists", false);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be greater than the
     * provided value.
     *
     * @param key
     *            The key to be constrained.
     * @param value
     *            The object that must be compared to the key's value.
     */
    public NCMBQuery<T> whereGreaterThan(String key, Object value) {
        addCondition(key, "$gt", value);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be greater than or
     * equal to the provided value.
     *
     * @param key
     *            The key to be constrained.
     * @param value
     *            The object that must be compared to the key's value.
     */
    public NCMBQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
        addCondition(key, "$gte", value);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be less than the
     * provided value.
     *
     * @param key
     *            The key to be constrained.
     * @param value
     *            The object that must be compared to the key's value.
     */
    public NCMBQuery<T> whereLessThan(String key, Object value) {
        addCondition(key, "$lt", value);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be less than or
     * equal to the provided value.
     *
     * @param key
     *            The key to be constrained.
     * @param value
     *            The object that must be compared to the key's value.
     */
    public NCMBQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        addCondition(key, "$lte", value);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be contained in the
     * provided list of values.
     *
     * @param key
     *            The key to be constrained.
     * @param values
     *            The values that will match.
     */
    public NCMBQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$in", array);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be not contained in the
     * provided list of values.
     *
     * @param key
     *            The key to be constrained.
     * @param values
     *            The values that will not match.
     */
    public NCMBQuery<T> whereNotContainedIn(String key, Collection<? extends Object> values) {
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$nin", array);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be contained in the
     * provided list of values.
     *
     * @param key
     *            The key to be constrained.
     * @param values
     *            The values that will match.
     */
    public NCMBQuery<T> whereContainedInArray(String key, Collection<? extends Object> values) {
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$inArray", array);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to be not contained in the
     * provided list of values.
     *
     * @param key
     *            The key to be constrained.
     * @param values
     *            The values that will not match.
     */
    public NCMBQuery<T> whereNotContainedInArray(String key, Collection<? extends Object> values) {
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$ninArray", array);
        return this;
    }

    /**
     * Adds a constraint to the query that requires a particular key's value to contain each one of
     * the provided list of values.
     *
     * @param key
     *            The key to be constrained.
     * @param values
     *            The values that will match.
     */
    public NCMBQuery<T> whereContainsAll(String key, Collection<? extends Object> values) {
        JSONArray array = new JSONArray();
        for (Object val : values) {
            array.put(val);
        }
        addCondition(key, "$all", array);
        return this;
    }

    /**
     * Adds a constraint that requires that a key's value matches a NCMBQuery constraint.
     *
     * @param key
     *            The key to be constrained.
     * @param query
     *            The query that the value should match
     */
    public NCMBQuery<T> whereMatchesQuery(String key, NCMBQuery<?> query) {
        addCondition(key, "$inQuery", query);
        return this;
    }

    /**
     * Adds a constraint that requires that a key's value matches a value in a key from a returned
     * object by a different NCMBQuery.
     *
     * @param key
     *            The key to be constrained.
     * @param keyInQuery
     *            The key to match in the result of the different NCMBQuery.
     * @param query
     *            The query to run.
     */
    public NCMBQuery<T> whereMatchesKeyInQuery(String key, String keyInQuery, NCMBQuery<?> query) {
        JSONObject condition = new JSONObject();
        try {
            condition.put("key", keyInQuery);
            condition.put("query", query);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        addCondition(key, "$select", condition);
        return this;
    }

    /**
     * Adds a relation condition.
     *
     * @param parent
     *            The parent of the relation.
     * @param key
     *            The key of the relation.
     */
    NCMBQuery<T> whereRelatedTo(NCMBObject parent, String key) {
        // Two calls on the "$relatedTo" key merge into one object holding both "object" and "key".
        addCondition("$relatedTo", "object", NCMB.maybeReferenceAndEncode(parent));
        addCondition("$relatedTo", "key", key);
        return this;
    }

    /**
     * The list is stored raw under "$or" and only checked and encoded in getFindParams. So the
     * restrictions on limit, skip, order and include throw when the query is run, not when or() is
     * called.
     */
    private NCMBQuery<T> whereSatisfiesAnyOf(List<NCMBQuery<? extends T>> queries) {
        where.put("$or", queries);
        return this;
    }

    /**
     * Adds a constraint to the query that fetches objects close to the object.<br>
     * It will fetch the NCMBObjects in order of proximity.
     *
     * @param key
     *            The key of a NCMBGeoPoint to be constrained (NCMBObject has to include this key).
     * @param point
     *            The NCMBGeoPoint object for fetches object close to the object.
     */
    public NCMBQuery<T> whereNear(String key, NCMBGeoPoint point) {
        JSONObject object = NCMB.geoPointToObject(point);
        addCondition(key, "$nearSphere", object);
        return this;
    }

    /**
     * Adds a constraint to the query that fetches objects within a certain distance from the object,
     * measured in kilometers.
     *
     * @param key
     *            The key of a NCMBGeoPoint to be constrained (NCMBObject has to include this key)
     * @param point
     *            The NCMBGeoPoint object for fetches object close to the object.
     * @param maxDistance
     *            Maximum distance (in kilometers) between the point and objects.
     */
    public NCMBQuery<T> whereWithinKilometers(String key, NCMBGeoPoint point, double maxDistance) {
        // Both the distance bound and $nearSphere go into the same condition object for the key
        // via addCondition, so the order of these two calls does not matter.
        JSONObject object = NCMB.geoPointToObject(point);
        addCondition(key, "$maxDistanceInKilometers", maxDistance);
        addCondition(key, "$nearSphere", object);
        return this;
    }

    /**
     * Adds a constraint to the query that fetches objects within a certain distance from the object,
     * measured in miles.
     *
     * @param key
     *            The key of a NCMBGeoPoint to be constrained (NCMBObject has to include this key)
     * @param point
     *            The NCMBGeoPoint object for fetches object close to the object.
     * @param maxDistance
     *            Maximum distance (in miles) between the point and objects.
     */
    public NCMBQuery<T> whereWithinMiles(String key, NCMBGeoPoint point, double maxDistance) {
        JSONObject object = NCMB.geoPointToObject(point);
        addCondition(key, "$nearSphere", object);
        addCondition(key, "$maxDistanceInMiles", maxDistance);
        return this;
    }

    /**
     * Adds a constraint to the query that fetches objects within a certain distance from the object,
     * measured in radians.
     *
     * @param key
     *            The key of a NCMBGeoPoint to be constrained (NCMBObject has to include this key)
     * @param point
     *            The NCMBGeoPoint object for fetches object close to the object.
     * @param maxDistance
     *            Maximum distance (in radians) between the point and objects.
     */
    public NCMBQuery<T> whereWithinRadians(String key, NCMBGeoPoint point, double maxDistance) {
        JSONObject object = NCMB.geoPointToObject(point);
        addCondition(key, "$nearSphere", object);
        addCondition(key, "$maxDistanceInRadians", maxDistance);
        return this;
    }

    /**
     * Adds a constraint to the query that fetches objects within a range from the object. It will
     * then build a box and retrieve only the entries contained with that box.
     * NCMBGeoPoint southwest and NCMBGeoPoint northeast points are relative to the bottom left and top
     * right corners.
     *
     * @param key
     *            The key of a NCMBGeoPoint to be constrained (NCMBObject has to include this key).
     * @param southwest
     *            The NCMBGeoPoint corresponds to the bottom left corner.
     * @param northeast
     *            The NCMBGeoPoint corresponds to the top right corner.
     */
    public NCMBQuery<T> whereWithinGeoBox(String key, NCMBGeoPoint southwest, NCMBGeoPoint northeast) {
        JSONObject object = NCMB.geoPointToObjectWithinBox(southwest, northeast);
        addCondition(key, "$within", object);
        return this;
    }

    /**
     * Returns a query to find objects of a given class.
     *
     * @param subclass
     *            The subclass of the object being queried for.
     * @return A NCMBQuery for the given class.
     */
    public static <T extends NCMBObject>NCMBQuery<T> getQuery(Class<T> subclass) {
        return new NCMBQuery<T>(subclass);
    }

    /**
     * Returns a query to find objects of a given class (by className).
     *
     * @param className
     *            The name of the class.
     * @return A NCMBQuery for the given class.
     */
    public static <T extends NCMBObject> NCMBQuery<T> getQuery(String className) {
        return new NCMBQuery<T>(className);
    }

    /**
     * Several conditions on one key merge into one JSON object, e.g. whereGreaterThan("a",1) then
     * whereLessThan("a",5) gives {"a":{"$gt":1,"$lt":5}}. If the key was first set by whereEqualTo
     * to a plain value, that value is replaced by a new condition object. The same operator on the
     * same key overwrites the earlier operand.
     */
    private void addCondition(String key, String condition, Object value) {
        JSONObject whereValue = null;

        value = NCMB.maybeReferenceAndEncode(value);

        if (where.containsKey(key)) {
            Object existingValue = where.get(key);
            if (existingValue instanceof JSONObject) {
                whereValue = (JSONObject) existingValue;
            }
        }
        if (whereValue == null) {
            whereValue = new JSONObject();
        }

        try {
            whereValue.put(condition, value);
        } catch (JSONException e) {
            // should not get here
            throw new RuntimeException(e.getMessage());
        }

        where.put(key, whereValue);
    }

    // Returns the value that passed is to go into a query. Nested NCMBQuery values are
    // subqueries and are replaced with their find parameters.
    private Object maybeEncodeSubQueries(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = new JSONObject();
            Iterator<String> keys = ((JSONObject) value).keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object object = ((JSONObject) value).opt(key);
                if (object instanceof NCMBQuery<?>) {
                    NCMBQuery<?> query = (NCMBQuery<?>) object;
                    JSONObject realData = query.getFindParams();
                    // The subquery is sent as its where, limit, skip, order and include, plus
                    // "className". The internal "classname" key is renamed by removing it and
                    // putting its value under "className".
                    realData.put("where", realData.get("where"));
                    realData.put("className", realData.remove("classname"));
                    json.put(key, realData);
                } else if (object instanceof JSONObject) {
                    json.put(key, maybeEncodeSubQueries(object));
                } else {
                    json.put(key, object);
                }
            }
            value = json;
        }
        return value;
    }

    /**
     * Builds the request parameters that find, getFirst and count send, and that getCacheKey
     * hashes, so any change here changes both the URL and the cache key. The "classname" entry is
     * carried for cache keying and subquery encoding only; makeWhereUrl leaves it out of the URL.
     */
    JSONObject getFindParams() {
        JSONObject params = new JSONObject();

        try {
            params.put("classname", className);

            // Build "where" JSON
            JSONObject whereData = new JSONObject();
            for (String key : where.keySet()) {
                if (key.equals("$or")) {
                    // "$or" is a special case, since it takes an array of queries, while
                    // the rest take maps. so we need to JSON it here.
                    @SuppressWarnings("unchecked")
                    List<NCMBQuery<T>> queries = (List<NCMBQuery<T>>) where.get(key);
                    JSONArray array = new JSONArray();

                    for (NCMBQuery<T> query : queries) {
                        // The default limit is -1, so any limit of 0 or more on a subquery is
                        // rejected. Skip, by contrast, is rejected only when it is above 0,
                        // because its default is 0.
                        if (query.limit >= 0) {
                            throw new IllegalArgumentException(
                                    "Cannot have limits in sub queries of an 'OR' query");
                        }
                        if (query.skip > 0) {
                            throw new IllegalArgumentException(
                                    "Cannot have skips in sub queries of an 'OR' query");
                        }
                        if (query.order != null) {
                            throw new IllegalArgumentException(
                                    "Cannot have an order in sub queries of an 'OR' query");
                        }
                        if (!query.include.isEmpty()) {
                            throw new IllegalArgumentException(
                                    "Cannot have an include in sub queries of an 'OR' query");
                        }
                        JSONObject subParams = query.getFindParams();
                        // Only the "where" part of each subquery goes into the $or array.
                        // getFindParams always puts "where", so the empty-object branch only runs
                        // if that changes.
                        if (!subParams.isNull("where")) {
                            array.put(subParams.get("where"));
                        } else {
                            array.put(new JSONObject());
                        }
                    }
                    whereData.put(key, array);
                } else {
                    // Condition objects built by addCondition may hold NCMBQuery values from
                    // whereMatchesQuery or whereMatchesKeyInQuery. These are expanded into their
                    // parameters here, at send time, so constraints added to a subquery later are
                    // still picked up.
                    Object value = maybeEncodeSubQueries(where.get(key)); // may be
                                                                                    // NCMBQuery
                    whereData.put(key, NCMB.maybeReferenceAndEncode(value)); // may be NCMBObject
                }
            }
            params.put("where", whereData);

            // Add limit
            if (limit >= 0) {
                params.put("limit", limit);
            }

            // Add skip
            if (skip > 0) {
                params.put("skip", skip);
            }

            // Add order
            if (order != null) {
                params.put("order", order);
            }

            // Add include
            if (!include.isEmpty()) {
                params.put("include", NCMB.join(include, ","));
            }
        } catch (JSONException e) {
            // shouldn't happen
            throw new RuntimeException(e.getMessage());
        }

        return params;
    }

    JSONObject getFindParamsFromObjectId(String objectId) {
        JSONObject params = new JSONObject();

        try {
            params.put("classname", className);
            params.put("objectId", objectId);
        } catch (JSONException e) {
            // shouldn't happen
            throw new RuntimeException(e.getMessage());
        }

        return params;
    }

    // Retrieves Cache key string.
    private String getCacheKey() {
        String json = null;
        try {
            json = NCMB.toDeterministicString(getFindParams());
        } catch (JSONException e) {
            // shouldn't happen
            throw new RuntimeException(e.getMessage());
        }
        String sessionToken = NCMBUser.getCurrentSessionToken();
        if (sessionToken != null) {
            json += sessionToken;
        }
        // The key is derived from the deterministic JSON of the find parameters plus the current
        // session token, so the same query run by a different logged-in user gets a separate cache
        // entry. Changing limit, skip, order, include or any where constraint also changes the
        // key.
        return "NCMBQuery." + NCMB.toMd5(json);
    }

    // Retrieves Cache key string using just objectId.
    private String getCacheKeyFromObjectId(String objectId) {
        String json = null;
        try {
            json = NCMB.toDeterministicString(getFindParamsFromObjectId(objectId));
        } catch (JSONException e) {
            // shouldn't happen
            throw new RuntimeException(e.getMessage());
        }
        String sessionToken = NCMBUser.getCurrentSessionToken();
        if (sessionToken != null) {
            json += sessionToken;
        }
        return "NCMBQuery." + NCMB.toMd5(json);
    }

    // Retrieves Search URL string by class name.
    private String getSearchUrl(String className) {
        // A null or empty class name is rejected before any request. Reserved names map to their
        // own endpoints; any other name uses the generic object URL.
        if (className == null || className.equals("")) {
            throw new IllegalArgumentException(
                    "Not class name error. Please be sure to specify the class name.");
        }
        String url;
        if (className.equals("push")) {
             url = new NCMBPush().getBaseUrl();
        } else if (className.equals("installation")) {
            url = new NCMBInstallation().getBaseUrl();
        } else if (className.equals("file")) {
            url = new NCMBFile().getBaseUrl();
        } else if (className.equals("user")) {
            url = new NCMBUser().getBaseUrl(0);
        } else if (className.equals("role")) {
            url = new NCMBRole().getBaseUrl();
        } else {
            url = NCMBObject.create(className).getBaseUrl();
        }
        return url;
    }

    // Convert JSONObject to List.
    private List<T> convertFindResponse(JSONObject response) throws JSONException {
        List<T> answer = new ArrayList<T>();
        JSONArray results = response.getJSONArray("results");
        // getJSONArray throws when "results" is missing, so this null branch is not reached with
        // org.json; a missing key surfaces as JSONException instead.
        if (results == null) {
            NCMB.logD(TAG, "null results in find response");
            return answer;
        }

        String resultClassName = response.optString("className");
        // This compares references, not contents. It relies on optString returning the same ""
        // literal for a missing key; a non-interned empty string would not match.
        if (resultClassName == "") {
            // no class name in the response, use the query's class name
            resultClassName = className;
        }
        for (int i = 0; i < results.length(); i++) {
            @SuppressWarnings("unchecked")
            T object = (T) NCMBObject.createWithoutData(resultClassName, null);
            // Each result becomes a fresh object of the result class, filled from the server JSON.
            object.mergeAfterFetch(results.getJSONObject(i), true);
            answer.add(object);
        }
        return answer;
    }

    // Convert JSONObject to NCMBObject.
    private NCMBObject convertGetResponse(JSONObject response) throws JSONException {
        if (response == null) {
            NCMB.logD(TAG, "null results in get response");
            return null;
        }
        NCMBObject object = NCMBObject.createWithoutData(className, null);
        object.mergeAfterFetch(response, true);
        return object;
    }

}
