package ca.belnonia.aglib;

import ca.belnonia.aglib.bootstrap.AGAppConfiguration;
import ca.belnonia.aglib.bootstrap.AGAppController;
import ca.belnonia.aglib.models.Account;

import com.prirerix.mtl375.AppTestSupport;

import org.robolectric.RuntimeEnvironment;

/** Fresh singletons for each test and aglib bootstrapped alone, with the base Account. */
public final class TestEnv {

    public static void bootstrap(AGAppController.AGAppControllerListener listener) {
        AppTestSupport.resetSingletons();
        AGAppController.bootstrap(RuntimeEnvironment.getApplication(),
                new AGAppConfiguration().withAccountManager(Account.class).withAPICache(), listener);
    }
}
