/*
 * Robolectric tests of the measuring paths: ECONOMIC phase switching, SCAN mode signals and sensor
 * readings, the beacon broadcast and FilterAP rules. Bluetooth is enabled in the shadow adapter
 * before the manager initializes, so scans can start. Beacons are injected through
 * TestSupport.feedBeacon and Wi-Fi results, sensors and GPS fixes through Robolectric shadows, and
 * each wait polls while re-feeding input until the SDK reflects it.
 */
package com.obtebex.naviginesdk;

import static com.obtebex.naviginesdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import com.obtebex.navigation_service.ObtebexManager;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    NavigationThread nav;

    @Before public void setUp()
    {
        shadowOf(bt).setEnabled(true);
        // Cleared before and after so a phase stamp persisted by another test can't shift the
        // ECONOMIC schedule.
        ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", 0);
        assertTrue(ObtebexManager.initialize(app, "hash", "http://127.0.0.1:1"));
        nav = ObtebexSDK.getNavigation();
    }

    @After public void tearDown()
    {
        ObtebexManager.finish();
        ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", 0);
    }

    /**
     * The BLE scan counts as running while any scan callback is registered.
     */
    boolean scanning() { return !shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); }

    static ScanResult ap(String ssid, String bssid)
    {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        // Fixed level -50 and frequency 2412, so the expected signal map is known exactly.
        r.level = -50;
        r.frequency = 2412;
        return r;
    }

    // ECONOMIC phases switch the Bluetooth scan on, navigate, and sleep with scans off
    @Test public void economicMode() throws Exception
    {
        // ECONOMIC runs 1 s cycles: an active phase of 1 s would end before it navigates
        ObtebexSDK.setParameter(app, "economic__active_phase_timeout", 2);
        // Both phases are short, so the sleep and active waits below each fit in 3 s.
        ObtebexSDK.setParameter(app, "economic__sleep_phase_timeout", 1);
        assertTrue(nav.loadLocation(zipLocation(tmp.getRoot(), "office")));
        // Four beacons at -61..-64 dBm are fed on each poll until navigation puts the device on
        // sublocation 1.
        waitFor("fix", 8000, () -> {
            for (int i = 1; i <= 4; i++) feedBeacon(100, i, -60 - i);
            return nav.getDeviceInfo().subLocation == 1;
        });
        // After the fix, scanning must stop for the sleep phase and then start again for the next
        // active phase.
        waitFor("sleep", 3000, () -> !scanning());
        waitFor("active", 3000, this::scanning);
    }

    // SCAN mode gives scans and sensor readings; filtered access points are left out
    @Test public void scanMode() throws Exception
    {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // One access point passes FilterAP and one is filtered out, so two signals are expected:
        // the beacon and "Office".
        shadowOf(wifi).setScanResults(Arrays.asList(ap("Office", "aa:bb:cc:00:00:01"), ap("ANDROID_AP", "aa:bb:cc:00:00:02")));
        SensorManager sm = app.getSystemService(SensorManager.class);
        // No gyroscope is added, so the stored types below lack 103.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setAccuracy(5);
        // Scan and sensor results are queried from this time, so only readings from this test
        // count.
        long t0 = ObtebexSDK.currentTimeMillis();
        nav.setMode(NavigationThread.MODE_SCAN);
        waitFor("scans", 5000, () -> {
            feedBeacon(100, 1, -65);
            return nav.getRecentSignals(5).size() == 2;
        });
        Map<String, String> s = nav.getRecentSignals();
        assertEquals("{(" + UUID + ",100,1)=-65, aa:bb:cc:00:00:01=-50}", s.toString());
        List<WScanResult> r = nav.getScanResults(t0);
        // Every stored scan result comes after t0, so the filtered count equals the total.
        assertEquals(r.size(), nav.getScanResultsNumber());
        WScanResult b = r.stream().filter(x -> x.type == 3).findFirst().get();
        assertEquals(-59, b.power);
        // The beacon reports a power of -59 and a level of -65, which the SDK turns into 2.0 m.
        assertEquals(2.0, b.distance, 0.01);
        waitFor("sensors", 3000, () -> {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {0, 0, 9.8f}).build());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(new float[] {-30, 0, -40}).build());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            // Events are sent again on each poll until the GPS fix shows up in the location
            // vector.
            return nav.getLocationVector()[0] == 55.75;
        });
        assertEquals(9.8f, nav.getAccelVector()[2], 1e-4);
        assertEquals(-30f, nav.getMagnetVector()[0], 1e-4);
        assertEquals(90f, nav.getOrientVector()[0], 1e-2);
        Set<Integer> types = new TreeSet<>();
        for (SensorResult x : nav.getSensorResults(t0)) types.add(x.type);
        // 104 appears because the accelerometer and magnetic readings together give an
        // orientation; with these vectors the azimuth is 90°.
        assertEquals("[101, 102, 104, 105]", types.toString());
        assertEquals("bwmg", nav.getPermissions());
        nav.setWifiEnabled(false);
        nav.setBluetoothEnabled(false);
        // Disabling Wi-Fi and Bluetooth shrinks the permission string from "bwmg" to "mg".
        assertEquals("mg", nav.getPermissions());
    }

    // An iBeacon seen by the scan sends BEACON_DETECTED, which NavigationThread passes to NavigationHelper
    @Test public void beaconBroadcast() throws Exception
    {
        Intent[] got = new Intent[1];
        // Stores the last intent received for BEACON_DETECTED.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { got[0] = i; }
        }, new IntentFilter(MeasureThread.BEACON_DETECTED));
        waitFor("broadcast", 5000, () -> {
            feedBeacon(100, 2, -65);
            return got[0] != null;
        });
        assertEquals(UUID, got[0].getStringExtra("beacon_uuid"));
        assertEquals(100, got[0].getIntExtra("beacon_major", 0));
        assertEquals(2, got[0].getIntExtra("beacon_minor", 0));
        assertEquals(-65f, got[0].getFloatExtra("beacon_rssi", 0), 0);
        assertEquals(2.0f, got[0].getFloatExtra("beacon_distance", 0), 0.01);
    }

    // FilterAP: SSID prefixes and suffixes, bssid prefixes, all case-sensitive
    @Test public void filterRules()
    {
        String ok = "aa:bb:cc:dd:ee:ff";
        assertTrue(FilterAP.filter("Office", ok));
        // SSID matching is case-sensitive: the upper-case forms are rejected and the mixed-case
        // ones pass.
        assertFalse(FilterAP.filter("ANDROID_AP", ok));
        assertTrue(FilterAP.filter("Android_AP", ok));
        assertFalse(FilterAP.filter("HTC One", ok));
        assertTrue(FilterAP.filter("HTC", ok));
        assertFalse(FilterAP.filter("MY IPHONE", ok));
        assertTrue(FilterAP.filter("My iPhone", ok));
        // The BSSID prefix matches only in upper case with colons; lower case or dashes pass the
        // filter.
        assertFalse(FilterAP.filter("Office", "00:1C:D7:11:22:33"));
        assertTrue(FilterAP.filter("Office", "00:1c:d7:11:22:33"));
        assertTrue(FilterAP.filter("Office", "00-1C-D7-11-22-33"));
    }
}
