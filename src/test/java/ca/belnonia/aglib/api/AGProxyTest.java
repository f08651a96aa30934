/*
 * Exercises the proxy against a local HTTP server. The handler answers the refresh-token path with
 * a new token and every other path with ITEM, or with an error body when the matching status field
 * is not 200. It also records each item request's Authorization header and counts refreshes. Tests
 * send requests either through runAuthenticatedRequest, which checks the token first, or straight
 * through addToRequestQueue. They then poll with AppTestSupport.await and check headers, refresh
 * counts, callbacks and the sign-out state.
 */
package ca.belnonia.aglib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ca.belnonia.aglib.TestEnv;
import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.listeners.AGCachedErrorListener;
import ca.belnonia.aglib.api.listeners.AGCachedResponseListener;
import ca.belnonia.aglib.api.listeners.AGResponseListener;
import ca.belnonia.aglib.models.Account;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.models.Token;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.prirerix.mtl375.AppTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AGProxyTest {

    static final long JULY_14_2017 = 1500000000000L;
    /**
     * ITEM carries the same instant twice: epoch as seconds, 1500000000, which times 1000 is the
     * constant above in milliseconds, and text as an ISO 8601 string with an offset; the tests
     * expect both to parse to that value.
     */
    static final String ITEM = "{\"name\":\"x\",\"epoch\":1500000000,\"text\":\"2017-07-14T02:40:00+0000\"}";

    public static class Item { String name; Date epoch; Date text; }

    /**
     * Callbacks write these fields and the await conditions poll them, so a field still null means
     * that callback never ran.
     */
    static class Cb implements AGProxy.AGProxyCallback<Item> {
        volatile Item item;
        volatile ServiceError error;
        public void onSuccess(Item response) { item = response; }
        public void onError(ServiceError e) { error = e; }
    }

    /**
     * Points the proxy at the local server over plain http with fixed basic credentials. item only
     * builds a request, so a test can choose how to send or parse it. cachedItem queues one whose
     * listeners keep the body under its URL and replay it on failure.
     */
    static class TestProxy extends AGProxy {
        private final String host;
        TestProxy(int port) { host = "127.0.0.1:" + port; }
        @Override protected String getBaseURL() { return host; }
        @Override protected String getBasicKey() { return "key"; }
        @Override protected String getBasicSecret() { return "secret"; }
        @Override protected String getScheme() { return "http"; }

        GsonRequest<Item> item(Cb cb) {
            return new GsonRequest<>(Request.Method.GET, getUrlWithEndPointAndNoParameter("/v1/item"), Item.class,
                    getHeaders(), (Map<String, String>) null, new AGResponseListener<>(cb), e -> onError("item", e, cb));
        }

        void cachedItem(Cb cb) {
            String url = getUrlWithEndPointAndNoParameter("/v1/item");
            addToRequestQueue(new GsonRequest<>(Request.Method.GET, url, Item.class, getHeaders(), (Map<String, String>) null,
                    new AGCachedResponseListener<>(cb, url), new AGCachedErrorListener<Item>(cb, url, Item.class)));
        }
    }

    private HttpServer server;
    private final List<String> itemAuths = new CopyOnWriteArrayList<>();
    private final AtomicInteger refreshes = new AtomicInteger();
    /**
     * Tests set these before sending, so the handler answers the refresh path or the item path
     * with an error status.
     */
    private volatile int refreshStatus = 200;
    private volatile int itemStatus = 200;
    private volatile boolean signedOut;
    private TestProxy proxy;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress to build the
        // proxy's base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean refresh = ex.getRequestURI().getPath().equals("/v1/account/refreshToken");
            int status = refresh ? refreshStatus : itemStatus;
            if (refresh) refreshes.incrementAndGet(); else itemAuths.add(ex.getRequestHeaders().getFirst("Authorization"));
            String body = status != 200 ? "{\"code\":1,\"errorDescription\":\"no\"}"
                    : refresh ? "{\"accessToken\":\"new\",\"expiresIn\":3600,\"refreshToken\":\"r2\",\"issuedAt\":1}" : ITEM;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // The bootstrap listener only raises signedOut, which the failed-refresh and 401 tests
        // wait on.
        TestEnv.bootstrap(() -> signedOut = true);
        proxy = new TestProxy(server.getAddress().getPort());
        Account account = new Account();
        account.email = "a@b.c";
        AGAccountManager.getInstance().setCurrentAccount(account);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void signIn(String accessToken, boolean valid) {
        Token token = new Token();
        token.accessToken = accessToken;
        token.refreshToken = "r1";
        token.expiresIn = 3600;
        token.issuedAt = 1;
        // An expiry at time 0 is long past, so valid=false gives an expired token that still has a
        // refresh token; valid=true expires an hour from now.
        token.expiry = new Date(valid ? System.currentTimeMillis() + 3600000 : 0);
        AGAccountManager.getInstance().saveToken(token);
        proxy.setAccessToken(accessToken);
    }

    /**
     * Signing out must clear both account and token, and the proxy must fall back to Basic
     * authorization in its headers.
     */
    private void assertSignedOut() {
        assertTrue(signedOut);
        assertNull(AGAccountManager.getInstance().getCurrentAccount());
        assertNull(AGAccountManager.getInstance().getToken());
        assertTrue(proxy.getHeaders().get("Authorization").startsWith("Basic "));
    }

    @Test
    public void validTokenSendsBearerAndDatesAreParsed() throws Exception {
        signIn("abc", true);
        Cb cb = new Cb();
        proxy.runAuthenticatedRequest(proxy.item(cb));
        AppTestSupport.await(() -> cb.item != null);
        // A valid token goes out as it is, with no refresh call.
        assertEquals(Arrays.asList("Bearer abc"), itemAuths);
        assertEquals(0, refreshes.get());
        assertEquals(JULY_14_2017, cb.item.epoch.getTime());
        assertEquals(JULY_14_2017, cb.item.text.getTime());
    }

    @Test
    public void expiredTokenRefreshesOnceAndRetriesQueuedRequests() throws Exception {
        signIn("old", false);
        Cb first = new Cb();
        Cb second = new Cb();
        proxy.runAuthenticatedRequest(proxy.item(first));
        proxy.runAuthenticatedRequest(proxy.item(second));
        AppTestSupport.await(() -> first.item != null && second.item != null);
        // Both requests queued behind one expired token share a single refresh. Only the new token
        // ever reaches the item path, so neither request is sent with the old one.
        assertEquals(1, refreshes.get());
        assertEquals(Arrays.asList("Bearer new", "Bearer new"), itemAuths);
        assertEquals("new", AGAccountManager.getInstance().getToken().accessToken);
    }

    @Test
    public void failedRefreshSignsOutAndDropsQueue() throws Exception {
        refreshStatus = 400;
        signIn("old", false);
        Cb cb = new Cb();
        proxy.runAuthenticatedRequest(proxy.item(cb));
        AppTestSupport.await(() -> signedOut);
        assertSignedOut();
        // With the refresh refused, the queued request is dropped without being sent, and neither
        // callback runs.
        assertTrue(itemAuths.isEmpty());
        assertNull(cb.item);
        assertNull(cb.error);
    }

    @Test
    public void unauthorizedWithInvalidTokenSignsOut() throws Exception {
        itemStatus = 401;
        signIn("old", false);
        Cb cb = new Cb();
        // addToRequestQueue skips the token check, so the expired token reaches the server and the
        // 401 answer itself brings the sign-out, again without an error callback.
        proxy.addToRequestQueue(proxy.item(cb));
        AppTestSupport.await(() -> signedOut);
        assertSignedOut();
        assertNull(cb.error);
        // A second 401 handled after the token is gone reaches its callback.
        Cb late = new Cb();
        proxy.addToRequestQueue(proxy.item(late));
        AppTestSupport.await(() -> late.error != null);
    }

    @Test
    public void jsonWithoutCharsetIsUtf8AndAPlainTextErrorKeepsItsText() {
        Map<String, String> json = Collections.singletonMap("Content-Type", "application/json");
        byte[] body = "{\"name\":\"Montréal\"}".getBytes(StandardCharsets.UTF_8);
        // parseNetworkResponse is called directly; with no charset in Content-Type, the body must
        // still decode as UTF-8 and keep the accented letter.
        assertEquals("Montréal", proxy.item(new Cb()).parseNetworkResponse(new NetworkResponse(200, body, json, false)).result.name);
        byte[] text = "Bad gateway".getBytes(StandardCharsets.UTF_8);
        // A body that is not JSON becomes the error description as plain text, next to the HTTP
        // status.
        ServiceError error = ServiceError.FromVolleyError("test", new VolleyError(new NetworkResponse(502, text, json, false)));
        assertEquals("Bad gateway", error.errorDescription);
        assertEquals(502, error.httpCode);
    }

    @Test
    public void noConnectionReplaysCachedJson() throws Exception {
        Cb online = new Cb();
        proxy.cachedItem(online);
        String url = proxy.getUrlWithEndPointAndNoParameter("/v1/item");
        // Waits for the cache entry as well as the callback, so the offline call has something to
        // replay.
        AppTestSupport.await(() -> online.item != null && APICache.get(url) != null);
        // With the server stopped, the next request cannot connect.
        server.stop(0);
        Cb offline = new Cb();
        proxy.cachedItem(offline);
        AppTestSupport.await(() -> offline.item != null || offline.error != null);
        // The cached body arrives through onSuccess, not onError, with its dates parsed as they
        // were online.
        assertNull(offline.error);
        assertEquals("x", offline.item.name);
        assertEquals(JULY_14_2017, offline.item.epoch.getTime());
    }
}
