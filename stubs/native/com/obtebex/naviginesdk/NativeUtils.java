/*
 * Answers navigation requests from static state kept between calls. jniLoadArchive fills the
 * beacon table, sub-locations and graphs, making the first graph's tag current, and until it
 * succeeds jniNavigate reports error 12. Each jniNavigate call parses an XML message and updates
 * azimuth, step count and any dead-reckoning point from its sensors. Unless PDR is on, it then
 * estimates a position from the BEACON entries, and it appends coordinates, orientation, a route
 * to each stored target when one exists, and the zones of that sub-location containing the point.
 * Any exception while parsing or navigating yields error 7 with no body, and most entry points are
 * synchronized on the class because they share this state.
 */
package com.obtebex.naviginesdk;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the native navigation library (the engine behind the JNI calls), which can't be had here.<br>
 * It offers only the 14 static methods that NavigationThread calls and works everything out from their input:<br>
 * - archives are read with java.util.zip; beacon positions come from beacons.xml, zones and graphs from config.xml;<br>
 * - a position is the centroid of the heard beacons of the sub-location with most matches, each weighted
 *   10^(rssi/20), so a beacon 20 dB stronger counts ten times more;<br>
 * - azimuth is the newest ORIENTATION value seen; a step is the accelerometer magnitude crossing
 *   STEP_THRESHOLD upwards; with PDR on, each step moves the position STEP_LENGTH along the azimuth
 *   (0 = +y, 90 = +x);<br>
 * - routes are shortest paths (Dijkstra, edges as long as the distance of their vertices) over the tagged graph;<br>
 * - posted messages go to android.util.Log with the tag "NativeUtils".
 */
public class NativeUtils
{
    private static final String TAG            = "NativeUtils";
    private static final float  STEP_LENGTH    = 0.7f;  // metres
    private static final float  STEP_THRESHOLD = 11.0f; // m/s^2

    private static DocumentBuilder     mBuilder     = null;
    private static int                 mLocationId  = 0;
    private static Map<String, float[]> mBeacons    = null; // bssid -> {sublocation, x, y}; null: no archive
    private static List<Element>       mSubLocations = new ArrayList<Element>();
    private static Map<String, Element> mGraphs     = new LinkedHashMap<String, Element>();
    private static String              mGraphTag    = null;
    private static List<float[]>       mTargets     = new ArrayList<float[]>();
    private static float[]             mPdr         = null; // {sublocation, x, y} while PDR is on
    private static float               mAzimuth     = 0;
    private static boolean             mAccelHigh   = false;
    private static int                 mStepCount   = 0;

    public static byte[] jniZipReadFile(String zipFile, String fileName)
    {
        try (ZipFile zip = new ZipFile(zipFile))
        {
            ZipEntry entry = zip.getEntry(fileName);
            if (entry == null)
                return null;
            try (InputStream in = zip.getInputStream(entry))
            {
                return in.readAllBytes();
            }
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

    public static String[] jniZipGetFiles(String zipFile)
    {
        try (ZipFile zip = new ZipFile(zipFile))
        {
            List<String> names = new ArrayList<String>();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
                names.add(e.nextElement().getName());
            return names.toArray(new String[0]);
        }
        catch (Throwable ex)
        {
            return null;
        }
    }

    /** Loads config.xml and beacons.xml: 0 on success, 4 when the file can't be opened, 19 on bad map data. */
    public static synchronized int jniLoadArchive(String file, String deviceId, String model)
    {
        mBeacons = null;
        mSubLocations.clear();
        mGraphs.clear();
        mGraphTag = null;
        if (jniZipGetFiles(file) == null)
            return 4;
        try
        {
            Element config = parse(jniZipReadFile(file, "config.xml"));
            Map<String, float[]> beacons = new HashMap<String, float[]>();
            byte[] beaconsData = jniZipReadFile(file, "beacons.xml");
            if (beaconsData != null)
            {
                for (Element b : elements(parse(beaconsData), "beacon"))
                    beacons.put("(" + b.getAttribute("uuid").toUpperCase(Locale.ENGLISH) + "," + b.getAttribute("major") + "," +
                        b.getAttribute("minor") + ")", point(b));
            }
            mLocationId = Integer.parseInt(config.getAttribute("id"));
            mSubLocations = elements(config, "sublocation");
            for (Element graph : elements(config, "graph"))
            {
                if (mGraphTag == null)
                    mGraphTag = graph.getAttribute("tag");
                mGraphs.put(graph.getAttribute("tag"), graph);
            }
            mBeacons = beacons;
            return 0;
        }
        catch (Throwable ex)
        {
            mGraphs.clear();
            mGraphTag = null;
            return 19;
        }
    }

    public static synchronized String jniNavigate(String message)
    {
        String deviceId = "";
        StringBuilder out = new StringBuilder();
        int errorCode;
        try
        {
            Element root = parse(message.trim().getBytes("UTF-8"));
            deviceId = ((Element)root.getElementsByTagName("device").item(0)).getAttribute("id");
            errorCode = navigate(root, out);
        }
        catch (Throwable ex)
        {
            errorCode = 7;
        }
        return "<message><device id=\"" + escape(deviceId) + "\">" + (errorCode == 0 ? out : "") +
            "<errorCode value=\"" + errorCode + "\"/></device></message>";
    }

    private static int navigate(Element root, StringBuilder out)
    {
        if (mBeacons == null)
            return 12;

        // Sensors, oldest first: orientation gives the azimuth, accelerometer peaks give steps
        List<Element> sensors = elements(root, "sensor");
        sensors.sort((a, b) -> Long.compare(Long.parseLong(b.getAttribute("offset")), Long.parseLong(a.getAttribute("offset"))));
        for (Element s : sensors)
        {
            String[] v = s.getAttribute("value").replaceAll("[()\\s]", "").split(",");
            if (s.getAttribute("type").equals("ORIENTATION"))
                mAzimuth = Float.parseFloat(v[0]);
            if (!s.getAttribute("type").equals("ACCELEROMETER"))
                continue;
            float ax = Float.parseFloat(v[0]), ay = Float.parseFloat(v[1]), az = Float.parseFloat(v[2]);
            boolean high = Math.sqrt(ax * ax + ay * ay + az * az) > STEP_THRESHOLD;
            if (high && !mAccelHigh)
            {
                mStepCount += 1;
                if (mPdr != null)
                {
                    mPdr[1] += STEP_LENGTH * (float)Math.sin(Math.toRadians(mAzimuth));
                    mPdr[2] += STEP_LENGTH * (float)Math.cos(Math.toRadians(mAzimuth));
                }
            }
            mAccelHigh = high;
        }

        int sub = 0;
        double x = 0, y = 0, r = 0;
        if (mPdr != null)
        {
            sub = (int)mPdr[0];
            x = mPdr[1];
            y = mPdr[2];
        }
        else
        {
            // Heard beacons known to the archive, and the sub-location most of them belong to
            List<Element> entries = elements(root, "entry");
            if (entries.isEmpty())
                return 15;
            List<float[]> heard = new ArrayList<float[]>(); // {sublocation, x, y, weight}
            Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
            for (Element e : entries)
            {
                float[] b = mBeacons.get(e.getAttribute("bssid"));
                if (b == null || !e.getAttribute("type").equals("BEACON"))
                    continue;
                heard.add(new float[] { b[0], b[1], b[2], (float)Math.pow(10, Float.parseFloat(e.getAttribute("rssi")) / 20) });
                counts.merge((int)b[0], 1, Integer::sum);
            }
            if (heard.isEmpty())
                return 16;
            for (Map.Entry<Integer, Integer> c : counts.entrySet())
                if (sub == 0 || c.getValue() > counts.get(sub))
                    sub = c.getKey();
            double sum = 0;
            for (float[] h : heard)
            {
                if ((int)h[0] != sub)
                    continue;
                sum += h[3];
                x += h[3] * h[1];
                y += h[3] * h[2];
            }
            x /= sum;
            y /= sum;
            for (float[] h : heard)
                if ((int)h[0] == sub)
                    r += h[3] * Math.hypot(h[1] - x, h[2] - y) / sum;
        }

        out.append(String.format(Locale.ENGLISH, "<coordinates location=\"%d\" sublocation=\"%d\" x=\"%.3f\" y=\"%.3f\" r=\"%.3f\"/>",
            mLocationId, sub, x, y, r));
        out.append(String.format(Locale.ENGLISH, "<orientation azimuth=\"%.2f\"/><step length=\"%.2f\" count=\"%d\"/>",
            mAzimuth, STEP_LENGTH, mStepCount));
        for (float[] t : mTargets)
            out.append(jniMakeRoute(sub, (float)x, (float)y, (int)t[0], t[1], t[2], mGraphTag));
        for (Element s : mSubLocations)
        {
            if (Integer.parseInt(s.getAttribute("id")) != sub)
                continue;
            for (Element z : elements(s, "zone"))
            {
                float[] p = point(z);
                float w = Float.parseFloat(z.getAttribute("width")), h = Float.parseFloat(z.getAttribute("height"));
                if (x >= p[1] && x <= p[1] + w && y >= p[2] && y <= p[2] + h)
                    out.append("<zone id=\"" + z.getAttribute("id") + "\" name=\"" + escape(z.getAttribute("name")) +
                        "\" timeout=\"" + z.getAttribute("timeout") + "\"/>");
            }
        }
        return 0;
    }

    /** Shortest route over the tagged graph between the vertices nearest to A and B; "" when there is none. */
    public static synchronized String jniMakeRoute(int subLocA, float xA, float yA, int subLocB, float xB, float yB, String graphTag)
    {
        Element graph = mGraphs.get(graphTag);
        if (graph == null)
            return "";
        List<Element> vertices = elements(graph, "vertex");
        int n = vertices.size();
        float[][] v = new float[n][];
        Map<String, Integer> index = new HashMap<String, Integer>();
        for (int i = 0; i < n; ++i)
        {
            v[i] = point(vertices.get(i));
            index.put(vertices.get(i).getAttribute("id"), i);
        }
        int a = nearest(v, subLocA, xA, yA), b = nearest(v, subLocB, xB, yB);
        if (a < 0 || b < 0)
            return "";

        // Dijkstra
        List<Element> edges = elements(graph, "edge");
        double[] dist = new double[n];
        int[] prev = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prev, -1);
        dist[a] = 0;
        for (;;)
        {
            int u = -1;
            for (int i = 0; i < n; ++i)
                if (!done[i] && dist[i] < Double.MAX_VALUE && (u < 0 || dist[i] < dist[u]))
                    u = i;
            if (u < 0 || u == b)
                break;
            done[u] = true;
            for (Element e : edges)
            {
                int src = index.get(e.getAttribute("src")), dst = index.get(e.getAttribute("dst"));
                int w = (src == u) ? dst : (dst == u) ? src : -1;
                double d = (w < 0) ? 0 : dist[u] + Math.hypot(v[w][1] - v[u][1], v[w][2] - v[u][2]);
                if (w >= 0 && d < dist[w])
                {
                    dist[w] = d;
                    prev[w] = u;
                }
            }
        }
        if (dist[b] == Double.MAX_VALUE)
            return "";

        String path = "";
        for (int i = b; i >= 0; i = prev[i])
        {
            Element vertex = vertices.get(i);
            path = "<vertex sublocation=\"" + vertex.getAttribute("sublocation") + "\" x=\"" + vertex.getAttribute("x") +
                "\" y=\"" + vertex.getAttribute("y") + "\"/>" + path;
        }
        return String.format(Locale.ENGLISH, "<path length=\"%.3f\">", dist[b]) + path + "</path>";
    }

    public static synchronized String[] jniGetGraphTags()
    {
        return mGraphs.keySet().toArray(new String[0]);
    }

    public static synchronized String jniGetGraphDescription(String tag)
    {
        Element graph = mGraphs.get(tag);
        return (graph == null) ? null : graph.getAttribute("description");
    }

    public static synchronized void jniSetGraphTag(String tag)
    {
        mGraphTag = tag;
    }

    public static synchronized String jniGetGraphTag()
    {
        return mGraphTag;
    }

    public static synchronized void jniAddTarget(int subLocation, float x, float y)
    {
        mTargets.add(new float[] { subLocation, x, y });
    }

    public static synchronized void jniCancelTargets()
    {
        mTargets.clear();
    }

    /** Dead reckoning starts at this point; the step count starts again from 0. */
    public static synchronized void jniNavigateEnablePdr(int subLocation, float x, float y)
    {
        mPdr = new float[] { subLocation, x, y };
        mStepCount = 0;
    }

    public static synchronized void jniNavigateDisablePdr()
    {
        mPdr = null;
    }

    /** The library uploads the message to the server; here it goes to the Android log. */
    public static void jniPostMessage(String message)
    {
        Log.d(TAG, message);
    }

    private static Element parse(byte[] data) throws Exception
    {
        if (mBuilder == null)
            mBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        return mBuilder.parse(new ByteArrayInputStream(data)).getDocumentElement();
    }

    private static List<Element> elements(Element parent, String name)
    {
        NodeList nodes = parent.getElementsByTagName(name);
        List<Element> list = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); ++i)
            list.add((Element)nodes.item(i));
        return list;
    }

    /** {sublocation, x, y} of an element (sublocation 0 when it has none). */
    private static float[] point(Element e)
    {
        String sub = e.getAttribute("sublocation");
        return new float[] { sub.isEmpty() ? 0 : Float.parseFloat(sub), Float.parseFloat(e.getAttribute("x")), Float.parseFloat(e.getAttribute("y")) };
    }

    private static int nearest(float[][] v, int sub, float x, float y)
    {
        int best = -1;
        for (int i = 0; i < v.length; ++i)
            if ((int)v[i][0] == sub && (best < 0 || Math.hypot(v[i][1] - x, v[i][2] - y) < Math.hypot(v[best][1] - x, v[best][2] - y)))
                best = i;
        return best;
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
