package com.prirerix.mtl375;

/**
 * The app as Robolectric starts it for each test (robolectric.properties), after clearing the
 * singletons that an earlier test in the same JVM left behind.
 */
public class TestMLApplication extends MLApplication {

    @Override
    public void onCreate() {
        AppTestSupport.resetSingletons();
        super.onCreate();
    }
}
