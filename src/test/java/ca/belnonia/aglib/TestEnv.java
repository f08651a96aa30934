package ca.belnonia.aglib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.api.APICache;
import ca.belnonia.aglib.bootstrap.AGAppConfiguration;
import ca.belnonia.aglib.bootstrap.AGAppController;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.models.Account;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Fresh aglib singletons for each test, and a bounded wait on the paused main looper. */
public final class TestEnv {

    public static void bootstrap(AGAppController.AGAppControllerListener listener) throws Exception {
        Object[][] statics = { { AGAppController.class, "instance" }, { AGProxy.class, "instance" },
                { AGAccountManager.class, "instance" }, { AGLog.class, "instance" }, { APICache.class, "_context" } };
        for (Object[] s : statics) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        AGAppController.bootstrap(RuntimeEnvironment.getApplication(),
                new AGAppConfiguration().withAccountManager(Account.class).withAPICache(), listener);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
