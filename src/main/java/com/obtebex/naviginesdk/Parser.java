/*
 * Fills a Location from the files of a location archive, one method per file kind, each returning
 * false when the data doesn't have the expected form. parseConfigXml must run first, because the
 * beacon, measure and venue parsers attach entries to the sub-locations it created and skip
 * entries whose sublocation attribute names none of them. All XML goes through parseXml, which
 * checks the root element name, and numeric attributes go through getInt and getFloat, which fall
 * back to 0.
 */
package com.obtebex.naviginesdk;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class reads the files of a location archive into a {@link Location}.<br>
 *<br>
 * config.xml gives id, name and sub-locations; beacons.xml, measure.xml and venues.xml fill the
 * sub-locations; version.txt gives the version; ini-files fill {@link Location#MP}.<br>
 *
 */
public class Parser
{
    public static final String TAG = "OBTEBEX_SDK.Parser";

    /**
     * Parse config.xml: location id, name and sub-locations.
     *
     * @param data Content of config.xml
     * @param location Location to fill
     * @return false if data is not a location config
     */
    public static boolean parseConfigXml(byte[] data, Location location)
    {
        Element rootElem = parseXml(data, "location");
        if (rootElem == null)
            return false;
        location.id   = getInt(rootElem, "id");
        location.name = rootElem.getAttribute("name");

        // getElementsByTagName matches at any depth below the root, in document order, not only
        // direct children.
        NodeList nodes = rootElem.getElementsByTagName("sublocation");
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Element elem = (Element)nodes.item(i);
            SubLocation subLoc = new SubLocation();
            // Missing or malformed numbers become 0, so a sub-location without a width gets width
            // 0 rather than an error.
            subLoc.id     = getInt(elem, "id");
            subLoc.width  = getFloat(elem, "width");
            subLoc.height = getFloat(elem, "height");
            location.subLocations.add(subLoc);
        }
        return true;
    }

    /**
     * Parse beacons.xml into the beacon lists of the sub-locations.
     *
     * @param data Content of beacons.xml
     * @param location Location to fill
     * @return false if data is not a beacons list
     */
    public static boolean parseBeaconsXml(byte[] data, Location location)
    {
        Element rootElem = parseXml(data, "beacons");
        if (rootElem == null)
            return false;
        NodeList nodes = rootElem.getElementsByTagName("beacon");
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Element elem = (Element)nodes.item(i);
            // When the sublocation attribute is missing, getInt gives 0, so the beacon is kept
            // only if some sub-location has id 0.
            SubLocation subLoc = location.getSubLocation(getInt(elem, "sublocation"));
            if (subLoc == null)
                continue;
            Beacon beacon = new Beacon();
            beacon.id      = getInt(elem, "id");
            beacon.uuid    = elem.getAttribute("uuid");
            beacon.major   = getInt(elem, "major");
            beacon.minor   = getInt(elem, "minor");
            beacon.power   = getInt(elem, "power");
            beacon.battery = getInt(elem, "battery");
            subLoc.beacons.add(beacon);
        }
        return true;
    }

    /**
     * Parse measure.xml into the point lists of the sub-locations.<br>
     * The points read before are replaced.
     *
     * @param data Content of measure.xml
     * @param location Location to fill
     * @return false if data is not a measurements list
     */
    public static boolean parseMeasureXml(byte[] data, Location location)
    {
        Element rootElem = parseXml(data, "measure");
        if (rootElem == null)
            return false;
        // Clearing every sub-location first makes a second parse replace the points; beacons and
        // venues are instead appended on each call.
        for (int i = 0; i < location.subLocations.size(); ++i)
            location.subLocations.get(i).points.clear();

        NodeList nodes = rootElem.getElementsByTagName("point");
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Element elem = (Element)nodes.item(i);
            SubLocation subLoc = location.getSubLocation(getInt(elem, "sublocation"));
            if (subLoc == null)
                continue;
            // Each point carries the id of its sub-location along with x and y as read.
            subLoc.points.add(new LocationPoint(subLoc.id, getFloat(elem, "x"), getFloat(elem, "y")));
        }
        return true;
    }

    /**
     * Parse venues.xml into the venue lists of the sub-locations.
     *
     * @param data Content of venues.xml
     * @param location Location to fill
     * @return false if data is not a venues list
     */
    public static boolean parseVenuesXml(byte[] data, Location location)
    {
        Element rootElem = parseXml(data, "venues");
        if (rootElem == null)
            return false;
        NodeList nodes = rootElem.getElementsByTagName("venue");
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Element elem = (Element)nodes.item(i);
            SubLocation subLoc = location.getSubLocation(getInt(elem, "sublocation"));
            if (subLoc == null)
                continue;
            Venue venue = new Venue();
            venue.name = elem.getAttribute("name");
            venue.x    = getFloat(elem, "x");
            venue.y    = getFloat(elem, "y");
            subLoc.venues.add(venue);
        }
        return true;
    }

    /**
     * Parse version.txt.
     *
     * @param data Content of version.txt
     * @param location Location to fill
     * @return false if data is not a number
     */
    public static boolean parseVersion(byte[] data, Location location)
    {
        try
        {
            // trim removes trailing newlines and spaces, so "12\n" gives 12; non-numeric text or a
            // value beyond int range returns false and leaves version unchanged.
            location.version = Integer.parseInt(new String(data, StandardCharsets.UTF_8).trim());
            return true;
        }
        catch (Throwable ex)
        {
            Logger.d(TAG, 1, "Invalid version: " + ex);
            return false;
        }
    }

    /**
     * Parse ini-file into {@link Location#MP}.<br>
     *<br>
     * Line "[section]" starts a section, line "key = value" gives MP["section.key"] = value.<br>
     * Keys before any section take the file name without ".ini" as section.<br>
     * Lines starting with ';' or '#' are comments.<br>
     *
     * @param data Content of ini-file
     * @param fileName Name of ini-file
     * @param location Location to fill
     * @return true
     */
    public static boolean parseIniData(byte[] data, String fileName, Location location)
    {
        // "wifi.ini" gives the default section "wifi"; a name without .ini is used whole.
        String section = fileName.endsWith(".ini") ? fileName.substring(0, fileName.length() - 4) : fileName;
        // Splitting on \n with the trim below also handles \r\n line ends.
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
        for (int i = 0; i < lines.length; ++i)
        {
            String line = lines[i].trim();
            int pos = line.indexOf('=');
            // Comment lines are skipped even when they contain '='.
            if (line.startsWith(";") || line.startsWith("#"))
                continue;
            // A header must both start with '[' and end with ']'; for example, after "[ nav ]" the
            // line "step = 5" stores MP["nav.step"] = "5".
            if (line.startsWith("[") && line.endsWith("]"))
                section = line.substring(1, line.length() - 1).trim();
            else if (pos > 0)
                location.MP.put(section + "." + line.substring(0, pos).trim(), line.substring(pos + 1).trim());
        }
        return true;
    }

    /**
     * Parse XML data.
     *
     * @return Root element, or null if data is not XML with this root element
     */
    private static Element parseXml(byte[] data, String rootName)
    {
        try
        {
            // Parsing runs in memory from the byte array; any parse or configuration error is
            // caught below and yields null.
            Element rootElem = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data)).getDocumentElement();
            // The name is compared with any namespace prefix included, as getNodeName returns it.
            if (rootElem.getNodeName().equals(rootName))
                return rootElem;
            Logger.d(TAG, 1, "Invalid root element '" + rootElem.getNodeName() + "', expected '" + rootName + "'");
        }
        catch (Throwable ex)
        {
            Logger.d(TAG, 1, "Unable to parse XML: " + ex);
        }
        return null;
    }

    private static int getInt(Element elem, String name)
    {
        // getAttribute gives "" for a missing attribute, which fails to parse and becomes 0, the
        // same as text such as "abc".
        try { return Integer.parseInt(elem.getAttribute(name)); } catch (Throwable ex) { return 0; }
    }

    private static float getFloat(Element elem, String name)
    {
        // Float.parseFloat also accepts forms such as "1e3" or "NaN"; anything it rejects becomes
        // 0.0.
        try { return Float.parseFloat(elem.getAttribute(name)); } catch (Throwable ex) { return 0.0F; }
    }
}
