/*
 * Starts the real application class against the replacement server, then launches whichever
 * activity the manifest marks as the launcher. It checks that the four splash buttons are visible
 * and renders the window to a PNG. Native graphics mode makes that drawing produce real pixels.
 */
package com.prirerix.mtl375;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.ApiServer;

/**
 * The start: the application and the launcher activity named in the manifest, as Robolectric makes
 * them, with the replacement server running; a PNG of the first screen goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MLApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void clearEarlierTests() {
        // Runs once before any test here, clearing singletons left by other test classes in the
        // same JVM.
        AppTestSupport.resetSingletons();
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void launcherShowsTheSplashButtons() throws Exception {
        // Confirms Robolectric built MLApplication from @Config, not a plain Application.
        assertEquals(MLApplication.class, RuntimeEnvironment.getApplication().getClass());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views are laid out
        // before the checks.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppTestSupport.idle();

        for (int id : new int[] { R.id.login_button, R.id.register_button, R.id.skip_button, R.id.facebook_button }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a non-empty file shows that compress
        // wrote the image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
