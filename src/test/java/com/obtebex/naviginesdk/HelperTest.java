/*
 * Robolectric tests of the manager and SDK layer: event posting, the navigation service lifecycle,
 * beacon reports, the crash handler and location download from a local HTTP server. Posts are
 * observed through log lines under the NativeUtils tag rather than through a network. SDK state is
 * static and shared between tests, so tearDown finishes both layers and resets the persisted
 * location-update timestamp, which a load moves ahead.
 */
package com.obtebex.naviginesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.obtebex.navigation_service.NavigationService;
import com.obtebex.navigation_service.ObtebexManager;
import com.obtebex.server.LocationServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelperTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Manager first, then SDK, so each test starts with nothing initialized.
        ObtebexManager.finish();
        ObtebexSDK.finish();
        ObtebexSDK.setTimeStamp("NavigationHelper.LOCATION_UPDATE", 0);
    }

    private static boolean posted(String text)
    {
        // Any log line under the tag whose message contains text counts as a post.
        return ShadowLog.getLogsForTag("NativeUtils").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void reportEventPostedOnlyAfterInitialize()
    {
        // Sent before initialize; the assertions below require it never to appear, while "late"
        // does.
        ObtebexManager.reportEvent("early");
        assertTrue(ObtebexManager.initialize(app, "h", "u"));
        ObtebexManager.reportEvent("late");
        assertFalse(posted("early"));
        assertTrue(posted("late"));
    }

    @Test
    public void serviceInitializesAndFinishesSdk()
    {
        ObtebexManager.setUserHash(app, "h2");
        ObtebexManager.startService(app);
        // startService only issues the intent; the service is created and started by hand in the
        // next line.
        assertEquals(NavigationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting the service initializes the SDK with the stored user hash, in ECONOMIC mode, as
        // the next asserts check.
        ServiceController<NavigationService> service = Robolectric.buildService(NavigationService.class).create().startCommand(0, 1);
        assertTrue(ObtebexManager.checkService());
        assertEquals(NavigationThread.MODE_ECONOMIC, ObtebexManager.Navigation.getMode());
        assertEquals("h2", ObtebexSDK.getParameter(app, "user_hash", ""));
        // stopService makes the service stop itself; destroying it then finishes the SDK, so
        // getNavigation returns null.
        ObtebexManager.stopService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ObtebexManager.checkService());
        assertNull(ObtebexSDK.getNavigation());
        // With the service stopped, toggling starts it again.
        ObtebexManager.toggleService(app);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void beaconSightingsPosted() throws Exception
    {
        // Set before initialize so the navigation thread reads them when it starts; a 1 s timeout
        // lets a post happen within the 5 s wait.
        ObtebexSDK.setParameter(app, "post_beacons_enabled", true);
        ObtebexSDK.setParameter(app, "post_beacons_timeout", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ObtebexSDK.initialize(app, "h", "u");
        ObtebexSDK.getNavigation().setMode(NavigationThread.MODE_SCAN);
        // The beacon is fed again on every poll, because one sighting may come before the scan is
        // running.
        TestSupport.waitFor("posted beacon", 5000, () ->
        {
            TestSupport.feedBeacon(100, 1, -60);
            return posted("major=\"100\" minor=\"1\"");
        });
    }

    @Test
    public void uncaughtExceptionLeavesCrashFile() throws Exception
    {
        // Saved and restored in finally, because initialize replaces the process-wide default
        // handler.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Records the exception handed on; the SDK's handler installed by initialize will wrap
        // this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        try
        {
            ObtebexSDK.initialize(app, "h", "u");
            RuntimeException ex = new IllegalStateException("crash test");
            Thread thread = new Thread(() -> { throw ex; });
            thread.start();
            thread.join();
            assertSame(ex, handed[0]);
            File[] files = new File(ObtebexSDK.getCrashDir()).listFiles();
            // Exactly one file: the crash is written once even though earlier tests may already
            // have installed a handler.
            assertEquals(1, files.length);
            // The first stack frame is the test's lambda, which lies under com.obtebex.
            assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("IllegalStateException: crash test\n\tat com.obtebex"));
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void locationUpdateDownloadsStoredLocation() throws Exception
    {
        // Port 0 takes a free port, read back below to build the server URL.
        HttpServer server = LocationServer.start(0, new File("stubs/locations"), "h");
        try
        {
            ObtebexSDK.setParameter(app, "location_updates_enabled", true);
            ObtebexSDK.setParameter(app, "location_id", 42);
            ObtebexSDK.setParameter(app, "location_loader_timeout", 5);
            // Zero makes an update due at once, so initialize starts a download.
            ObtebexSDK.setTimeStamp("NavigationHelper.LOCATION_UPDATE", 0);
            ObtebexSDK.initialize(app, "h", "http://127.0.0.1:" + server.getAddress().getPort());
            TestSupport.waitFor("location", 10000, () -> ObtebexSDK.getNavigation().hasLocation());
            assertEquals("Office", ObtebexSDK.getNavigation().getLocation().name);
            // Loaded: the next update is location_update_timeout (3600 s) ahead
            assertTrue(ObtebexSDK.getTimeStamp("NavigationHelper.LOCATION_UPDATE") > System.currentTimeMillis() + 3000000);
        }
        finally
        {
            server.stop(0);
        }
    }
}
