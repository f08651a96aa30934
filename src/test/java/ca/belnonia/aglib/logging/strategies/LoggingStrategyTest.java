/*
 * Checks which log levels LoggingStrategy forwards to its two cloud loggers. Each test swaps both
 * loggers for subclasses that only append the logger name and level to cloud. The list therefore
 * shows exactly what was sent, and in what order.
 */
package ca.belnonia.aglib.logging.strategies;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import ca.belnonia.aglib.TestEnv;
import ca.belnonia.aglib.account.AGAccountManager;
import ca.belnonia.aglib.logging.AGLog;
import ca.belnonia.aglib.logging.loggers.CrashlyticsLogger;
import ca.belnonia.aglib.logging.loggers.RollbarLogger;

import com.prirerix.mtl375.models.dto.MLAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggingStrategyTest {

    private final List<String> cloud = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Fresh singletons mean no account left by another test can change what gets forwarded.
        TestEnv.bootstrap(null);
    }

    /** Replaces the cloud loggers with ones that record what reaches them. */
    private LoggingStrategy recorded(boolean isProd) {
        Application app = RuntimeEnvironment.getApplication();
        LoggingStrategy strategy = LoggingStrategy.create(app, "key", isProd);
        strategy.crashlyticsLogger = new CrashlyticsLogger() {
            @Override
            public void log(String tag, String message, AGLog.Level level) { cloud.add("crashlytics " + level); }
        };
        strategy.rollbarLogger = new RollbarLogger(app, "key", "Test") {
            @Override
            public void log(String tag, String message, AGLog.Level level) { cloud.add("rollbar " + level); }
        };
        return strategy;
    }

    @Test
    public void prodSendsErrorToCloudAndKeepsDebugLocal() {
        LoggingStrategy prod = recorded(true);
        prod.log("T", "failed", AGLog.Level.Error);
        prod.log("T", "trace", AGLog.Level.Debug);
        recorded(false).log("T", "failed", AGLog.Level.Error);
        // Only the production Error reaches the cloud, once per logger; the production Debug and
        // the non-production Error add nothing.
        assertEquals(Arrays.asList("crashlytics Error", "rollbar Error"), cloud);
    }

    @Test
    public void prodSendsDebugWhenTheServerTurnsOnLiveDebugging() {
        MLAccount account = new MLAccount();
        account.isLiveDebugging = true;
        // An account with isLiveDebugging set makes production forward Debug as well, to both
        // loggers.
        AGAccountManager.getInstance().setCurrentAccount(account);
        recorded(true).log("T", "trace", AGLog.Level.Debug);
        assertEquals(Arrays.asList("crashlytics Debug", "rollbar Debug"), cloud);
    }
}
