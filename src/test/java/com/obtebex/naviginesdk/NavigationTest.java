/*
 * Exercises the navigation thread against the sample office location loaded from a local archive.
 * Beacons are fed through the LE scanner shadow, and accelerometer and magnetometer readings are
 * pushed through the SensorManager shadow. Each test starts from the SDK that setUp initialized
 * and sets the mode it needs, while fix() polls getDeviceInfo until a matching fix appears. With
 * the NativeUtils shown, targets and PDR live in static fields that outlive finish(), which is why
 * tearDown clears them first.
 */
package com.obtebex.naviginesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obtebex.navigation_service.ObtebexManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** Navigation from live scans and sensors, replay, routes, targets, PDR, posts. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    /**
     * Gives each test fresh files for its archive, logs and tracks, and deletes them afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sm = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
    private NavigationThread nav;

    @Before
    public void setUp() throws Exception
    {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers both sensor types so that getDefaultSensor in send() finds them and the SDK
        // can listen to them.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        assertTrue(ObtebexManager.initialize(app, "hash", "http://127.0.0.1:1"));
        nav = ObtebexManager.Navigation;
        // Loads the zipped sample directly, without the server, so the tests need no network.
        assertTrue(nav.loadLocation(TestSupport.zipLocation(tmp.getRoot(), "office")));
    }

    @After
    public void tearDown()
    {
        nav.cancelTargets();
        nav.setPdrDisabled();
        ObtebexManager.finish();
    }

    private void send(int type, float... v)
    {
        // Delivers one reading to every listener the SDK registered for that sensor type.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), v).build());
    }

    /** Phone flat, magnetic north along -x: azimuth 90. */
    private void sense(float g)
    {
        // A magnitude of 9.81 stays under the stub's 11 m/s^2 step threshold, while 14 crosses it,
        // so sense(14) after sense(9.81f) counts as one step.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, g);
        send(Sensor.TYPE_MAGNETIC_FIELD, -20, 0, -40);
    }

    /** Waits for a fix that meets cond; with feed, beacon (100,1) at (0,0) is heard loud, the others faint. */
    private DeviceInfo fix(boolean feed, Predicate<DeviceInfo> cond) throws Exception
    {
        // The one-element array lets the lambda hand back the fix it found.
        DeviceInfo[] found = { null };
        TestSupport.waitFor("a fix", 5000, () -> {
            // Each poll feeds five frames, for minors 1, 2, 3, 4 and 1. Minor 1 at -50 weighs
            // 10^-2.5 against 10^-4.25 for the others, about 56 times more, so the fix lands near
            // (0, 0).
            for (int i = 0; feed && i < 5; ++i)
                TestSupport.feedBeacon(100, i % 4 + 1, i % 4 == 0 ? -50 : -85);
            DeviceInfo d = nav.getDeviceInfo();
            if (d.subLocation > 0 && cond.test(d)) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    private static String fixes(File track) throws Exception
    {
        // Keeps only the last six space-separated fields of each line, so a live track and its
        // replay are compared without the fields in front of them.
        return Files.readString(track.toPath()).replaceAll("(?m)^.* (\\S+( \\S+){5})$", "$1");
    }

    @Test
    public void navigatesFromScansThenReplaysTheLog() throws Exception
    {
        File log = tmp.newFile(), track = tmp.newFile(), replay = tmp.newFile();
        nav.setLogFile(log.getPath());
        nav.setTrackFile(track.getPath());
        // setTarget followed by addTarget leaves two targets, which is why the fix carries two
        // paths.
        nav.setTarget(new LocationPoint(2, 28, 7));
        nav.addTarget(new LocationPoint(1, 18, 5));
        nav.setMode(NavigationThread.MODE_NORMAL);
        sense(9.81f);
        DeviceInfo d = fix(true, i -> true);
        assertEquals(1, d.subLocation);
        assertTrue(d.x + " " + d.y, d.x < 1 && d.y < 1);
        assertEquals(90, d.azimuth, 1);
        assertEquals("Hall", d.zones.get(0).name);
        assertEquals(2, d.paths.size());
        // The first path runs to (2, 28, 7), and its sixth vertex sits at x 28.
        assertEquals(28, d.paths.get(0).path[5].x, 0);
        nav.cancelTargets();
        // Waits for a fix with no paths, which shows that cancelTargets reached the navigation
        // loop.
        fix(true, i -> i.paths == null);

        nav.setMode(NavigationThread.MODE_IDLE);
        // Gives the loop time to stop and write the log before the test reads it.
        Thread.sleep(200);
        assertTrue(Files.readString(log.toPath()).contains("type=\"BEACON\""));
        // The first track line should begin with location 42, sub-location 1 and an x below 1.
        assertTrue(fixes(track).startsWith("42 1 0."));
        nav.setLogFile("");
        nav.setTrackFile(replay.getPath());
        nav.setNavigationFile(log.getPath());
        nav.setMode(NavigationThread.MODE_FILE);
        // Changing the navigation file during replay is ignored, and the getter still gives the
        // log being replayed.
        nav.setNavigationFile("other");
        assertEquals(log.getPath(), nav.getNavigationFile());
        // Replay ends on its own by returning to idle mode, and the replayed fixes must then match
        // the live ones.
        TestSupport.waitFor("replay", 20000, () -> nav.getMode() == NavigationThread.MODE_IDLE);
        assertEquals(fixes(track), fixes(replay));
    }

    private static double legs(DevicePath p)
    {
        double sum = 0;
        for (int i = 1; i < p.path.length; ++i)
            sum += Math.hypot(p.path[i].x - p.path[i - 1].x, p.path[i].y - p.path[i - 1].y);
        return sum;
    }

    @Test
    public void routesFollowTheTaggedGraph()
    {
        LocationPoint a = new LocationPoint(1, 1, 5), b = new LocationPoint(1, 19, 4);
        assertArrayEquals(new String[] { "default", "accessible" }, nav.getGraphTags());
        assertEquals("default", nav.getGraphTag());
        // p follows the current tag, "default", while q names the accessible graph explicitly.
        DevicePath p = nav.makeRoute(a, b), q = nav.makeRoute(a, b, "accessible");
        assertEquals(16, p.length, 0.01);
        assertEquals(legs(q), q.length, 0.01);
        // The second vertices differ, y 5 against y 2, so the two graphs take different ways.
        assertEquals(5, p.path[1].y, 0);
        assertEquals(2, q.path[1].y, 0);
        nav.setGraphTag("accessible");
        // After setGraphTag, a route with no tag follows the accessible graph.
        assertEquals(q.length, nav.makeRoute(a, b).length, 0);
        // The accessible graph gives no route to sub-location 2, and makeRoute returns null.
        assertNull(nav.makeRoute(a, new LocationPoint(2, 28, 7)));
        nav.setGraphTag("default");
        // One route per target, in the order of the list.
        List<DevicePath> r = nav.makeRoutes(a, Arrays.asList(b, new LocationPoint(2, 28, 7)));
        assertEquals(p.length, r.get(0).length, 0);
        assertEquals(6, r.get(1).path.length);
        assertEquals(legs(r.get(1)), r.get(1).length, 0.01);
        // Routes made while the navigation loop parses its answers come out whole
        nav.setMode(NavigationThread.MODE_NORMAL);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; )
            assertNotNull(nav.makeRoute(a, b));
    }

    @Test
    public void deadReckoningFromThePdrPointPostsFixes() throws Exception
    {
        ObtebexSDK.setParameter(app, "post_messages_enabled", true);
        ObtebexSDK.setParameter(app, "post_messages_timeout", 0);
        // PDR starts at sub-location 1, (5, 5). The stub then reports that point instead of a
        // beacon fix and restarts its step count at 0.
        nav.setPdrEnabled(1, 5, 5);
        nav.setMode(NavigationThread.MODE_NORMAL);
        sense(9.81f);
        // No beacons are fed, so the fix can only come from PDR.
        DeviceInfo d = fix(false, i -> true);
        assertEquals(5, d.x, 0.01);
        assertEquals(5, d.y, 0.01);
        assertTrue(ShadowLog.getLogsForTag("NativeUtils").get(0).msg.matches("<H .* i=\"1\" kx=\"0.250000\" ky=\"0.500000\" .*"));
        // Holding the ObtebexSDK class monitor keeps both steps together as seen by any code that
        // synchronizes on that class.
        synchronized (ObtebexSDK.class)
        {
            ObtebexSDK.setParameter(app, "post_messages_enabled", false);
            ShadowLog.clear();
        }
        // Readings of 14, 9.81 and 14 give two rising crossings of the threshold.
        sense(14);
        sense(9.81f);
        sense(14);
        d = fix(false, i -> i.stepCount == 2);
        // Two steps of 0.7 at azimuth 90 give x = 5 + 1.4 * sin 90 = 6.4 and y = 5 + 1.4 * cos 90
        // = 5.
        assertEquals(6.4, d.x, 0.01);
        assertEquals(5, d.y, 0.01);
        assertTrue(ShadowLog.getLogsForTag("NativeUtils").isEmpty());
        nav.setPdrDisabled();
        // With PDR off and no scan entries in the message, the stub's navigate returns 15.
        TestSupport.waitFor("no PDR fix", 2000, () -> nav.getErrorCode() == 15);
    }
}
