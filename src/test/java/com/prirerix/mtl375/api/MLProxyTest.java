/*
 * Tests MLProxy against the local ApiServer, with one account flow or server rule in each test.
 * Before each test the setup resets shared singletons, grants the fine location permission and
 * bootstraps AGAppController with the MLAccount manager, the API cache and the location manager.
 * It then starts the server, which is stopped after each test. Requests answer asynchronously into
 * an Answer callback. call() pumps the main looper until that callback reports back; ok() and
 * errorCode() then require a success or a failure and return the value or the error code.
 */
package com.prirerix.mtl375.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.bootstrap.AGAppConfiguration;
import ca.belnonia.aglib.bootstrap.AGAppController;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.LocationHelper;

import com.prirerix.mtl375.AppTestSupport;
import com.prirerix.mtl375.models.dto.Challenge;
import com.prirerix.mtl375.models.dto.Event;
import com.prirerix.mtl375.models.dto.EventGroupBy;
import com.prirerix.mtl375.models.dto.EventRefreshResponse;
import com.prirerix.mtl375.models.dto.GeoJSON;
import com.prirerix.mtl375.models.dto.MLAccount;
import com.prirerix.mtl375.utils.FavoriteRequest;
import com.prirerix.mtl375.utils.MLFavoritesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

import server.ApiServer;

/** MLProxy against the replacement server, one account flow or rule per test. */
@RunWith(RobolectricTestRunner.class)
public class MLProxyTest {

    private Application app;

    /**
     * Records whichever callback arrives and marks done; the fields are volatile because the
     * answer can be written on another thread while the test thread polls done.
     */
    static class Answer<T> implements AGProxy.AGProxyCallback<T> {
        volatile boolean done;
        volatile T value;
        volatile ServiceError error;
        public void onSuccess(T response) { value = response; done = true; }
        public void onError(ServiceError e) { error = e; done = true; }
    }

    @Before
    public void setUp() throws Exception {
        // The order matters: singletons are reset before bootstrap, and the server is started only
        // after the app is configured.
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The location manager is enabled so the visit check-in test can read positions through
        // LocationHelper.
        AGAppController.bootstrap(app, new AGAppConfiguration().withAccountManager(MLAccount.class).withAPICache().enableLocationManager(), null);
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 20 ms each time, which is
     * about ten seconds at most; it fails with "no answer" if no callback came.
     */
    private Answer call(Consumer<Answer> request) throws InterruptedException {
        Answer answer = new Answer<>();
        request.accept(answer);
        for (int i = 0; i < 500 && !answer.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer", answer.done);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private <T> T ok(Consumer<Answer> request) throws InterruptedException {
        Answer answer = call(request);
        // The assertion message is the error's text, so a failed call shows the server error
        // instead of a bare null mismatch.
        assertNull(answer.error == null ? null : answer.error.toString(), answer.error);
        // Unchecked cast: the type the caller asks for decides the result type, and a wrong choice
        // only fails where the value is used.
        return (T) answer.value;
    }

    /**
     * Fails if the request succeeded; otherwise returns the numeric code from the ServiceError.
     */
    private int errorCode(Consumer<Answer> request) throws InterruptedException {
        ServiceError error = call(request).error;
        assertNotNull(error);
        return error.code;
    }

    private MLAccount account(String firstName, String email) {
        MLAccount account = new MLAccount();
        account.firstName = firstName;
        account.email = email;
        account.setDevice(app);
        return account;
    }

    /**
     * Idles the main looper after setting the position so LocationHelper holds it before the next
     * request; the latitude check confirms this to within 1e-9.
     */
    private void moveTo(double latitude, double longitude) {
        AppTestSupport.moveTo(latitude, longitude);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(latitude, LocationHelper.getLatitude(), 1e-9);
    }

    @Test
    public void guestThenSignUpKeepsOneAccount() throws Exception {
        // Guest registration must leave a valid token before any account call; the sign-up that
        // follows is expected to upgrade the same account id rather than create a new one.
        ok(cb -> MLProxy.getInstance().registerAsGuest(account(null, null), cb));
        assertTrue(AGAccountManager.getInstance().getToken().isValid());
        MLAccount guest = ok(cb -> MLProxy.getInstance().getAccount(cb));
        assertTrue(guest.isGuest());

        ok(cb -> MLProxy.getInstance().postSignup(account("Dana", "dana@example.org"), cb));
        MLAccount member = ok(cb -> MLProxy.getInstance().getAccount(cb));
        assertEquals(guest.id, member.id);
        assertEquals("dana@example.org", member.email);
        assertFalse(member.isGuest());
    }

    @Test
    public void registerWithTakenEmailGives105() throws Exception {
        // The email is already taken on the server, so registration is expected to fail with 105
        // and store no token.
        assertEquals(105, errorCode(cb -> MLProxy.getInstance().register(account("Other", "chloe@example.org"), cb)));
        assertNull(AGAccountManager.getInstance().getToken());
    }

    @Test
    public void emailLoginThenWrongPinThenRightPin() throws Exception {
        ok(cb -> MLProxy.getInstance().login(account(null, "chloe@example.org"), cb));
        int pin = ApiServer.pinFor("chloe@example.org");
        MLAccount entered = new MLAccount();
        // Picks a PIN that surely differs: the real PIN plus one, or 1000 when the PIN is 9999,
        // which keeps four digits (4321 gives 4322, 9999 gives 1000). A wrong PIN is expected to
        // give 103.
        entered.pinNumber = pin == 9999 ? 1000 : pin + 1;
        assertEquals(103, errorCode(cb -> MLProxy.getInstance().validatePin(entered, cb)));
        entered.pinNumber = pin;
        assertEquals("Chloé", this.<MLAccount>ok(cb -> MLProxy.getInstance().validatePin(entered, cb)).firstName);
    }

    @Test
    public void eventsRefreshDownloadsOnlyWhenServerDataIsNewer() throws Exception {
        // A null date means nothing was downloaded yet, so the server reports new data and getURL
        // gives the address to fetch the day groups from.
        EventRefreshResponse first = ok(cb -> MLProxy.getInstance().getRefreshEvents(null, cb));
        assertTrue(first.isNew);
        List<EventGroupBy> days = ok(cb -> MLProxy.getInstance().getEventsByDate(first.getURL(), cb));
        assertNotNull(days.get(0).events.get(0).programId);

        // Sending back the first date reports no new data until reloadEvents changes the server's
        // events.
        assertFalse(this.<EventRefreshResponse>ok(cb -> MLProxy.getInstance().getRefreshEvents(first.date, cb)).isNew);
        ApiServer.reloadEvents();
        assertTrue(this.<EventRefreshResponse>ok(cb -> MLProxy.getInstance().getRefreshEvents(first.date, cb)).isNew);
    }

    @Test
    public void favoritePostedListedDeletedAndQueuedWhenOffline() throws Exception {
        ok(cb -> MLProxy.getInstance().registerAsGuest(account(null, null), cb));
        EventRefreshResponse refresh = ok(cb -> MLProxy.getInstance().getRefreshEvents(null, cb));
        List<EventGroupBy> days = ok(cb -> MLProxy.getInstance().getEventsByDate(refresh.getURL(), cb));
        // The first event of the second day group is used as the programme to favourite.
        Event program = days.get(1).events.get(0);

        ok(cb -> MLProxy.getInstance().postFavorite(program, cb));
        List<EventGroupBy> favorites = ok(cb -> MLProxy.getInstance().getFavoritesEvents(cb));
        assertEquals(program.programId, favorites.get(0).events.get(0).programId);
        ok(cb -> MLProxy.getInstance().deleteFavorite(program, cb));
        assertTrue(this.<List<EventGroupBy>>ok(cb -> MLProxy.getInstance().getFavoritesEvents(cb)).isEmpty());

        // With the server stopped, call() only waits for some answer; the failed add is expected
        // to be left in the MLFavoritesManager queue as an ADD for the same programme.
        ApiServer.stop();
        call(cb -> MLProxy.getInstance().postFavorite(program, cb));
        FavoriteRequest queued = MLFavoritesManager.getInstance().getFavoritesQueue().get(0);
        assertEquals(FavoriteRequest.FavoriteAction.ADD, queued.action);
        assertEquals(program.programId, queued.event.programId);
    }

    @Test
    public void visitCheckInAwayIsRefusedAtThePlaceAwardsPointsOnce() throws Exception {
        ok(cb -> MLProxy.getInstance().registerAsGuest(account(null, null), cb));
        Challenge visit = null;
        // Keeps the last Visit challenge whose location is a GeoJSON point, so it has a single
        // coordinate to stand on.
        for (Challenge c : this.<List<Challenge>>ok(cb -> MLProxy.getInstance().getChallenges(cb))) {
            if (c.type == Challenge.ChallengeType.Visit && c.visit.location.type == GeoJSON.LocationType.Point) visit = c;
        }
        // An effectively final copy so the lambdas below can capture it.
        Challenge place = visit;

        // A position away from the challenge point is expected to be refused with 101; standing on
        // the point then succeeds.
        moveTo(45.5081, -73.5665);
        assertEquals(101, errorCode(cb -> MLProxy.getInstance().checkInVisit(place, cb)));
        moveTo(place.visit.latitude, place.visit.longitude);
        ok(cb -> MLProxy.getInstance().checkInVisit(place, cb));
        // Checking in a second time still succeeds, but the account's points are expected to equal
        // one award of the challenge's points.
        ok(cb -> MLProxy.getInstance().checkInVisit(place, cb));
        assertEquals(place.points, this.<MLAccount>ok(cb -> MLProxy.getInstance().getAccount(cb)).points);
    }
}
