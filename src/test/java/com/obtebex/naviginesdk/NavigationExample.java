/*
 * Runs the SDK end to end against a local HTTP location server: it downloads the "office"
 * location, feeds three rounds of simulated beacon scans, prints the fix after each round and then
 * prints one route. The server must be running before initialize so the download can reach it, and
 * the navigation thread is taken from ObtebexManager only after the location is loaded. The
 * finally block shuts the SDK down before it stops the server.
 */
package com.obtebex.naviginesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.obtebex.navigation_service.ObtebexManager;
import com.obtebex.server.LocationServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One app's path through the SDK (run by name: mvn -B test -Dtest=NavigationExample).<br>
 * Starts the location server stand-in, initializes the SDK, downloads the "office" location,
 * navigates on a few iBeacon scans, prints the fixes and a route, and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationExample
{
    @Test
    public void run() throws Exception
    {
        // Port 0 lets the system pick a free port, and the next line reads it back, so runs never
        // clash on a fixed port.
        HttpServer server = LocationServer.start(0, new File("stubs/locations"), "example-hash");
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        // The shadow adapter is switched on so the SDK can start LE scans, which is where
        // feedBeacon delivers its frames.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try
        {
            ObtebexManager.initialize(app, "example-hash", url);
            System.out.println("Download office: " + ObtebexSDK.loadLocation("office", 30));
            NavigationThread navigation = ObtebexManager.Navigation;
            Location location = navigation.getLocation();
            System.out.println("Location " + location.id + " '" + location.name + "' version " + location.version
                + ", " + location.subLocations.size() + " sub-locations");

            navigation.setMode(NavigationThread.MODE_NORMAL);
            // Each row gives the RSSI of minors 1 to 4. The loudest beacon moves from minor 1 to 2
            // to 4, so successive fixes should follow it.
            int[][] scans = { {-55, -80, -82, -90}, {-80, -55, -90, -82}, {-90, -82, -80, -55} };
            for (int[] rssi : scans)
            {
                // The scanner hears the four beacons every 100 ms for two seconds
                DeviceInfo info = null;
                // Twenty rounds of 100 ms make the two seconds of scanning.
                for (int i = 0; i < 20; ++i)
                {
                    for (int minor = 1; minor <= 4; ++minor)
                        TestSupport.feedBeacon(100, minor, rssi[minor - 1]);
                    Thread.sleep(100);
                    // Only fixes with a sub-location above 0 are kept, so info ends up holding the
                    // last real fix of the round.
                    if (navigation.getDeviceInfo().subLocation > 0) info = navigation.getDeviceInfo();
                }
                System.out.printf("Fix: sub-location %d, x %.2f, y %.2f, error %d, zones %d%n", info.subLocation,
                    info.x, info.y, info.errorCode, info.zones == null ? 0 : info.zones.size());
            }

            DevicePath route = navigation.makeRoute(new LocationPoint(1, 1, 5), new LocationPoint(2, 28, 7));
            System.out.printf("Route (%s), %.2f m:%n", navigation.getGraphTag(), route.length);
            for (LocationPoint p : route.path)
                System.out.printf("  %d: %.1f, %.1f%n", p.subLocation, p.x, p.y);
        }
        finally
        {
            // This runs even when a step above throws, so neither the SDK thread nor the server
            // outlives the test.
            ObtebexManager.finish();
            server.stop(0);
        }
    }
}
