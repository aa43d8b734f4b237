/*
 * Runs a background navigation loop. On each tick it collects radio scan and sensor samples from a
 * MeasureThread and a SensorThread, wraps them in an XML "navigate" request, hands the request to
 * native code, and parses the XML reply into a fresh DeviceInfo snapshot. Other threads load a
 * location archive (a zip holding XML and ini entries) into mLocation, switch the mode, set
 * targets and request routes. All of these share fields guarded by the ObtebexSDK class lock. File
 * mode replays logged requests from a file instead of live samples, and economic mode alternates
 * timed active and sleep phases. The constructor starts the thread, and terminate() sets a stop
 * flag; run() then unregisters its receiver, calls NavigationHelper.onStop() and joins the two
 * worker threads.
 */
package com.obtebex.naviginesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.AndroidException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavigationThread extends Thread
{
    public static final String TAG              = "OBTEBEX_SDK.Navigation";
    public static final int DEVICE_STORAGE_TIMEOUT = 3000; // 3 sec
    public static final int LOADER_TIMEOUT         = 30000; // 30 sec

    /**
     * Mode constants are consumed in two places: setMode() maps each one to hardware scan flags
     * and a loop period, and run() switches on them every tick. The values are not contiguous
     * (MODE_FILE is 10), so treat them as labels and never as indexes.
     */
    public static final int MODE_IDLE    = 1;
    public static final int MODE_SCAN    = 2;
    public static final int MODE_NORMAL  = 3; // Navigation mode
    public static final int MODE_ECONOMIC = 4; // Navigation mode with alternating active and sleep phases
    public static final int MODE_FILE    = 10; // Navigation mode based on file

    public static final int ERROR_CODE_JNI_NOT_LOADED = 101;
    public static final int ERROR_CODE_NO_LOCATION    = 102;
    public static final int ERROR_CODE_PARSE_ERROR    = 103;

    /**
     * Both worker threads are created in the constructor and live as long as this thread. Most
     * hardware getters and setters below forward straight to them, and run() joins them on
     * shutdown.
     */
    private MeasureThread        mMeasureThread      = null;
    private SensorThread         mSensorThread       = null;
    private Context              mContext            = null;
    private Location             mLocation           = null;
    /**
     * Written by terminate() under the class lock and read by the run() loop once per iteration,
     * so the loop stops only at its next check, after the current sleep ends.
     */
    private boolean              mStopFlag           = false;
    private int                  mMode               = MODE_IDLE;
    /**
     * Milliseconds run() sleeps between iterations, chosen by setMode(): 100 for scan, normal and
     * file modes, 1000 for idle, economic and unknown modes. It stays 1000 until setMode() is
     * first called.
     */
    private int                  mTimeout            = 1000;
    /**
     * Incremented before each message is built, so the first packet sent is number 1. setMode()
     * and loadLocation() do not reset it, so numbering continues across mode and location changes.
     */
    private int                  mPacketNumber       = 0;
    /**
     * Counts requests handed to native navigation since the last setMode() or loadLocation(), both
     * of which reset it to zero.
     */
    private int                  mTotalMessages      = 0;
    /**
     * Lower time bounds passed as fromTime to getScanResults() and getSensorResults(). After each
     * message built at time T they move to T + 1, so the next request asks only for samples from
     * after T.
     */
    private long                 mScanTime           = 0;
    private long                 mSensorTime         = 0;
    /**
     * Start of the current counting period, reset by setMode() and loadLocation(). getTotalTime()
     * reports the whole seconds elapsed since it.
     */
    private long                 mFromTime           = 0;
    /**
     * In economic mode, zero means the sleep phase. A nonzero value is the time the active phase
     * began, measured against the active-phase timeout.
     */
    private long                 mActivePhaseTime    = 0; // Time at the beginning of active phase
    private boolean              mPdrEnabled         = false;
    /**
     * Always replaced with a new object and never edited in place: updateDevice() builds a new
     * snapshot per reply and setMode() installs an empty one. A reference returned by
     * getDeviceInfo() therefore keeps the values it had when it was handed out.
     */
    private DeviceInfo           mDeviceInfo         = new DeviceInfo();
    /**
     * Opened lazily by run() in file mode and kept open across ticks, so each tick reads one
     * message. It is closed at end of file, when a new navigation file is set, and when the thread
     * stops.
     */
    private FileInputStream      mNavigationFileStream = null;
    private String               mNavigationFile     = "";
    /**
     * Describes why the last loadLocation() failed. loadLocation() sets it to null at the start of
     * every call, so it is null after a success or an unload.
     */
    private String               mError              = "";
    /**
     * Paths handed to ObtebexSDK.logMessage(). The log file receives every request passed to
     * native navigation, and the track file receives one position line per successful reply.
     */
    private String               mLogFile            = "";
    private String               mTrackFile          = "";

    /**
     * Created on first use and then shared by makeRoute() on callers' threads and parseMessage()
     * on this thread. Parsing happens only inside the class lock because a DocumentBuilder is not
     * thread-safe.
     */
    private DocumentBuilderFactory mFactory = null;
    private DocumentBuilder mBuilder = null;
    
    public NavigationThread(Context context)
    {
        // Setup exception catcher first
        mContext = context;
        // Replaces the process-wide default handler for uncaught exceptions. This happens before
        // the worker threads are created, so threads without their own handler report through it
        // from the start.
        Thread.setDefaultUncaughtExceptionHandler(new SentryExceptionHandler(ObtebexSDK.getCrashDir()));
        // Create measure and sensor threads
        mMeasureThread = new MeasureThread(mContext);
        mSensorThread = new SensorThread(mContext);
        synchronized (ObtebexSDK.class)
        {
            // Paired with NavigationHelper.onStop() at the end of run(). It is called under the
            // class lock like every other NavigationHelper call in this class.
            NavigationHelper.onStart();
        }
        // Starting the thread is the constructor's last step, so the worker threads and helper
        // state that run() uses immediately already exist.
        super.start();
    }
    
    /**
     * Only raises the stop flags and returns without waiting. run() notices the flag after at most
     * one sleep of mTimeout, then joins the measure and sensor threads itself.
     */
    public void terminate()
    {
        synchronized (ObtebexSDK.class)
        {
            mStopFlag = true;
            mMeasureThread.terminate();
            mSensorThread.terminate();
        }
    }

    /**
     * Switches the loop's behaviour under the class lock. It reads per-mode enable flags from
     * stored parameters, pushes them to the worker threads, and resets the counters, sample bounds
     * and current device snapshot. An unknown mode falls to default: every scan is turned off, the
     * period is 1000 ms, and mMode still takes the value, so run() does nothing on those ticks.
     */
    public void setMode(int mode)
    {
        synchronized (ObtebexSDK.class)
        {
            final long timeNow = ObtebexSDK.currentTimeMillis();
            String modeName = null;
            boolean bluetoothScan = false, wifiScan = false;
            boolean sensorsEnabled = false, gpsEnabled = false;
            // Period used when the mode is unknown; each known case overrides it.
            int timeout = 1000;
        
            switch (mode)
            {
            case MODE_IDLE:
                modeName = "IDLE";
                timeout = 1000;
                break;
            case MODE_SCAN:
                modeName = "SCAN";
                // Scan and normal modes read their own parameter families (scan__*, normal__*),
                // each defaulting to true, so both modes can be tuned separately.
                bluetoothScan = ObtebexSDK.getParameter(mContext, "scan__bluetooth_scan_enabled", true);
                wifiScan = ObtebexSDK.getParameter(mContext, "scan__wifi_scan_enabled", true);
                sensorsEnabled = ObtebexSDK.getParameter(mContext, "scan__sensors_enabled", true);
                gpsEnabled = ObtebexSDK.getParameter(mContext, "scan__gps_enabled", true);
                timeout = 100;
                break;
            case MODE_NORMAL:
                modeName = "NORMAL";
                bluetoothScan = ObtebexSDK.getParameter(mContext, "normal__bluetooth_scan_enabled", true);
                wifiScan = ObtebexSDK.getParameter(mContext, "normal__wifi_scan_enabled", true);
                sensorsEnabled = ObtebexSDK.getParameter(mContext, "normal__sensors_enabled", true);
                gpsEnabled = ObtebexSDK.getParameter(mContext, "normal__gps_enabled", true);
                timeout = 100;
                break;
            // File mode leaves all four flags false, so live scanning and sensors stop while
            // recorded messages are replayed.
            case MODE_FILE:
                modeName = "FILE";
                timeout = 100;
                break;
            // Economic mode also starts with everything off. run() turns scanning on only at the
            // start of each active phase, using the economic__* parameters.
            case MODE_ECONOMIC:
                modeName = "ECONOMIC";
                timeout = 1000;
                break;
            default:
                break;
            }
            Logger.d(TAG, 2, "Set mode " + modeName);
        
            // The flags are pushed for every mode, including idle and file, so switching to one of
            // those actively turns the hardware scanning off.
            mMeasureThread.setBluetoothScanEnabled(bluetoothScan);
            mMeasureThread.setWifiScanEnabled(wifiScan);
            mSensorThread.setSensorsEnabled(sensorsEnabled);
            mSensorThread.setGpsEnabled(gpsEnabled);
        
            mMode = mode;
            mTimeout = timeout;
            mFromTime = timeNow;
            // Setting the sample bounds to now means the first request after a mode change asks
            // only for samples from this moment on.
            mScanTime = timeNow;
            mSensorTime = timeNow;
            mTotalMessages = 0;
            // Puts economic mode into its sleep phase. Whether the next tick starts an active
            // phase depends only on the stored ECONOMIC_ACTIVE_PHASE timestamp.
            mActivePhaseTime = 0;
            // Drops the position from the previous mode, so getDeviceInfo() and getErrorCode()
            // return DeviceInfo defaults until the next reply is parsed.
            mDeviceInfo = new DeviceInfo();
        }
    }

    public int getMode()
    {
        synchronized (ObtebexSDK.class)
        {
            return mMode;
        }
    }

    /**
     * Loads a location archive while holding the class lock, so the run() loop blocks at its next
     * locked step until loading ends. An empty or null path unloads the location and returns true.
     * A missing or unparsable config.xml returns false and leaves any previously loaded location
     * in place. A native-client failure returns false after unloading the location installed at
     * step 1. Optional entries that are missing are skipped silently.
     */
    public boolean loadLocation(String locationFile)
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Loading location file: " + locationFile);
            // Cleared first, so after a successful load getLastError() returns null rather than an
            // older message.
            mError = null;
            mFromTime = ObtebexSDK.currentTimeMillis();
            mTotalMessages = 0;
        
            // If location file is invalid - unload all
            if (locationFile == null || locationFile.length() == 0)
            {
                mLocation = null;
                ObtebexSDK.setParameter(mContext, "location_id", 0);
                ObtebexSDK.setParameter(mContext, "location_name", null);
                ObtebexSDK.setParameter(mContext, "location_file", null);
                NavigationHelper.onLocationChanged();
                return true;
            }
        
            // Built in a local object and installed into mLocation only after config.xml parses,
            // so a bad archive never replaces the current location.
            Location location = new Location();
            location.archiveFile = new String(locationFile);
        
            // 1) Parse config.xml
            {
                // Reads one named entry from the zip archive. A null or empty result is treated as
                // a missing entry.
                byte[] configData = NativeUtils.jniZipReadFile(locationFile, "config.xml");
                if (configData == null || configData.length == 0)
                {
                    mError = "Invalid or corrupted location file (unable to read 'config.xml')!";
                    Logger.d(TAG, 1, mError);
                    return false;
                }
                // Only config.xml is mandatory, and its parse result is the only one checked. The
                // parse results of the later entries are ignored.
                if (!Parser.parseConfigXml(configData, location))
                {
                    mError = "Invalid or corrupted 'config.xml'!";
                    Logger.d(TAG, 1, mError);
                    return false;
                }
                // Be sure to call setParameter() after parseConfigXml()
                mLocation = location;
                // The id, name and path are persisted as parameters and the helper is notified
                // here, before the remaining entries are parsed. These entries are added to the
                // same Location object, which mLocation already references.
                ObtebexSDK.setParameter(mContext, "location_id", mLocation.id);
                ObtebexSDK.setParameter(mContext, "location_name", mLocation.name);
                ObtebexSDK.setParameter(mContext, "location_file", locationFile);
                NavigationHelper.onLocationChanged();
            }
        
            // 2) Parse beacons.xml
            {
                // Beacons, measurements, venues and version are optional. A missing or empty entry
                // is skipped and does not fail the load.
                byte[] beaconsData = NativeUtils.jniZipReadFile(locationFile, "beacons.xml");
                if (beaconsData != null && beaconsData.length > 0)
                {
                    Parser.parseBeaconsXml(beaconsData, location);
                }
            }
        
            // 3) Parse measure.xml
            {
                byte[] storageData = NativeUtils.jniZipReadFile(locationFile, "measure.xml");
                if (storageData != null && storageData.length > 0)
                {
                    Parser.parseMeasureXml(storageData, location);
                }
            }
            
            // 4) Parse venues.xml
            {
                byte[] venuesData = NativeUtils.jniZipReadFile(locationFile, "venues.xml");
                if (venuesData != null && venuesData.length > 0)
                {
                    Parser.parseVenuesXml(venuesData, location);
                }
            }
        
            // 5) Parse version.txt
            {
                byte[] versionData = NativeUtils.jniZipReadFile(locationFile, "version.txt");
                if (versionData != null && versionData.length > 0)
                {
                    Parser.parseVersion(versionData, location);
                }
            }

            // 6) List files
            String[] fileList = NativeUtils.jniZipGetFiles(locationFile);
            // Sorting makes the ini entries parse in name order: for example, a.ini is parsed
            // before b.ini, whatever order the archive listing returns.
            Arrays.sort(fileList);
            
            // 7) Parse ini-files
            for (int i = 0; i < fileList.length; ++i)
            {
                // Only entries whose names end exactly in ".ini" (case-sensitive) are treated as
                // ini data. Every other entry is skipped.
                if (fileList[i].endsWith(".ini") == false)
                    continue;
                byte[] iniData = NativeUtils.jniZipReadFile(locationFile, fileList[i]);
                if (iniData != null && iniData.length > 0)
                {
                    Parser.parseIniData(iniData, fileList[i], location);
                }
            }

            // 8) Create and initialize navigation client
            int status = NativeUtils.jniLoadArchive(locationFile, ObtebexSDK.getDeviceId(), ObtebexSDK.getDeviceModel());
            // A nonzero status from the native loader means there is no navigation client for this
            // archive, so the load fails even though config.xml parsed.
            if (status != 0)
            {
                mError = "Invalid or corrupted location file (unable to create navigation client)!";
                Logger.d(TAG, 1, mError);
                // The location set at step 1 has no navigation client: unload it
                cancelLocation();
                return false;
            }

            // 9) Get list of graphs
            String curTag = getGraphTag();
            // The graph tags and descriptions are only logged here. They are fetched through the
            // locked getters, which simply re-enter the lock that is already held.
            String[] tags = getGraphTags();
            for (int i = 0; tags != null && i < tags.length; ++i)
            {
                String description = getGraphDescription(tags[i]);
                Logger.d(TAG, 2, "Adding graph: " + tags[i] + ": " + description);
            }
        
            // Everything is OK !!!
            Logger.d(TAG, 2, "Current graph: " + curTag);
            return true;
        }
    }
    
    /**
     * Re-reads measure.xml from the current location's archive into the same Location object.
     * Returns false when no location is loaded or the entry is missing or empty; otherwise it
     * returns the parser's result.
     */
    public boolean loadMeasurements()
    {
        synchronized (ObtebexSDK.class)
        {
            // If location was not loaded - there is nothing to do
            if (mLocation == null)
            {
                return false;
            }
            // Parse measure.xml file
            byte[] storageData = NativeUtils.jniZipReadFile(mLocation.archiveFile, "measure.xml");
            if (storageData != null && storageData.length > 0)
            {
                return Parser.parseMeasureXml(storageData, mLocation);
            }
            return false;
        }
    }

    /**
     * Parses an archive's metadata without holding the lock and without touching mLocation,
     * parameters or the native client. It can therefore inspect an archive while another stays
     * loaded. Unlike loadLocation() it skips venues.xml and ini entries. It returns null when the
     * path is empty or config.xml is missing or unparsable.
     */
    public Location lookupLocation(String locationFile)
    {
        if (locationFile == null || locationFile.length() == 0)
            return null;

        Logger.d(TAG, 2, "Lookup location file: " + locationFile);
        Location location = new Location();
        location.archiveFile = new String(locationFile);
    
        // 1) Parse config.xml
        {
            byte[] configData = NativeUtils.jniZipReadFile(locationFile, "config.xml");
            if (configData == null || configData.length == 0)
                return null;
            if (!Parser.parseConfigXml(configData, location))
                return null;
        }
    
        // 2) Parse beacons.xml
        {
            byte[] beaconsData = NativeUtils.jniZipReadFile(locationFile, "beacons.xml");
            if (beaconsData != null && beaconsData.length > 0)
            {
                Parser.parseBeaconsXml(beaconsData, location);
            }
        }

        // 3) Parse measure.xml
        {
            byte[] storageData = NativeUtils.jniZipReadFile(locationFile, "measure.xml");
            if (storageData != null && storageData.length > 0)
            {
                Parser.parseMeasureXml(storageData, location);
            }
        }

        // 4) Parse version.txt
        {
            byte[] versionData = NativeUtils.jniZipReadFile(locationFile, "version.txt");
            if (versionData != null && versionData.length > 0)
            {
                Parser.parseVersion(versionData, location);
            }
        }
        
        return location;
    }
    
    /**
     * Unloads the location exactly as an empty path does in loadLocation(). mLocation becomes
     * null, the stored location parameters are reset, and the helper is notified. run() then skips
     * navigation in every mode until a new location is loaded.
     */
    public void cancelLocation()
    {
        synchronized (ObtebexSDK.class)
        {
            mLocation = null;
            ObtebexSDK.setParameter(mContext, "location_id", 0);
            ObtebexSDK.setParameter(mContext, "location_name", null);
            ObtebexSDK.setParameter(mContext, "location_file", null);
            NavigationHelper.onLocationChanged();
        }
    }
    
    public boolean hasLocation()
    {
        synchronized (ObtebexSDK.class)
        {
            return (mLocation != null);
        }
    }
    
    /**
     * Returns the shared Location object itself, which loadMeasurements() can update later.
     */
    public Location getLocation()
    {
        synchronized (ObtebexSDK.class)
        {
            return mLocation;
        }
    }
    
    public int getLocationId()
    {
        synchronized (ObtebexSDK.class)
        {
            return (mLocation != null) ? mLocation.id : 0;
        }
    }
    
    public String getLocationName()
    {
        synchronized (ObtebexSDK.class)
        {
            return (mLocation != null) ? mLocation.name : null;
        }
    }
    
    public int getLocationVersion()
    {
        synchronized (ObtebexSDK.class)
        {
            return (mLocation != null) ? mLocation.version : 0;
        }
    }
    
    public String getLocationFile()
    {
        synchronized (ObtebexSDK.class)
        {
            return (mLocation != null) ? mLocation.archiveFile : null;
        }    
    }

    public void setLogFile(String file)
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Set log file: " + file);
            mLogFile = file;
        }
    }

    public String getLogFile()
    {
        synchronized (ObtebexSDK.class)
        {
            return mLogFile;
        }
    }

    public void setTrackFile(String file)
    {
        synchronized (ObtebexSDK.class)
        {
            Logger.d(TAG, 2, "Set track file: " + file);
            mTrackFile = file;
        }
    }

    public String getTrackFile()
    {
        synchronized (ObtebexSDK.class)
        {
            return mTrackFile;
        }
    }

    /**
     * Refused while file mode is active, so set the file before calling setMode(MODE_FILE). A new
     * file is accepted once run() reaches the end of the current one and switches back to idle.
     */
    public void setNavigationFile(String file)
    {
        synchronized (ObtebexSDK.class)
        {
            if (mMode == MODE_FILE)
            {
                Logger.d(TAG, 1, "Unable to set navigation file! Current file is not finished!");
                return;
            }
            Logger.d(TAG, 2, "Set navigation file: " + file);
            mNavigationFile = file;
            // A stream left open by an unfinished file would go on being read in place of the new file
            try { if (mNavigationFileStream != null) mNavigationFileStream.close(); } catch (Throwable ex) { Logger.d(TAG, 1, Log.getStackTraceString(ex)); }
            mNavigationFileStream = null;
        }
    }
    
    public String getNavigationFile()
    {
        synchronized (ObtebexSDK.class)
        {
            return mNavigationFile;
        }
    }

    /**
     * Passes the starting sublocation and coordinates to native code. The flag is only recorded
     * here; native code does the PDR work.
     */
    public void setPdrEnabled(int subLocation, float x, float y)
    {
        synchronized (ObtebexSDK.class)
        {
            mPdrEnabled = true;
            Logger.d(TAG, 2, "Set PDR enabled: [" + subLocation + ", " + x + ", " + y + "]");
            NativeUtils.jniNavigateEnablePdr(subLocation, x, y);
        }
    }

    public void setPdrDisabled()
    {
        synchronized (ObtebexSDK.class)
        {
            mPdrEnabled = false;
            Logger.d(TAG, 2, "Set PDR disabled");
            NativeUtils.jniNavigateDisablePdr();
        }
    }
    
    public void setGraphTag(String tag)
    {
        synchronized (ObtebexSDK.class)
        {
            NativeUtils.jniSetGraphTag(tag);
        }
    }
    
    public String getGraphTag()
    {
        synchronized (ObtebexSDK.class)
        {
            return NativeUtils.jniGetGraphTag();
        }
    }
    
    public String getGraphDescription(String graphTag)
    {
        synchronized (ObtebexSDK.class)
        {
            return NativeUtils.jniGetGraphDescription(graphTag);
        }
    }
    
    public String[] getGraphTags()
    {
        synchronized (ObtebexSDK.class)
        {
            return NativeUtils.jniGetGraphTags();
        }
    }

    public void addTarget(LocationPoint P)
    {
        synchronized (ObtebexSDK.class)
        {
            NativeUtils.jniAddTarget(P.subLocation, P.x, P.y);
        }
    }

    /**
     * Clearing and adding happen inside one lock so no other locked call sees an empty target list
     * in between. Java monitors are re-entrant, so the nested locked calls do not deadlock.
     */
    public void setTarget(LocationPoint P)
    {
        synchronized (ObtebexSDK.class)
        {
            cancelTargets();
            addTarget(P);
        }
    }

    public void cancelTargets()
    {
        synchronized (ObtebexSDK.class)
        {
            NativeUtils.jniCancelTargets();
        }
    }
    
    /**
     * Returns one entry per target in the same order, so paths.get(i) belongs to targets.get(i). A
     * failed route leaves null in its slot instead of shortening the list. It returns null when no
     * location is loaded.
     */
    public List<DevicePath> makeRoutes(LocationPoint A, List<LocationPoint> targets)
    {
        if (mLocation == null)
            return null;
        
        List<DevicePath> paths = new ArrayList<DevicePath>();
        for (int i = 0; i < targets.size(); ++i)
            paths.add(makeRoute(A, targets.get(i)));
        return paths;
    }
    
    public DevicePath makeRoute(LocationPoint A, LocationPoint B)
    {
        // Routes on whatever graph is currently selected in native code.
        return makeRoute(A, B, getGraphTag());
    }
    
    /**
     * Asks native code for a route and converts its XML reply into a DevicePath. The expected
     * shape is a root <path length="..."> holding <vertex sublocation="..." x="..." y="..."/>
     * elements. It returns null with no location, an empty reply, a root tag other than path, or
     * any parse failure.
     */
    public DevicePath makeRoute(LocationPoint A, LocationPoint B, String graphTag)
    {
        if (mLocation == null)
            return null;
        String xml = NativeUtils.jniMakeRoute(A.subLocation, A.x, A.y, B.subLocation, B.x, B.y, graphTag);
        if (xml == null || xml.length() == 0)
            return null;

        // Parse xml-string
        Logger.d(TAG, 2, "MakeRoute: " + xml);        
        DevicePath path = new DevicePath();
        try
        {
            // The builder is shared with parseMessage() on the navigation thread
            Document doc = null;
            synchronized (ObtebexSDK.class)
            {
                // Creates the factory and builder on first use, and only when they are absent.
                // Later calls reuse the instances stored in the fields.
                if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
                    return null;
                if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
                    return null;
            
                // Parse XML
                InputStream xmlStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                // Only the parse itself needs the lock. The resulting Document belongs to this
                // call, so walking it below happens outside the lock.
                doc = mBuilder.parse(xmlStream);
            }
            Element rootElem = doc.getDocumentElement();
            if (!rootElem.getTagName().equals("path")) throw new AndroidException("Invalid tag name!");

            // Parse path length
            try { path.length = Float.parseFloat(rootElem.getAttribute("length")); } catch (Throwable ex) {}

            // Parse vertexes
            NodeList vertexNodes = rootElem.getElementsByTagName("vertex");
            // getElementsByTagName matches vertex elements at any depth in document order, and the
            // array is sized to that count.
            path.path = new LocationPoint[vertexNodes.getLength()];
            for (int i = 0; i < vertexNodes.getLength(); ++i)
            {
                Element vertexElement = (Element)vertexNodes.item(i);
                LocationPoint v = new LocationPoint();
                // Each attribute is parsed on its own, so one bad value leaves only that field at
                // its LocationPoint default.
                try { v.subLocation = Integer.parseInt(vertexElement.getAttribute("sublocation")); } catch (Throwable ex) {}
                try { v.x = Float.parseFloat(vertexElement.getAttribute("x")); } catch (Throwable ex) {}
                try { v.y = Float.parseFloat(vertexElement.getAttribute("y")); } catch (Throwable ex) {}
                path.path[i] = v;
            }
        }
        catch (Throwable ex)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(ex));
            Logger.d(TAG, 1, xml);
            return null;
        }
        return path;
    }
    
    public DeviceInfo getDeviceInfo()
    {
        synchronized (ObtebexSDK.class)
        {
            return mDeviceInfo;
        }
    }
    
    public int getErrorCode()
    {
        synchronized (ObtebexSDK.class)
        {
            return mDeviceInfo.errorCode;
        }
    }
    
    public String getLastError()
    {
        synchronized (ObtebexSDK.class)
        {
            return mError;
        }
    }

    /**
     * Integer division truncates to whole seconds: 12,500 ms since mFromTime reports 12.
     */
    public int getTotalTime()
    {
        synchronized (ObtebexSDK.class)
        {
            return (int)((ObtebexSDK.currentTimeMillis() - mFromTime) / 1000);
        }
    }
    
    public int getTotalMessages()
    {
        synchronized (ObtebexSDK.class)
        {
            return mTotalMessages;
        }
    }
    
    /**
     * Hardware status and sample getters forward to the worker threads without taking the class
     * lock.
     */
    public boolean isWifiEnabled()
    {
        return mMeasureThread.isWifiEnabled();
    }
    
    public boolean isBluetoothEnabled()
    {
        return mMeasureThread.isBluetoothEnabled();
    }
    
    public boolean isMobileNetworkEnabled()
    {
        return mMeasureThread.isMobileNetworkEnabled();
    }
    
    public boolean isGpsProviderEnabled()
    {
        return mSensorThread.isGpsProviderEnabled();
    }
    
    public void setBluetoothEnabled(boolean enabled)
    {
        mMeasureThread.setBluetoothEnabled(enabled);
    }
    
    public void setBluetoothScanEnabled(boolean enabled)
    {
        mMeasureThread.setBluetoothScanEnabled(enabled);
    }

    public void setWifiEnabled(boolean enabled)
    {
        mMeasureThread.setWifiEnabled(enabled);
    }
    
    public void setWifiScanEnabled(boolean enabled)
    {
        mMeasureThread.setWifiScanEnabled(enabled);
    }
    
    public List<WScanResult> getScanResults(long fromTime)
    {
        return mMeasureThread.getScanResults(fromTime);
    }
    
    public List<SensorResult> getSensorResults(long fromTime)
    {
        return mSensorThread.getSensorResults(fromTime);
    }
    
    public int getScanResultsNumber()
    {
        return mMeasureThread.getScanResultsNumber();
    }
    
    public int getSensorResultsNumber()
    {
        return mSensorThread.getSensorResultsNumber();
    }
    
    public float[] getAccelVector()
    {
        return mSensorThread.getAccelVector();
    }
    
    public float[] getMagnetVector()
    {
        return mSensorThread.getMagnetVector();
    }
    
    public float[] getGyroVector()
    {
        return mSensorThread.getGyroVector();
    }
    
    public float[] getOrientVector()
    {
        return mSensorThread.getOrientVector();
    }
    
    public double[] getLocationVector()
    {
        return mSensorThread.getLocationVector();
    }
    
    /**
     * Unlike the other forwarding calls, these two take the class lock around the measure thread's
     * call.
     */
    public Map<String, String> getRecentSignals()
    {
        synchronized (ObtebexSDK.class)
        {
            return mMeasureThread.getRecentSignals();
        }
    }

    public Map<String, String> getRecentSignals(int nsecs)
    {
        synchronized (ObtebexSDK.class)
        {
            return mMeasureThread.getRecentSignals(nsecs);
        }
    }

    public void setSensorsEnabled(boolean enabled)
    {
        mSensorThread.setSensorsEnabled(enabled);
    }
    
    public void setGpsEnabled(boolean enabled)
    {
        mSensorThread.setGpsEnabled(enabled);
    }
    
    /**
     * Serialises one navigate request. The message element carries the packet number. A device
     * element carries the model, id, build version, battery, location, an optional checkPoint, the
     * local time and the server time. Entries and sensors sections follow. Samples stamped after
     * timeNow are skipped, and each remaining sample's offset is timeNow minus its time: with
     * timeNow 10000, a scan at 9800 gets offset 200.
     */
    public String buildMessage(final long timeNow, final int packetNumber, List<WScanResult> scanResults, List<SensorResult> sensorResults, String checkPoint)
    {
        StringBuilder buf = new StringBuilder();
        // XML header
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buf.append(String.format(Locale.ENGLISH, "<message request=\"navigate\" packetNumber=\"%d\">\n", packetNumber));
        
        String location = "";
        // The checkPoint attribute is inserted exactly as given, and it is left out entirely when
        // the argument is null.
        String checkPointAttr = (checkPoint == null) ? "" : ("checkPoint=\"" + checkPoint + "\"");
        if (mLocation != null)
        {
            // The location attribute is "id:version", with "+" appended when the location is
            // marked modified. For example, id 5, version 3, modified gives "5:3+". It is empty
            // when no location is loaded.
            location = String.format(Locale.ENGLISH, "%d:%d", mLocation.id, mLocation.version);
            if (mLocation.modified) location += "+";
        }
        
        long deltaTime = ObtebexSDK.getTimeOffset();
        // Long.MAX_VALUE from getTimeOffset() means no server offset is known. serverTime is then
        // 0, and the serverTime attribute is written empty.
        long serverTime = (deltaTime == Long.MAX_VALUE) ? 0 : (timeNow + deltaTime);
        
        buf.append(String.format(Locale.ENGLISH,
        "  <device type=\"android\" model=\"%s\" id=\"%s\" buildVersion=\"%s\" battery=\"%d\" location=\"%s\" %s time=\"%s\" serverTime=\"%s\"/>\n",
            ObtebexSDK.getDeviceModel(), ObtebexSDK.getDeviceId(), BuildInfo.BUILD_VERSION, ObtebexSDK.getBatteryLevel(), location, checkPointAttr,
            ObtebexSDK.timeToString(timeNow),
            (serverTime == 0) ? "" : ObtebexSDK.timeToString(serverTime)));

        buf.append(String.format(Locale.ENGLISH, "  <entries>\n"));
        if (scanResults != null)
        {
            for (int i = 0; i < scanResults.size(); ++i)
            {
                WScanResult scan = scanResults.get(i);
                if (scan.time > timeNow)
                    continue;
                long offset = timeNow - scan.time;
                switch (scan.type)
                {
                // Scan types: 1 is WIFI (with frequency), 2 is BLE, and 3 is BEACON (with power,
                // battery and distance to two decimals). Any other type value is left out of the
                // message.
                case 1:
                buf.append(String.format(Locale.ENGLISH, "    <entry type=\"WIFI\" bssid=\"%s\" rssi=\"%d\" frequency=\"%d\" offset=\"%d\"/>\n",
                   scan.BSSID, scan.level, scan.frequency, offset));
                break;
                case 2:
                buf.append(String.format(Locale.ENGLISH, "    <entry type=\"BLE\" bssid=\"%s\" rssi=\"%d\" offset=\"%d\"/>\n",
                        scan.BSSID, scan.level, offset));
                break;
                case 3:
                buf.append(String.format(Locale.ENGLISH, "    <entry type=\"BEACON\" bssid=\"%s\" rssi=\"%d\" power=\"%d\" battery=\"%d\" distance=\"%.2f\" offset=\"%d\"/>\n",
                        scan.BSSID, scan.level, scan.power, scan.battery, scan.distance, offset));
                break;
                }
            }
        }
        buf.append(String.format(Locale.ENGLISH, "  </entries>\n"));
        
        buf.append(String.format(Locale.ENGLISH, "  <sensors>\n"));
        if (sensorResults != null)
        {
            for (int i = 0; i < sensorResults.size(); ++i)
            {
                SensorResult sensor = sensorResults.get(i);
                if (sensor.time > timeNow)
                    continue;
                long offset = timeNow - sensor.time;
                
                // Sensor codes 101 to 105 map to their names. An unknown code still produces a
                // sensor line with an empty type, unlike the scan loop above, which drops unknown
                // types.
                String type = "";
                switch (sensor.type)
                {
                case 101:
                    type = "ACCELEROMETER";
                    break;
                case 102:
                    type = "MAGNETOMETER";
                    break;
                case 103:
                    type = "GYROSCOPE";
                    break;
                case 104:
                    type = "ORIENTATION";
                    break;
                case 105:
                    type = "LOCATION";
                    break;
                }
                
                // Location samples (105) keep eight decimals for all four values. The other
                // sensors use four decimals for the first three values and round the fourth to a
                // whole number. Both formats read values[0] to values[3].
                if (sensor.type == 105)
                {
                    buf.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.8f, %.8f, %.8f, %.8f)\" offset=\"%d\"/>\n",
                        type, sensor.values[0], sensor.values[1], sensor.values[2], sensor.values[3], offset));
                }
                else
                {
                    buf.append(String.format(Locale.ENGLISH, "    <sensor type=\"%s\" value=\"(%.4f, %.4f, %.4f, %.0f)\" offset=\"%d\"/>\n",
                        type, sensor.values[0], sensor.values[1], sensor.values[2], sensor.values[3], offset));
                }
            }
        }
        buf.append(String.format(Locale.ENGLISH, "  </sensors>\n"));

        buf.append("</message>\n");
        return buf.toString();
    }
    
    /**
     * Parses a native navigation reply. Each device element (found at any depth) is read from its
     * direct child elements: coordinates, orientation, step, path, zone, post and errorCode.
     * Missing or malformed values stay 0 or empty, and unknown children are ignored. Each device
     * then goes to updateDevice(), so with several device elements the last one becomes
     * mDeviceInfo. It returns false only when parsing throws, so a reply carrying a nonzero
     * errorCode still counts as success.
     */
    public boolean parseMessage(String message)
    {
        try
        {
            // The builder is shared with makeRoute() on the caller's thread
            Document doc = null;
            // Same lazy builder setup as makeRoute(). The lock serialises the two callers around
            // the shared builder.
            synchronized (ObtebexSDK.class)
            {
                if (mFactory == null && (mFactory = DocumentBuilderFactory.newInstance()) == null)
                    return false;
                if (mBuilder == null && (mBuilder = mFactory.newDocumentBuilder()) == null)
                    return false;
                InputStream xml = new ByteArrayInputStream(message.getBytes("UTF-8"));
                doc = mBuilder.parse(xml);
            }
            Element rootElem = doc.getDocumentElement();

            NodeList deviceNodes = rootElem.getElementsByTagName("device");
            for (int i = 0; i < deviceNodes.getLength(); ++i)
            {
                if (deviceNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element deviceElem = (Element)deviceNodes.item(i);
                String deviceId = deviceElem.getAttribute("id");
                
                int deviceLocation = 0, deviceSubLocation = 0;
                float deviceX = 0, deviceY = 0, deviceR = 0, deviceAzimuth = 0, stepLength = 0;
                int stepCount = 0;
                int errorCode = 0;
                String postMessage = "";
                List<DevicePath> paths = null;
                List<ZoneInfo> zones = null;
                
                NodeList subNodes = deviceElem.getChildNodes();
                for (int k = 0; k < subNodes.getLength(); ++k)
                {
                    if (subNodes.item(k).getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    Element subElem = (Element)subNodes.item(k);

                    if (subElem.getNodeName().equals("coordinates"))
                    {
                        if (subElem.hasAttribute("location"))    try { deviceLocation    = Integer.parseInt(  subElem.getAttribute("location"));    } catch (Throwable ex) {}
                        if (subElem.hasAttribute("sublocation")) try { deviceSubLocation = Integer.parseInt(  subElem.getAttribute("sublocation")); } catch (Throwable ex) {}
                        if (subElem.hasAttribute("x"))           try { deviceX           = Float.parseFloat( subElem.getAttribute("x"));           } catch (Throwable ex) {}
                        if (subElem.hasAttribute("y"))           try { deviceY           = Float.parseFloat( subElem.getAttribute("y"));           } catch (Throwable ex) {}
                        if (subElem.hasAttribute("r"))           try { deviceR           = Float.parseFloat( subElem.getAttribute("r"));           } catch (Throwable ex) {}
                    }
                    else if (subElem.getNodeName().equals("orientation"))
                    {
                        if (subElem.hasAttribute("azimuth")) try { deviceAzimuth = Float.parseFloat(subElem.getAttribute("azimuth")); } catch (Throwable ex) {}
                    }
                    else if (subElem.getNodeName().equals("step"))
                    {
                        if (subElem.hasAttribute("length")) try { stepLength = Float.parseFloat(subElem.getAttribute("length")); } catch (Throwable ex) {}
                        if (subElem.hasAttribute("count"))  try { stepCount  = Integer.parseInt( subElem.getAttribute("count"));  } catch (Throwable ex) {}
                    }
                    else if (subElem.getNodeName().equals("path"))
                    {
                        // Each path child adds one DevicePath, with its vertices taken from any
                        // depth below it. Several path elements accumulate in order, and paths
                        // stays null when there are none.
                        NodeList vertexNodes = subElem.getElementsByTagName("vertex");
                        DevicePath path = new DevicePath(vertexNodes.getLength());
                        if (subElem.hasAttribute("length")) try { path.length = Float.parseFloat(subElem.getAttribute("length")); } catch (Throwable ex) {}
                        for (int m = 0; m < vertexNodes.getLength(); ++m)
                        {
                            LocationPoint P = new LocationPoint();
                            Element vertexElem = (Element)vertexNodes.item(m);
                            if (vertexElem.hasAttribute("sublocation")) try { P.subLocation = Integer.parseInt(vertexElem.getAttribute("sublocation")); } catch (Throwable ex) {}
                            if (vertexElem.hasAttribute("x")) try { P.x = Float.parseFloat(vertexElem.getAttribute("x")); } catch (Throwable ex) {}
                            if (vertexElem.hasAttribute("y")) try { P.y = Float.parseFloat(vertexElem.getAttribute("y")); } catch (Throwable ex) {}
                            path.path[m] = P;
                        }
                        if (paths == null) paths = new ArrayList<DevicePath>();
                        paths.add(path);
                    }
                    else if (subElem.getNodeName().equals("zone"))
                    {
                        ZoneInfo Z = new ZoneInfo();
                        if (subElem.hasAttribute("id"))      try { Z.id = Integer.parseInt(subElem.getAttribute("id")); } catch (Throwable ex) {}
                        if (subElem.hasAttribute("timeout")) try { Z.timeout = Integer.parseInt(subElem.getAttribute("timeout")); } catch (Throwable ex) {}
                        if (subElem.hasAttribute("name")) Z.name = subElem.getAttribute("name");
                        // Zones whose id is missing, unparsable or not positive are dropped. zones
                        // stays null when no zone survives.
                        if (Z.id > 0)
                        {
                            if (zones == null) zones = new ArrayList<ZoneInfo>();
                            zones.add(Z);
                        }
                    }
                    else if (subElem.getNodeName().equals("post"))
                    {
                        NodeList subSubNodes = subElem.getChildNodes();
                        for (int m = 0; m < subSubNodes.getLength(); ++m)
                        {
                            Node cDataNode = subSubNodes.item(m);
                            // Only CDATA children count. If there are several, the last one wins,
                            // and plain text inside post is ignored.
                            if (cDataNode.getNodeType() == Node.CDATA_SECTION_NODE)
                                postMessage = cDataNode.getNodeValue();
                        }
                    }
                    else if (subElem.getNodeName().equals("errorCode"))
                    {
                        if (subElem.hasAttribute("value"))
                        try { errorCode    = Integer.parseInt(subElem.getAttribute("value")); } catch (Throwable ex) {}
                    }
                }
                // An element without an id is given the all-zero id, so every device element goes
                // on to updateDevice().
                if (deviceId == null || deviceId.length() == 0)
                    deviceId = "00:00:00:00:00:00";
                if (deviceId.length() > 0)
                    updateDevice(deviceId, deviceLocation, deviceSubLocation, deviceX, deviceY, deviceR, deviceAzimuth, stepLength, stepCount, postMessage, paths, zones, errorCode);
            }
        }
        catch (Throwable ex)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(ex));
            Logger.d(TAG, 1, message);
            return false;
        }
        return true;
    }
    
    /**
     * Builds a compact string with one letter per enabled capability, in fixed order. For example,
     * with only Bluetooth and GPS enabled the result is "bg", and with nothing enabled it is "".
     */
    public String getPermissions()
    {
        String permit = "";
        if (isBluetoothEnabled())     permit += "b";
        if (isWifiEnabled())          permit += "w";
        if (isMobileNetworkEnabled()) permit += "m";
        if (isGpsProviderEnabled())   permit += "g";
        return permit;
    }
    
    /**
     * Returns the text up to the next blank line (two consecutive '\n'). The separator's first
     * newline stays in the message and the second is dropped. navigate() logs each request
     * followed by "\n\n", so a log file written in normal mode can be replayed here. Text after
     * the last blank line returns null, as does a read error.
     */
    private String readNextMessage(FileInputStream file)
    {
        if (file == null)
            return null;
        try
        {
            StringBuilder buf = new StringBuilder();
            int prevChar = 0;
            for (;;)
            {
                int curChar = file.read();
                // End of file ends the replay, even if a partial message has been collected.
                if (curChar < 0) return null;
                // Messages are separated by an empty line
                if (curChar == '\n' && prevChar == '\n') break;
                buf.append((char)curChar);
                prevChar = curChar;
            }
            return buf.toString();
        }
        catch (Throwable ex)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(ex));
            Logger.d(TAG, 1, "Unable to read log file!");
            return null;
        }
    }
    
    /**
     * Requires a loaded location. The request is written to the log file before the native call,
     * so the log keeps a request even when its reply fails to parse. It returns false when there
     * is no location or the reply cannot be parsed.
     */
    private boolean navigate(String inMessage)
    {
        if (mLocation == null)
        {
            Logger.d(TAG, 1, "Error: location is not specified!");
            return false;
        }
        ObtebexSDK.logMessage(mLogFile, inMessage + "\n\n", true);
        String outMessage = NativeUtils.jniNavigate(inMessage);
        Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Output XML-message:\n%s\n", outMessage));
        if (!parseMessage(outMessage))
        {
            Logger.d(TAG, 1, "Error: parsing XML!");
            return false;
        }
        return true;
    }
    
    /**
     * Publishes a new DeviceInfo for one parsed device under the lock. With errorCode 0, every
     * position, step, path, zone and post field is copied in. With any other code, only the id,
     * time label and code are set. Nonpositive codes then log the parsed position, append a track
     * line and may send post messages.
     */
    private void updateDevice(String deviceId, int deviceLocation, int deviceSubLocation, float deviceX, float deviceY, float deviceR, float deviceAzimuth, float stepLength, int stepCount, String postMessage, List<DevicePath> paths, List<ZoneInfo> zones, int errorCode)
    {
        synchronized (ObtebexSDK.class)
        {
            final long timeNow = ObtebexSDK.currentTimeMillis();
        
            mDeviceInfo = new DeviceInfo();
            mDeviceInfo.id = deviceId;
            mDeviceInfo.timeLabel = timeNow;
            mDeviceInfo.errorCode = errorCode;
            if (errorCode == 0)
            {
                mDeviceInfo.location    = deviceLocation;
                mDeviceInfo.subLocation = deviceSubLocation;
                mDeviceInfo.x           = deviceX;
                mDeviceInfo.y           = deviceY;
                mDeviceInfo.r           = deviceR;
                mDeviceInfo.azimuth     = deviceAzimuth;
                mDeviceInfo.stepLength  = stepLength;
                mDeviceInfo.stepCount   = stepCount;
                mDeviceInfo.postMessage = postMessage;
                mDeviceInfo.paths       = paths;
                mDeviceInfo.zones       = zones;
            }
            // A negative code also takes the else branch, which logs and tracks the parsed
            // coordinates even though they were not copied into mDeviceInfo above.
            if (errorCode > 0)
            {
                Logger.d(TAG, 3, "Device " + deviceId + ": errorCode=" + errorCode);
            }
            else
            {          
                Logger.d(TAG, 3, String.format(Locale.ENGLISH, "Device %s: [%d/%d,  %.2f,  %.2f,  %.2f]",
                    deviceId, deviceLocation, deviceSubLocation, deviceX, deviceY, deviceAzimuth));
                ObtebexSDK.logMessage(mTrackFile, String.format(Locale.ENGLISH, "%s %d %d %.2f %.2f %.2f %.2f\n",
                    ObtebexSDK.timeToString(timeNow), deviceLocation, deviceSubLocation, deviceX, deviceY, deviceR, deviceAzimuth), true);
            
                // Handle POST messages
                boolean sendPostMessages = ObtebexSDK.getParameter(mContext, "post_messages_enabled", false);
                // The timeout parameter is in seconds: a value of 30 becomes 30,000 ms. With the
                // last report at 100,000 ms, a reply at 131,000 ms is past 130,000, so a report is
                // sent.
                final long postMessageTimeout = ObtebexSDK.getParameter(mContext, "post_messages_timeout", Default.POST_MESSAGES_TIMEOUT) * 1000;
                long postMessageTimeStamp = ObtebexSDK.getTimeStamp("NavigationThread.POST_MESSAGE");
                // A report is sent only while post messages are enabled. It goes out when the
                // timeout has elapsed since the last report, or at once whenever the server
                // attached a post message.
                if (sendPostMessages && (timeNow > postMessageTimeStamp + postMessageTimeout || postMessage.length() > 0))
                {
                    // Client report
                    SubLocation subLoc = mLocation.getSubLocation(deviceSubLocation);
                    // The report needs the sublocation's size. kx and ky are the position divided
                    // by width and height: x = 5 on a width of 20 gives kx = 0.25. The timestamp
                    // restarts only when a report is actually sent.
                    if (subLoc != null)
                    {
                        ObtebexSDK.setTimeStamp("NavigationThread.POST_MESSAGE");
                        final String message = String.format(Locale.ENGLISH,
                            "<H u=\"%s\" a=\"%s\" i=\"%d\" kx=\"%.6f\" ky=\"%.6f\" d=\"%s\"/>",
                            deviceId, ObtebexSDK.getWifiAddress(), deviceSubLocation, deviceX / subLoc.width, deviceY / subLoc.height,
                            ObtebexSDK.timeToString(timeNow));
                        Logger.d(TAG, 2, "POST MESSAGE: " + message);
                        NativeUtils.jniPostMessage(message);
                    }
            
                    // The server's message is forwarded even when the sublocation is unknown and
                    // no client report was sent.
                    if (postMessage.length() > 0)
                    {
                        // Message from server
                        Logger.d(TAG, 2, "POST MESSAGE: " + postMessage);
                        NativeUtils.jniPostMessage(postMessage);
                    }
                }
            }
        }
    }
    
	/**
	 * Runs until terminate() is called. Each iteration refreshes the log level, updates
	 * NavigationHelper, performs one step for the current mode, then sleeps mTimeout. After the
	 * loop it releases the receiver and the file stream, calls NavigationHelper.onStop() and joins
	 * the worker threads.
	 */
	public void run()
	{
        Looper.prepare();

        // Forwards each beacon broadcast's extras to NavigationHelper under the class lock.
        // Missing extras fall back to empty or zero values, and any exception, such as an intent
        // with no extras bundle, is swallowed.
        BroadcastReceiver beaconReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context ctxt, Intent intent)
            {
                try
                {
                    // Extract beacon info
                    Bundle bundle = intent.getExtras();
                    String UUID = bundle.getString("beacon_uuid", "");
                    int major = bundle.getInt("beacon_major", 0);
                    int minor = bundle.getInt("beacon_minor", 0);
                    float rssi = bundle.getFloat("beacon_rssi", 0.0f);
                    float distance = bundle.getFloat("beacon_distance", 0.0f);
                    // Notify navigation helper on beacon detection
                    synchronized (ObtebexSDK.class)
                    {
                        NavigationHelper.onBeaconDetected(UUID, major, minor, rssi, distance);
                    }
                }
                catch (Throwable e) {}
            }
        };
        
        try
        {
            // If registration fails, the error is ignored and the loop still runs, just without
            // beacon broadcasts.
            mContext.registerReceiver(beaconReceiver, new IntentFilter("com.obtebex.naviginesdk.BEACON_DETECTED"));
        }
        catch (Throwable ex) {}
        
        TreeMap<String,WScanResult> beaconMap = new TreeMap<String,WScanResult>();

		for (; !mStopFlag; )
		{
            final long timeNow = ObtebexSDK.currentTimeMillis();
            String navFile = null;
            
            // Re-read every tick, so a changed debug level takes effect within one period without
            // restarting the thread.
            Logger.setLogLevel(ObtebexSDK.getParameter(mContext, "debug_level", 0));

            synchronized (ObtebexSDK.class)
            {
                NavigationHelper.update();
                // The file path is copied under the lock so this tick works with one consistent
                // value even if setNavigationFile() runs in between.
                navFile = mNavigationFile;
            }
        
            switch (mMode)
            {
            case MODE_IDLE:
            case MODE_SCAN:
                beaconMap.clear();
                break;

            case MODE_FILE:
            {
                beaconMap.clear();
                // File mode does nothing on a tick until both a location and a file are set.
                if (mLocation == null || navFile == null)
                    break;
                if (mNavigationFileStream == null)
                {
                    // Initialize file for reading
                    try
                    {
                        // Opened once and kept open, so each later tick reads exactly one message.
                        // At a 100 ms period that is about ten replayed messages per second.
                        mNavigationFileStream = new FileInputStream(navFile);
                    }
                    catch (Throwable ex)
                    {
                        Logger.d(TAG, 1, Log.getStackTraceString(ex));
                        Logger.d(TAG, 1, "Unable to open navigation file " + navFile);
                        mNavigationFileStream = null;
                        // setMode() re-enters the lock safely. Going back to idle also lets
                        // setNavigationFile() accept a new file.
                        setMode(MODE_IDLE);
                        break;
                    }
                }
                String inMessage = readNextMessage(mNavigationFileStream);
                if (inMessage == null)
                {
                    // Finished reading file
                    Logger.d(TAG, 2, "Finished reading file " + navFile);
                    try { mNavigationFileStream.close(); } catch (Throwable ex) { Logger.d(TAG, 1, Log.getStackTraceString(ex)); }
                    mNavigationFileStream = null;
                    setMode(MODE_IDLE);
                    break;
                }
                // Replay does not use the live sample bounds, but they are kept moving past the
                // current time while it runs.
                mScanTime = timeNow + 1;
                mSensorTime = timeNow + 1;
                mTotalMessages += 1;
                Logger.d(TAG, 3, "Processing XML-message:\n" + inMessage + "\n");
                Logger.d(TAG, 3, "Location file: " + mLocation.archiveFile);
                navigate(inMessage);
                break;
            }
            
            case MODE_NORMAL:
            {
                if (mLocation == null)
                    break;
                
                // Incremented before use, so the first packet is 1 and numbers never repeat while
                // the thread runs.
                final int packetNumber = ++mPacketNumber;
                List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
                
                List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
                final String inMessage = buildMessage(timeNow, packetNumber, scanResults, sensorResults, null);
                // Both bounds move past this tick: a tick at 5000 ms makes the next request ask
                // for samples from 5001 on.
                mScanTime = mSensorTime = timeNow + 1;
                mTotalMessages += 1;
                Logger.d(TAG, 3, "Processing XML-message:\n" + inMessage + "\n");
                Logger.d(TAG, 3, "Location file: " + mLocation.archiveFile);
                navigate(inMessage);
                break;
            }
            
            case MODE_ECONOMIC:
            {
                // Economic parameters are re-read every tick, so edits take effect at the next
                // phase switch without calling setMode() again.
                final boolean navigation = ObtebexSDK.getParameter(mContext, "economic__navigation_enabled", false);
                final boolean bluetoothScan = ObtebexSDK.getParameter(mContext, "economic__bluetooth_scan_enabled", true);
                final boolean wifiScan = ObtebexSDK.getParameter(mContext, "economic__wifi_scan_enabled", false);
                final boolean sensors = ObtebexSDK.getParameter(mContext, "economic__sensors_enabled", false);
                final boolean gps = ObtebexSDK.getParameter(mContext, "economic__gps_enabled", false);
                
                // Both timeouts are stored in seconds and converted to milliseconds here.
                final long activePhaseTimeout = ObtebexSDK.getParameter(mContext, "economic__active_phase_timeout", Default.ECONOMIC_ACTIVE_PHASE_TIMEOUT) * 1000;
                final long sleepPhaseTimeout  = ObtebexSDK.getParameter(mContext, "economic__sleep_phase_timeout", Default.ECONOMIC_SLEEP_PHASE_TIMEOUT) * 1000;
                // Time at which the current sleep phase ends, stored when the previous active
                // phase stopped.
                final long timeStamp = ObtebexSDK.getTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE");
                
                if (mActivePhaseTime == 0)
                {
                    // SLEEP PHASE
                    // We should probably start ACTIVE PHASE
                    if (timeNow < timeStamp)
                        break;
                    
                    // Sleep ends once now reaches the stored stamp. For example, a 60 s sleep
                    // stamped at 100,000 ms allows the active phase from 160,000 ms.
                    Logger.d(TAG, 2, "Mode ECONOMIC: starting ACTIVE phase (" + (activePhaseTimeout / 1000) + " sec)");
                    mMeasureThread.setBluetoothScanEnabled(bluetoothScan);
                    mMeasureThread.setWifiScanEnabled(wifiScan);
                    mSensorThread.setSensorsEnabled(sensors);
                    mSensorThread.setGpsEnabled(gps);
                    // This tick only turns the scanning on. Samples are first sent on the next
                    // tick, once the workers have had a period to collect them.
                    mActivePhaseTime = timeNow;
                    break;
                }
                
                // For example, an active phase begun at 160,000 ms with a 20 s timeout switches to
                // sleep on the first tick at or after 180,000 ms, even if navigation never
                // succeeded.
                if (timeNow - mActivePhaseTime >= activePhaseTimeout)
                {
                    // ACTIVE PHASE
                    // We should start SLEEP PHASE
                    Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout / 1000) + " sec)");
                    mMeasureThread.setBluetoothScanEnabled(false);
                    mMeasureThread.setWifiScanEnabled(false);
                    mSensorThread.setSensorsEnabled(false);
                    mSensorThread.setGpsEnabled(false);
                    
                    // Storing the end of the sleep phase is what the sleep branch above compares
                    // against.
                    ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + sleepPhaseTimeout);
                    mActivePhaseTime = 0;
                    break;
                }
                
                {
                    // ACTIVE PHASE
                    // Do navigation and update location-based state variables
                    List<WScanResult> scanResults = mMeasureThread.getScanResults(mScanTime);
                    List<SensorResult> sensorResults = mSensorThread.getSensorResults(mSensorTime);
                    // Samples are fetched and the bounds advanced even when navigation is disabled
                    // or no location is loaded, so those samples are consumed without being sent.
                    mScanTime = mSensorTime = timeNow + 1;
                    
                    if (mLocation != null && navigation)
                    {
                        final int packetNumber = ++mPacketNumber;
                        final String inMessage = buildMessage(timeNow, packetNumber, scanResults, sensorResults, null);
                        mTotalMessages += 1;
                        Logger.d(TAG, 3, "Processing XML-message:\n" + inMessage + "\n");
                        Logger.d(TAG, 3, "Location file: " + mLocation.archiveFile);
                        // Success here means native code returned a reply that parsed, including
                        // one carrying an errorCode. Any such reply ends the active phase early
                        // and starts the full sleep period.
                        if (navigate(inMessage))
                        {
                            // We have navigated successfully
                            // Switch to SLEEP PHASE immediately
                            Logger.d(TAG, 2, "Mode ECONOMIC: navigation convergence => stopping ACTIVE phase");
                            Logger.d(TAG, 2, "Mode ECONOMIC: starting SLEEP phase (" + (sleepPhaseTimeout / 1000) + " sec)");
                            mMeasureThread.setBluetoothScanEnabled(false);
                            mMeasureThread.setWifiScanEnabled(false);
                            mSensorThread.setSensorsEnabled(false);
                            mSensorThread.setGpsEnabled(false);
                            ObtebexSDK.setTimeStamp("NavigationThread.ECONOMIC_ACTIVE_PHASE", timeNow + sleepPhaseTimeout);
                            mActivePhaseTime = 0;
                        }
                    }
                }
                break;
            }
            }

            // The period comes from setMode(), and an interrupted sleep is ignored. That is why
            // stopping can take up to one full period.
            try { Thread.sleep(mTimeout); } catch (Throwable e) {}
        }

        try
        {
            // Unregistering matches the registration at the top of run(). Failures are ignored
            // because the thread is shutting down anyway.
            mContext.unregisterReceiver(beaconReceiver);
        }
        catch (Throwable ex) {}

        // A navigation file may be left unfinished
        try { if (mNavigationFileStream != null) mNavigationFileStream.close(); } catch (Throwable ex) {}

        try
        {
            // Runs after the loop ends. The worker threads were already told to stop by
            // terminate(), so joining waits for them to finish. Any error is logged and the thread
            // still ends.
            NavigationHelper.onStop();
            Logger.d(TAG, 2, "Joining with Measure thread");
            mMeasureThread.join();
            Logger.d(TAG, 2, "Joining with Sensor thread");
            mSensorThread.join();
        }
        catch (Throwable ex)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(ex));
            Logger.d(TAG, 1, "Joining error!");
        }
        Logger.d(TAG, 2, "Stopped");
	}
}
