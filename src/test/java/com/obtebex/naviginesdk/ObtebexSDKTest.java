/*
 * Checks the SDK's start and stop, its stored settings, location download and logging. The tests
 * leave static state behind: the navigation thread, Logger's file and levels, and a local HTTP
 * server. tearDown therefore undoes all of it, first finishing the SDK, then resetting Logger,
 * then stopping the server. download starts a LocationServer on a free port, serving the sample
 * locations under the user hash "hash".
 */
package com.obtebex.naviginesdk;

import static org.junit.Assert.*;

import android.app.Application;

import com.obtebex.navigation_service.ObtebexManager;
import com.obtebex.server.LocationServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObtebexSDKTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown()
    {
        // Shuts down through both entry points, since a test may have started either one.
        ObtebexManager.finish();
        ObtebexSDK.finish();
        // The log file and global level are static and would otherwise carry over into later
        // tests.
        Logger.setLogFile(null);
        Logger.setLogLevel(1);
        if (server != null) server.stop(0);
    }

    /** Start and stop through ObtebexManager. */
    @Test
    public void startStop()
    {
        assertTrue(ObtebexManager.initialize(app, "hash", "http://127.0.0.1:1"));
        NavigationThread nav = ObtebexManager.Navigation;
        // The manager and the SDK expose the same navigation thread.
        assertSame(nav, ObtebexSDK.getNavigation());
        assertTrue(nav.isAlive());
        // A fresh start runs in economic mode. The stored economic parameters read back as
        // enabled, with a sleep-phase timeout of 30.
        assertEquals(NavigationThread.MODE_ECONOMIC, nav.getMode());
        assertTrue(ObtebexSDK.getParameter(app, "economic__navigation_enabled", false));
        assertEquals(30, ObtebexSDK.getParameter(app, "economic__sleep_phase_timeout", 0));
        assertEquals("hash", ObtebexManager.getUserHash(app));
        ObtebexManager.finish();
        // finish stops the thread and clears the SDK's reference. The second finish at the end
        // must not throw.
        assertFalse(nav.isAlive());
        assertNull(ObtebexSDK.getNavigation());
        ObtebexManager.finish();
    }

    /** Settings come back; the debug level reaches Logger in the navigation loop. */
    @Test
    public void settings() throws Exception
    {
        // Before any setter runs, the stored settings hold their defaults: the example URL, an
        // empty hash and level 0.
        assertEquals("https://api.navigation.example", ObtebexManager.getServerUrl(app));
        assertEquals("", ObtebexManager.getUserHash(app));
        assertEquals(0, ObtebexManager.getDebugLevel(app));
        ObtebexManager.setServerUrl(app, "http://127.0.0.1:2");
        ObtebexManager.setUserHash(app, "h2");
        ObtebexManager.setDebugLevel(app, 3);
        assertEquals("http://127.0.0.1:2", ObtebexManager.getServerUrl(app));
        assertEquals("h2", ObtebexManager.getUserHash(app));
        assertTrue(ObtebexManager.initialize(app, ObtebexManager.getUserHash(app), ObtebexManager.getServerUrl(app)));
        // The level reaches Logger asynchronously, through the navigation loop, so the test waits
        // for it.
        TestSupport.waitFor("debug level", 3000, () -> Logger.getLogLevel() == 3);
    }

    /** Download by alias and by id; wrong hash, unknown or empty location fail. */
    @Test
    public void download() throws Exception
    {
        // With an unreachable URL on port 1 and an empty location name, the task gives FALSE
        // within 5 s and creates no navigation thread.
        LocationLoaderTask task = new LocationLoaderTask(app, "hash", "http://127.0.0.1:1", "");
        assertEquals(Boolean.FALSE, task.execute().get(5, TimeUnit.SECONDS));
        assertNull(ObtebexSDK.getNavigation());

        server = LocationServer.start(0, new File("stubs/locations"), "hash");
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        assertTrue(ObtebexSDK.initialize(app, "hash", url));
        // Long.MAX_VALUE stands for an offset not yet known. A download sets it from the server,
        // which here is within 5000 of zero.
        assertEquals(Long.MAX_VALUE, ObtebexSDK.getTimeOffset());
        assertTrue(ObtebexSDK.loadLocation("office", 30));
        assertTrue(Math.abs(ObtebexSDK.getTimeOffset()) < 5000);
        assertEquals(42, ObtebexSDK.getNavigation().getLocationId());
        ObtebexSDK.getNavigation().cancelLocation();
        assertTrue(ObtebexSDK.loadLocation("#42", 30));
        assertEquals(42, ObtebexSDK.getNavigation().getLocationId());
        assertTrue(new File(ObtebexSDK.getNavigation().getLocationFile()).isFile());
        // An unknown id fails, and so does the hash "other", since the server was started with
        // "hash".
        assertFalse(ObtebexSDK.loadLocation("#7", 30));
        ObtebexSDK.initialize(app, "other", url);
        assertFalse(ObtebexSDK.loadLocation("office", 30));
    }

    /** Global and per-tag levels filter; the log file gets the printed lines. */
    @Test
    public void logging() throws Exception
    {
        File log = new File(app.getFilesDir(), "sdk.log");
        Logger.setLogFile(log.getPath());
        // The global level is 1, TestB is raised to 3 and TestC is set to 0. A message passes when
        // its level is at most its tag's level, so a1 passes, a2 fails (2 > 1), b3 passes, b4
        // fails (4 > 3) and c1 fails (1 > 0).
        Logger.setLogLevel(1);
        Logger.setLogLevel("TestB", 3);
        Logger.setLogLevel("TestC", 0);
        Logger.d("TestA", 1, "a1");
        Logger.d("TestA", 2, "a2");
        Logger.d("TestB", 3, "b3");
        Logger.d("TestB", 4, "b4");
        Logger.d("TestC", 1, "c1");
        String text = new String(Files.readAllBytes(log.toPath()));
        // Each line reads "[date time - TAG]: message", and only a1 and b3 appear, in that order.
        assertTrue(text, text.matches("\\[\\d{4}-\\d\\d-\\d\\d [\\d:.]+ - TestA\\]: a1\n\\[[^]]+ - TestB\\]: b3\n"));
    }
}
