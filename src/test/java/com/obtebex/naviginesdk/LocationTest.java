/*
 * Tests of loading a location archive, looking one up without making it current, reloading
 * measurements, and parser rules for ini and XML data. Each test zips the office stub into the
 * app's files directory and initializes the SDK against a local URL. Loading moves the
 * location-update timestamp ahead, so tearDown resets it for later tests.
 */
package com.obtebex.naviginesdk;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
    File dir;
    String zip;
    NavigationThread nav;

    @Before
    public void setUp() throws Exception
    {
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Builds the archive from the office stub and returns its path.
        zip = TestSupport.zipLocation(dir, "office");
        // Nothing needs to answer at this URL, because these tests load files directly.
        assertTrue(ObtebexSDK.initialize(RuntimeEnvironment.getApplication(), "hash", "http://127.0.0.1:9"));
        nav = ObtebexSDK.getNavigation();
    }

    @After
    public void tearDown()
    {
        ObtebexSDK.finish();
        // loadLocation sets the next location update ahead
        ObtebexSDK.setTimeStamp("NavigationHelper.LOCATION_UPDATE", 0);
    }

    @Test
    public void loadLocation() throws Exception
    {
        assertTrue(nav.loadLocation(zip));
        assertEquals(42, nav.getLocationId());
        assertEquals("Office", nav.getLocationName());
        assertEquals(7, nav.getLocationVersion());
        assertEquals(zip, nav.getLocationFile());
        Location L = nav.getLocation();
        assertEquals(2, L.subLocations.size());
        SubLocation s = L.getSubLocation(2);
        assertEquals(30, s.width, 0);
        assertEquals(15, s.height, 0);
        assertEquals(4, s.beacons.size());
        assertEquals(200, s.beacons.get(0).major);
        assertEquals("Board room", s.venues.get(0).name);
        assertEquals(10, s.points.get(0).x, 0);
        assertEquals("0.5", L.getParameter("map", "scale"));

        // An archive with only an empty version.txt: loading fails, and the error names the
        // missing config.xml.
        File bad = new File(dir, "bad.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bad)))
        {
            z.putNextEntry(new ZipEntry("version.txt"));
        }
        assertFalse(nav.loadLocation(bad.getPath()));
        assertTrue(nav.getLastError().contains("config.xml"));
        // null and "" both unload: loadLocation returns true and hasLocation becomes false.
        assertTrue(nav.loadLocation(null));
        assertFalse(nav.hasLocation());
        assertTrue(nav.loadLocation(zip) && nav.loadLocation(""));
        assertFalse(nav.hasLocation());
    }

    @Test
    public void lookupAndReloadMeasurements()
    {
        // lookupLocation parses the archive into a Location but leaves the navigation thread
        // without one.
        Location L = nav.lookupLocation(zip);
        assertFalse(nav.hasLocation());
        assertEquals(42, L.id);
        assertEquals(7, L.version);
        assertEquals(2, L.getSubLocation(1).points.size());
        // With no current location there is nothing to reload.
        assertFalse(nav.loadMeasurements());

        assertTrue(nav.loadLocation(zip));
        // A third point added in memory; loadMeasurements reads the archive again, and the count
        // goes back to 2.
        nav.getLocation().getSubLocation(1).points.add(new LocationPoint(1, 0, 0));
        assertTrue(nav.loadMeasurements());
        assertEquals(2, nav.getLocation().getSubLocation(1).points.size());
    }

    @Test
    public void parserRules()
    {
        Location L = new Location();
        // Keys before any section get the file's base name "f" as their section, the ';' line is
        // skipped, and the value keeps its inner space.
        Parser.parseIniData("a = 1\n; b = 2\n[s]\n a = x y\n".getBytes(), "f.ini", L);
        assertEquals("{f.a=1, s.a=x y}", L.MP.toString());
        // Truncated XML and a root other than location both fail, as does non-XML measurement
        // data.
        assertFalse(Parser.parseConfigXml("<location id=".getBytes(), L));
        assertFalse(Parser.parseConfigXml("<venues/>".getBytes(), L));
        assertFalse(Parser.parseMeasureXml("7".getBytes(), L));
    }
}
