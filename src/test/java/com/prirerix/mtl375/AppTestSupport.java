/*
 * Shared state control for the Robolectric tests. Static instances of aglib and app managers are
 * nulled so each bootstrap builds new ones. The replacement API server runs on the app's own
 * configured port. Simulated GPS locations move forward in time. The waits poll and idle the main
 * looper between checks, so callbacks posted there, such as Volley deliveries and location
 * updates, run while the test waits.
 */
package com.prirerix.mtl375;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.api.APICache;
import ca.belnonia.aglib.bootstrap.AGAppController;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.utils.LocationHelper;

import com.android.volley.RequestQueue;
import com.localytics.android.Localytics;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.utils.MLDatabase;
import com.prirerix.mtl375.utils.MLEventsManager;
import com.prirerix.mtl375.utils.MLFavoritesManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/** Fresh singletons, the replacement server on the app's configured port, and bounded waits. */
public final class AppTestSupport {

    /**
     * Each pair names a class and one of its private static fields; resetSingletons sets that
     * field to null by reflection, and a missing field stops the test with IllegalStateException.
     */
    private static final Object[][] SINGLETONS = {
            { AGAppController.class, "instance" }, { AGProxy.class, "instance" },
            { AGAccountManager.class, "instance" }, { AGLog.class, "instance" }, { APICache.class, "_context" },
            { LocationHelper.class, "instance" }, { Analytics.class, "instance" }, { MLDatabase.class, "instance" },
            { MLEventsManager.class, "instance" }, { MLFavoritesManager.class, "instance" } };

    /**
     * Static, so times keep rising across calls and across tests in the same JVM.
     */
    private static long fixTime = System.currentTimeMillis();

    public static void resetSingletons() {
        try {
            for (Object[] s : SINGLETONS) {
                Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Localytics state is cleared through its own call, outside the reflected fields.
        Localytics.clear();
    }

    /** Starts the replacement server, with fresh data, on the port of the app's api_base_url. */
    public static void startServer() throws IOException {
        // The port is taken from the api_base_url resource, so the app under test reaches this
        // server with no other setup.
        ApiServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());
    }

    /** A GPS fix at that place, a minute after the previous one. */
    public static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Each call moves the time 60000 ms forward; the elapsed-realtime value is the same
        // millisecond count times 1000000, in nanoseconds, so a later location is newer on both
        // clocks.
        fix.setTime(fixTime += 60000);
        fix.setElapsedRealtimeNanos(fixTime * 1000000);
        return fix;
    }

    /** The device moves there: the LocationManager hands the fix to the app's listeners. */
    public static void moveTo(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(latitude, longitude));
        // Idling runs the listener callbacks posted to the main looper before this returns.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every request in Volley's queue has been answered and delivered. */
    public static void awaitRequestsDone() throws Exception {
        // Reads Volley's private set of unfinished requests and checks it under the set's own
        // lock, since the queue changes it from its own threads.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(AGAppController.getInstance().getRequestQueue());
        await(() -> { synchronized (requests) { return requests.isEmpty(); } });
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling plus a 20 ms sleep, about 10 seconds in all; the final
        // assertion then fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
