/*
 * Runs NCMBQuery, and the connection classes under it, against a backend object that each test
 * starts afresh, seeded with one Guild and five Hero records. The tests assert on results, error
 * codes and the requests the backend recorded. Most blocking calls are paired with their
 * background form: background callbacks append their arguments as an Object[] to a list, and
 * waitFor or run idles the main looper so that callbacks posted there get to run. Tests also
 * change NCMB's static clientKey and responseValidationFlag, and cached results live as files
 * under the context's cache directory.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torvebex.AppTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.MbBackendStandIn;

@RunWith(AppTestRunner.class)
public class NCMBQueryTest {
    /**
     * The same app and client keys go to NCMB.initialize and to the backend, which checks each
     * request's signature against them; a different clientKey gets E401002.
     */
    private static final String APP_KEY = "app-key";
    private static final String CLIENT_KEY = "client-key";
    private Context context;
    private MbBackendStandIn backend;
    /**
     * Object ids the backend assigned when seeding: guildId for pointers and subqueries, annId for
     * get calls.
     */
    private String guildId;
    private String annId;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NCMB.initialize(context, APP_KEY, CLIENT_KEY);
        // Reset here because some tests turn it on; the tests that check answer signatures set it
        // to true themselves.
        NCMB.responseValidationFlag = false;
        backend = new MbBackendStandIn(APP_KEY, CLIENT_KEY);
        backend.start();
        guildId = backend.add("Guild", new JSONObject().put("name", "North"));
        // A Pointer in the backend's JSON form, linking ann and cid to the North guild.
        JSONObject guild = new JSONObject().put("__type", "Pointer").put("className", "Guild").put("objectId", guildId);
        // Seeded levels are ann 5, bob 12, cid 8, dee 20 and eve 3, and only ann and cid have a
        // guild; every expected name list below follows from these values.
        annId = backend.add("Hero", new JSONObject().put("name", "ann").put("level", 5).put("guild", guild));
        backend.add("Hero", new JSONObject().put("name", "bob").put("level", 12));
        backend.add("Hero", new JSONObject().put("name", "cid").put("level", 8).put("guild", guild));
        backend.add("Hero", new JSONObject().put("name", "dee").put("level", 20));
        backend.add("Hero", new JSONObject().put("name", "eve").put("level", 3));
    }

    @After
    public void stopBackend() {
        // Stopped after every test, so the next test's setup builds and seeds a new backend.
        backend.stop();
    }

    // find

    @Test
    public void findReturnsTheMatchesInOrderWithSkipLimitAndInclude() throws Exception {
        // Level above 4 keeps ann, bob, cid and dee; descending order gives dee 20, bob 12, cid 8,
        // ann 5; skipping 1 and taking 2 leaves bob and cid.
        NCMBQuery<NCMBObject> query = heroes().whereGreaterThan("level", 4).orderByDescending("level");
        query.setSkip(1);
        query.setLimit(2);
        query.include("guild");
        List<NCMBObject> found = query.find();
        assertEquals(Arrays.asList("bob", "cid"), names(found));
        // The "objectId" field in the object's data matches getObjectId.
        assertEquals(found.get(1).get("objectId"), found.get(1).getObjectId());
        // Because of include("guild"), cid's guild arrives as the whole Guild object with its
        // name, not just a pointer.
        assertEquals("North", ((JSONObject) found.get(1).get("guild")).getString("name"));

        List<Object[]> calls = new ArrayList<Object[]>();
        // The same query, reused in the background, returns the same page.
        query.findInBackground(findInto(calls));
        waitFor(calls, 1);
        assertEquals(Arrays.asList("bob", "cid"), names((List<NCMBObject>) calls.get(0)[0]));
    }

    @Test
    public void plainWhereOperatorsSelectOnTheServer() throws Exception {
        // Traced: not bob and a level from 5 to 12 and below 20 keeps ann and cid; the name lists
        // then drop cid; ann has a guild, no "retired" field and points at North, so only ann is
        // left.
        NCMBQuery<NCMBObject> query = heroes().whereNotEqualTo("name", "bob")
                .whereGreaterThanOrEqualTo("level", 5).whereLessThanOrEqualTo("level", 12).whereLessThan("level", 20)
                .whereContainedIn("name", Arrays.asList("ann", "bob", "cid", "dee"))
                .whereNotContainedIn("name", Arrays.asList("cid")).whereExists("guild").whereDoesNotExist("retired")
                .whereEqualTo("guild", NCMBObject.createWithoutData("Guild", guildId));
        assertEquals(Arrays.asList("ann"), names(query.find()));

        List<NCMBQuery<NCMBObject>> either = new ArrayList<NCMBQuery<NCMBObject>>();
        // or matches level below 4 (eve) or above 15 (dee), and ascending name order puts dee
        // first.
        either.add(heroes().whereLessThan("level", 4));
        either.add(heroes().whereGreaterThan("level", 15));
        assertEquals(Arrays.asList("dee", "eve"), names(NCMBQuery.or(either).addAscendingOrder("name").find()));
    }

    @Test
    public void otherWhereOperatorsReachTheServerAsBuilt() throws Exception {
        // These operators make the backend answer E400001, but it still records each request, so
        // the test checks the where clause that was sent rather than any results.
        NCMBQuery<NCMBObject> guilds = NCMBQuery.getQuery("Guild");
        NCMBQuery<NCMBObject> query = heroes().whereContainedInArray("tags", Arrays.asList("a"))
                .whereNotContainedInArray("bans", Arrays.asList("b")).whereContainsAll("keys", Arrays.asList("c", "d"))
                .whereMatchesQuery("guild", guilds).whereMatchesKeyInQuery("home", "city", guilds)
                .whereEqualTo("born", new Date(0)).whereNear("spot", new NCMBGeoPoint(35.5, 139.5))
                .whereWithinKilometers("camp", new NCMBGeoPoint(1, 2), 10)
                .whereWithinGeoBox("zone", new NCMBGeoPoint(1, 2), new NCMBGeoPoint(3, 4));
        // A subquery is read when the query is sent, each time it is sent.
        guilds.whereEqualTo("name", "South");
        assertUnsupported(query);
        // The last request is sent after this change, so both subqueries in the expected where
        // read name North, not South.
        guilds.whereEqualTo("name", "North");
        assertUnsupported(query);
        List<JSONObject> received = backend.received();
        // The where clause arrives as a JSON string inside the recorded request's params.
        JSONObject where = new JSONObject(received.get(received.size() - 1).getJSONObject("params").getString("where"));
        JSONObject sub = new JSONObject("{\"className\":\"Guild\",\"where\":{\"name\":\"North\"}}");
        String point = "{\"__type\":\"GeoPoint\",\"latitude\":1,\"longitude\":2}";
        // Expected encodings: a Date as an ISO string in UTC, epoch 0 giving
        // 1970-01-01T00:00:00.000Z; whereWithinKilometers as $nearSphere plus
        // $maxDistanceInKilometers; a geo box as $within $box with its two corner points.
        JSONObject expected = new JSONObject("{\"tags\":{\"$inArray\":[\"a\"]},\"bans\":{\"$ninArray\":[\"b\"]},"
                + "\"keys\":{\"$all\":[\"c\",\"d\"]},\"guild\":{\"$inQuery\":" + sub + "},"
                + "\"home\":{\"$select\":{\"key\":\"city\",\"query\":" + sub + "}},"
                + "\"born\":{\"__type\":\"Date\",\"iso\":\"1970-01-01T00:00:00.000Z\"},"
                + "\"spot\":{\"$nearSphere\":{\"__type\":\"GeoPoint\",\"latitude\":35.5,\"longitude\":139.5}},"
                + "\"camp\":{\"$nearSphere\":" + point + ",\"$maxDistanceInKilometers\":10},"
                + "\"zone\":{\"$within\":{\"$box\":[" + point + ",{\"__type\":\"GeoPoint\",\"latitude\":3,\"longitude\":4}]}}}");
        // Both objects go through the same NCMB.toDeterministicString rendering before being
        // compared.
        assertEquals(NCMB.toDeterministicString(expected), NCMB.toDeterministicString(where));
    }

    // get

    @Test
    public void getReturnsTheObjectAndAMissingIdGivesTheServersError() throws Exception {
        assertEquals("ann", heroes().get(annId).get("name"));
        String userId = backend.add("user", new JSONObject().put("userName", "zed"));
        // The "user" class, read through an NCMBUser-typed query, comes back as an NCMBUser.
        NCMBUser user = NCMBQuery.getQuery(NCMBUser.class).get(userId);
        assertEquals("zed", user.get("userName"));
        try {
            // An unknown id does not give null: the server's E404001 code reaches the caller as an
            // NCMBException.
            heroes().get("missing");
            fail();
        } catch (NCMBException e) {
            assertEquals("E404001", e.getCode());
        }

        List<Object[]> calls = new ArrayList<Object[]>();
        heroes().getInBackground(annId, getInto(calls));
        heroes().getInBackground("missing", getInto(calls));
        waitFor(calls, 2);
        assertEquals(annId, ((NCMBObject) calls.get(0)[0]).getObjectId());
        // In the background the same failure gives the callback a null object and the exception
        // with that code.
        assertNull(calls.get(1)[0]);
        assertEquals("E404001", ((NCMBException) calls.get(1)[1]).getCode());
    }

    // getFirst

    @Test
    public void getFirstGivesTheFirstMatchOrNull() throws Exception {
        // Levels above 10 are bob 12 and dee 20; in ascending order bob comes first.
        NCMBQuery<NCMBObject> query = heroes().whereGreaterThan("level", 10).orderByAscending("level");
        assertEquals("bob", query.getFirst().get("name"));
        // No match gives null rather than an exception.
        assertNull(heroes().whereGreaterThan("level", 100).getFirst());

        List<Object[]> calls = new ArrayList<Object[]>();
        query.getFirstInBackground(getInto(calls));
        heroes().whereGreaterThan("level", 100).getFirstInBackground(getInto(calls));
        waitFor(calls, 2);
        assertEquals("bob", ((NCMBObject) calls.get(0)[0]).get("name"));
        assertNull(calls.get(1)[0]);
        // The background form reports no match with both the object and the exception null.
        assertNull(calls.get(1)[1]);
        // The query keeps its own limit for a later find.
        assertEquals(Arrays.asList("bob", "dee"), names(query.find()));
    }

    // count

    @Test
    public void countGivesTheNumberOfMatches() throws Exception {
        NCMBQuery<NCMBObject> query = heroes().whereGreaterThan("level", 4);
        // Level above 4 matches ann, bob, cid and dee, so the count is 4.
        assertEquals(4, query.count());
        List<Object[]> calls = new ArrayList<Object[]>();
        query.countInBackground(countInto(calls));
        waitFor(calls, 1);
        // The callback gets the count boxed as an Integer and a null exception.
        assertEquals(4, calls.get(0)[0]);
        assertNull(calls.get(0)[1]);
    }

    // cache policies

    @Test
    public void networkOnlyStoresWhatCacheOnlyReadsBackUntilTooOldOrCleared() throws Exception {
        // CACHE_ONLY never goes to the server, so before anything is cached, find throws "results
        // not cached".
        NCMBQuery<NCMBObject> cached = levelAbove(4, NCMBQuery.CachePolicy.CACHE_ONLY);
        assertCacheMiss(cached);
        assertFalse(cached.hasCachedResult());
        // A separate query with the same condition under NETWORK_ONLY stores its find and get
        // results, which the CACHE_ONLY query then reads back.
        NCMBQuery<NCMBObject> network = levelAbove(4, NCMBQuery.CachePolicy.NETWORK_ONLY);
        network.find();
        network.get(annId);
        // The request count taken here shows below that the cached reads sent nothing.
        int requests = backend.received().size();

        assertTrue(cached.hasCachedResult());
        assertEquals(Arrays.asList("ann", "bob", "cid", "dee"), names(cached.find()));
        assertEquals("ann", cached.get(annId).get("name"));
        List<Object[]> calls = new ArrayList<Object[]>();
        // No waitFor is needed: under CACHE_ONLY the callback has already run when
        // findInBackground returns.
        cached.findInBackground(findInto(calls));
        assertEquals(4, ((List<?>) calls.get(0)[0]).size());
        assertEquals(requests, backend.received().size());

        // With a 60 s maximum age and every cache file backdated by 120 s, the entries count as
        // too old and the read misses.
        cached.setMaxCacheAge(60 * 1000);
        for (File file : new File(context.getCacheDir(), "NCMBKeyValueCache").listFiles()) {
            file.setLastModified(System.currentTimeMillis() - 120 * 1000);
        }
        assertCacheMiss(cached);
        cached.setMaxCacheAge(Long.MAX_VALUE);
        // clearCachedResult drops only this query's find result; the get(annId) entry still
        // answers until clearAllCachedResults removes it as well.
        cached.clearCachedResult();
        assertFalse(cached.hasCachedResult());
        assertEquals("ann", cached.get(annId).get("name"));
        NCMBQuery.clearAllCachedResults();
        try {
            cached.get(annId);
            fail();
        } catch (NCMBException e) {
            assertEquals("results not cached", e.getMessage());
        }
    }

    @Test
    public void cacheElseNetworkAndNetworkElseCacheFallBack() throws Exception {
        // The first find misses the cache and asks the server; the second is served from the
        // cache, as the unchanged request count shows.
        NCMBQuery<NCMBObject> query = levelAbove(4, NCMBQuery.CachePolicy.CACHE_ELSE_NETWORK);
        assertEquals(4, query.find().size());
        int requests = backend.received().size();
        assertEquals(4, query.find().size());
        assertEquals(requests, backend.received().size());

        // fay at level 9 makes five matches, which NETWORK_ELSE_CACHE fetches from the server and
        // stores.
        backend.add("Hero", new JSONObject().put("name", "fay").put("level", 9));
        query.setCachePolicy(NCMBQuery.CachePolicy.NETWORK_ELSE_CACHE);
        assertEquals(5, query.find().size());
        backend.add("Hero", new JSONObject().put("name", "gus").put("level", 9));
        // With a wrong client key the server refuses the request, so the query falls back to the
        // cached five and never sees gus.
        NCMB.clientKey = "not-the-client-key";
        assertEquals(5, query.find().size());
        List<Object[]> calls = new ArrayList<Object[]>();
        query.findInBackground(findInto(calls));
        waitFor(calls, 1);
        assertEquals(5, ((List<?>) calls.get(0)[0]).size());
        // The fallback is silent: the background callback gets the cached list and a null
        // exception.
        assertNull(calls.get(0)[1]);
    }

    @Test
    public void cacheThenNetworkCallsBackTwiceAndIsRefusedBySyncCalls() throws Exception {
        // Primes the cache with the four matches before fay is added.
        levelAbove(4, NCMBQuery.CachePolicy.NETWORK_ONLY).find();
        backend.add("Hero", new JSONObject().put("name", "fay").put("level", 9));
        NCMBQuery<NCMBObject> query = levelAbove(4, NCMBQuery.CachePolicy.CACHE_THEN_NETWORK);
        List<Object[]> calls = new ArrayList<Object[]>();
        query.findInBackground(findInto(calls));
        // CACHE_THEN_NETWORK calls back twice: first with the cached four, then with the server's
        // five.
        waitFor(calls, 2);
        assertEquals(4, ((List<?>) calls.get(0)[0]).size());
        assertEquals(5, ((List<?>) calls.get(1)[0]).size());
        // Each blocking method (find, get, getFirst and count) is refused under this policy with
        // the same message.
        for (int i = 0; i < 4; i++) {
            try {
                switch (i) {
                case 0: query.find(); break;
                case 1: query.get(annId); break;
                case 2: query.getFirst(); break;
                default: query.count();
                }
                fail();
            } catch (NCMBException e) {
                assertEquals("Can not be used unless an async method", e.getMessage());
            }
        }
    }

    // cancel

    @Test
    public void cancelStopsTheRunningTasks() throws Exception {
        // The backend keeps back its answer to the next request until release is called.
        backend.holdNextAnswer();
        List<Object[]> cancelled = new ArrayList<Object[]>();
        NCMBQuery<NCMBObject> query = heroes();
        query.findInBackground(findInto(cancelled));
        // Waits up to 10 s for the request to reach the backend, so cancel hits a task that is
        // waiting for its answer.
        for (int i = 0; i < 1000 && backend.received().isEmpty(); i++) {
            Thread.sleep(10);
        }
        query.cancel();
        List<Object[]> next = new ArrayList<Object[]>();
        // Another query still completes while the held request is pending.
        heroes().findInBackground(findInto(next));
        waitFor(next, 1);
        backend.release();
        // The cancelled query's callback was never called.
        assertEquals(0, cancelled.size());

        // Cancelling a task also aborts its connection, which no longer waits for the answer.
        backend.holdNextAnswer();
        int requests = backend.received().size();
        // A plain GET to the Hero class URL, run by a task with no callback.
        CommonConnection connection = new CommonConnection(new NCMBObject("Hero").getBaseUrl(),
                CommonConstant.ConnectType.GET, null, null);
        CommonConnectionTask task = new CommonConnectionTask(connection, null, null);
        task.execute();
        // Waits until the backend has seen this new request.
        for (int i = 0; i < 1000 && backend.received().size() == requests; i++) {
            Thread.sleep(10);
        }
        task.cancel(true);
        // Well within the connection's 10 s read timeout.
        for (int i = 0; i < 500 && connection.getException() == null; i++) {
            Thread.sleep(10);
        }
        // Status 0 together with a recorded exception means no answer was read.
        assertEquals(0, connection.getStatusCode());
        assertTrue(connection.getException() != null);
        backend.release();
    }

    // signed requests and answers

    @Test
    public void theServerChecksTheRequestSignature() throws Exception {
        // Signed with the right client key, the request succeeds and counts all five heroes.
        assertEquals(5, heroes().count());
        // NCMB.clientKey is a static field, so this changes the key for every later request in
        // this test.
        NCMB.clientKey = "not-the-client-key";
        try {
            heroes().find();
            fail();
        } catch (NCMBException e) {
            // The server rejects the wrong signature with E401002.
            assertEquals("E401002", e.getCode());
        }
    }

    @Test
    public void responseValidationAcceptsOnlyTheServersSignature() throws Exception {
        // With response validation on, answers signed with the right key are accepted.
        NCMB.responseValidationFlag = true;
        assertEquals(5, heroes().count());
        // With no response key and with a wrong one, the answer's signature does not match and the
        // call throws E100001.
        for (String key : new String[] { null, "not-the-client-key" }) {
            backend.setResponseKey(key);
            try {
                heroes().count();
                fail();
            } catch (NCMBException e) {
                assertEquals("E100001", e.getCode());
            }
        }
    }

    @Test
    public void anExpiredTokenOfTheCurrentUserLogsItOut() throws Exception {
        // Stores a current user with session token token-1 in the preferences file and key that
        // NCMBUser uses.
        context.getSharedPreferences(NCMBUser.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(NCMBUser.PREFERENCE_KEY_CURRENT_USER, "{\"sessionToken\":\"token-1\"}").commit();
        assertEquals(5, heroes().count());
        // Once the backend expires that token, the request fails with E401001 and the current
        // session token is cleared, so getCurrentSessionToken returns null.
        backend.expireSessionToken("token-1");
        try {
            heroes().count();
            fail();
        } catch (NCMBException e) {
            assertEquals("E401001", e.getCode());
        }
        assertNull(NCMBUser.getCurrentSessionToken());
    }

    // files

    @Test
    public void aDownloadDeliversTheBytesAndItsProgress() throws Exception {
        // 200 KiB of bytes from a Random seeded with 1, so the content is the same on every run.
        byte[] data = new byte[200 * 1024];
        new Random(1).nextBytes(data);
        backend.addFile("map.bin", data, "application/octet-stream", new JSONObject());
        NCMB.responseValidationFlag = true;
        List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        List<Object[]> calls = new ArrayList<Object[]>();
        // run records the one call as status code, result string, result bytes and exception.
        run(new CommonConnection(new NCMBFile().getBaseUrl() + "/map.bin", null, progressInto(progress)), calls);
        assertEquals(200, calls.get(0)[0]);
        assertArrayEquals(data, (byte[]) calls.get(0)[2]);
        assertNull(calls.get(0)[3]);
        // More than one progress report arrives, and the last one is 100.
        assertTrue(progress.size() > 1);
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void anUploadSendsTheFileAndItsAclWithProgress() throws Exception {
        byte[] data = "level data".getBytes("UTF-8");
        NCMB.responseValidationFlag = true;
        JSONObject acl = new JSONObject("{\"*\":{\"read\":true}}");
        List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        List<Object[]> calls = new ArrayList<Object[]>();
        run(new CommonConnection(new NCMBFile().getBaseUrl() + "/level.txt", data, "text/plain", null,
                new JSONObject().put("acl", acl), progressInto(progress)), calls);
        // The upload is answered with 201 and a JSON result naming the stored file.
        assertEquals(201, calls.get(0)[0]);
        assertEquals("level.txt", new JSONObject((String) calls.get(0)[1]).getString("fileName"));
        assertArrayEquals(data, backend.file("level.txt"));
        List<JSONObject> received = backend.received();
        // The ACL reaches the backend as the string form of the JSON object, under params.acl.
        assertEquals(acl.toString(), received.get(received.size() - 1).getJSONObject("params").getString("acl"));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    /**
     * A new query on each call, so conditions added for one assertion don't pile up on another's
     * query.
     */
    private NCMBQuery<NCMBObject> heroes() {
        return NCMBQuery.getQuery("Hero");
    }

    /**
     * Sets the policy after the condition, so the caching tests can compare separate queries with
     * the same condition.
     */
    private NCMBQuery<NCMBObject> levelAbove(int level, NCMBQuery.CachePolicy policy) {
        NCMBQuery<NCMBObject> query = heroes().whereGreaterThan("level", level);
        query.setCachePolicy(policy);
        return query;
    }

    /**
     * Passes only when find throws with the message "results not cached".
     */
    private static void assertCacheMiss(NCMBQuery<NCMBObject> query) {
        try {
            query.find();
            fail();
        } catch (NCMBException e) {
            assertEquals("results not cached", e.getMessage());
        }
    }

    /**
     * Passes only when find throws the server's E400001 code.
     */
    private static void assertUnsupported(NCMBQuery<NCMBObject> query) {
        try {
            query.find();
            fail();
        } catch (NCMBException e) {
            assertEquals("E400001", e.getCode());
        }
    }

    /**
     * Keeps the order of the objects, so assertions on the list check sort order too.
     */
    private static List<String> names(List<NCMBObject> objects) {
        List<String> names = new ArrayList<String>();
        for (NCMBObject object : objects) {
            names.add((String) object.get("name"));
        }
        return names;
    }

    /**
     * Runs the task, waits at most 10 s for it to finish, then idles the main looper so the
     * callback gets to run before run returns.
     */
    private void run(CommonConnection connection, final List<Object[]> calls) throws Exception {
        CommonConnectionTask task = new CommonConnectionTask(connection, new CommonConnectionCallback() {
            void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                calls.add(new Object[] { statusCode, result, resultData, e });
            }
        }, null);
        task.execute();
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the callbacks have been called n times (10 s at most). */
    private static void waitFor(List<Object[]> calls, int n) throws InterruptedException {
        for (int i = 0; i < 1000 && calls.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserts exactly n, so an extra callback call also fails.
        assertEquals(n, calls.size());
    }

    /**
     * Records each find callback as {results, exception}; the get and count helpers below use the
     * same two-slot layout.
     */
    private static FindCallback<NCMBObject> findInto(final List<Object[]> calls) {
        return new FindCallback<NCMBObject>() {
            public void done(List<NCMBObject> results, NCMBException e) {
                calls.add(new Object[] { results, e });
            }
        };
    }

    private static <T extends NCMBObject> GetCallback<T> getInto(final List<Object[]> calls) {
        return new GetCallback<T>() {
            public void done(T object, NCMBException e) {
                calls.add(new Object[] { object, e });
            }
        };
    }

    private static CountCallback countInto(final List<Object[]> calls) {
        return new CountCallback() {
            public void done(int count, NCMBException e) {
                calls.add(new Object[] { count, e });
            }
        };
    }

    /**
     * Only percentDone is recorded; the exception argument is ignored.
     */
    private static ProgressCallback progressInto(final List<Integer> progress) {
        return new ProgressCallback() {
            public void done(Integer percentDone, NCMBException e) {
                progress.add(percentDone);
            }
        };
    }
}
