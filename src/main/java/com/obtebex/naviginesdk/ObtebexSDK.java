/*
 * Holds the static state and services of the SDK. initialize records the application context and
 * credentials and creates the single NavigationThread; finish stops and joins it; both take the
 * ObtebexSDK.class lock that MeasureThread and NavigationHelper also use. Parameters persist in a
 * private SharedPreferences file, while named time stamps and the server time offset live only in
 * memory. loadLocation downloads a location archive over HTTP, records the server clock offset
 * from the Date header, and hands the saved file to the navigation thread; the remaining methods
 * report device details.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Entry point of the SDK: the navigation thread, the parameters, location downloads and
 * device information.<br>
 * All members are static. Shared state is guarded by ObtebexSDK.class.<br>
 */
public final class ObtebexSDK
{
    private static final String TAG         = "OBTEBEX_SDK";
    /** Name of the SharedPreferences file holding the parameters */
    private static final String PREFERENCES = "obtebex_sdk";

    private static Context          mContext    = null;
    private static NavigationThread mNavigation = null;
    /**
     * Long.MAX_VALUE marks the offset as unknown until a server response carries a Date header.
     */
    private static long             mTimeOffset = Long.MAX_VALUE;
    /**
     * Named times in milliseconds that NavigationHelper uses to schedule work; they are lost when
     * the process ends.
     */
    private static Map<String, Long> mTimeStamps = new TreeMap<String, Long>();

    private ObtebexSDK()
    {
    }

    /**
     * Prepares the SDK: keeps the application context, stores the user hash and the server url
     * and starts the navigation thread (once; later calls reuse it).<br>
     * @param context - context of the application
     * @param userHash - user hash
     * @param serverUrl - server url
     * @return true on success, false if the navigation library can't be used
     */
    public static boolean initialize(Context context, String userHash, String serverUrl)
    {
        synchronized (ObtebexSDK.class)
        {
            try
            {
                // Calling into the native library first makes a missing or unloadable library fail
                // here as a LinkageError, before any state is changed.
                NativeUtils.jniGetGraphTag();
            }
            catch (LinkageError e)
            {
                Log.e(TAG, "Navigation library is not available: " + e);
                return false;
            }
            // Keeping the application context means no activity or service is held by this static
            // field.
            mContext = context.getApplicationContext();
            setParameter(mContext, "user_hash", userHash);
            setParameter(mContext, "server_url", serverUrl);
            // A second initialize updates the stored credentials but keeps the running thread;
            // NavigationHelper reads user_hash and server_url from the parameters each time it
            // starts a load.
            if (mNavigation == null)
                mNavigation = new NavigationThread(mContext);
            return true;
        }
    }

    /**
     * @return application context kept by {@link #initialize}, null before<br>
     */
    public static Context getContext()
    {
        synchronized (ObtebexSDK.class)
        {
            return mContext;
        }
    }

    /**
     * @return navigation thread, null if the SDK is not initialized<br>
     */
    public static NavigationThread getNavigation()
    {
        synchronized (ObtebexSDK.class)
        {
            return mNavigation;
        }
    }

    /**
     * Terminates the navigation thread and waits for it to stop.<br>
     * A later {@link #initialize} starts a new one.<br>
     */
    public static void finish()
    {
        NavigationThread navigation = null;
        synchronized (ObtebexSDK.class)
        {
            navigation = mNavigation;
            // Cleared under the lock, so getNavigation returns null and a new initialize may
            // create a fresh thread while this one stops.
            mNavigation = null;
        }
        // Joined outside the lock: the navigation loop takes it too
        if (navigation == null)
            return;
        navigation.terminate();
        // On interrupt the wait is abandoned and the interrupt flag is restored for the caller.
        try { navigation.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads a parameter from the SharedPreferences file "obtebex_sdk".<br>
     * @return stored value, defaultValue when unset
     */
    public static boolean getParameter(Context context, String name, boolean defaultValue)
    {
        return getPreferences(context).getBoolean(name, defaultValue);
    }

    /**
     * Reads a parameter from the SharedPreferences file "obtebex_sdk".<br>
     * @return stored value, defaultValue when unset
     */
    public static int getParameter(Context context, String name, int defaultValue)
    {
        return getPreferences(context).getInt(name, defaultValue);
    }

    /**
     * Reads a parameter from the SharedPreferences file "obtebex_sdk".<br>
     * @return stored value, defaultValue when unset
     */
    public static String getParameter(Context context, String name, String defaultValue)
    {
        return getPreferences(context).getString(name, defaultValue);
    }

    /** Stores a parameter in the SharedPreferences file "obtebex_sdk".<br> */
    public static void setParameter(Context context, String name, boolean value)
    {
        // apply writes to disk asynchronously, but getParameter sees the new value at once.
        getPreferences(context).edit().putBoolean(name, value).apply();
    }

    /** Stores a parameter in the SharedPreferences file "obtebex_sdk".<br> */
    public static void setParameter(Context context, String name, int value)
    {
        getPreferences(context).edit().putInt(name, value).apply();
    }

    /**
     * Stores a string parameter.<br>
     * @param value - value, null removes the parameter
     */
    public static void setParameter(Context context, String name, String value)
    {
        // A null value removes the key, so getParameter then returns its default.
        if (value == null)
            getPreferences(context).edit().remove(name).apply();
        else
            getPreferences(context).edit().putString(name, value).apply();
    }

    /**
     * Downloads the location from the server into the files dir and loads it.<br>
     * Request: {server_url}/location?userHash={user_hash}&amp;location={location}<br>
     * @param location - location alias or "#" and location id
     * @param timeout - timeout in seconds
     * @return true if the location was downloaded and loaded
     */
    public static boolean loadLocation(String location, int timeout)
    {
        Context context = getContext();
        if (context == null)
            return false;
        // Characters other than letters and digits become underscores, so "#12" is stored as
        // location__12.zip.
        File file = new File(context.getFilesDir(), "location_" + location.replaceAll("[^A-Za-z0-9]", "_") + ".zip");
        // Downloading into a .tmp file and renaming it afterwards means a partial download never
        // sits under the final name.
        File tmpFile = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try
        {
            String url = getParameter(context, "server_url", "") + "/location?userHash="
                + URLEncoder.encode(getParameter(context, "user_hash", ""), "UTF-8")
                + "&location=" + URLEncoder.encode(location, "UTF-8");
            Logger.d(TAG, 2, "Downloading location: " + url);
            conn = (HttpURLConnection)new URL(url).openConnection();
            // The timeout in seconds applies to connecting and to each read separately; for
            // HttpURLConnection, 0 means no timeout.
            conn.setConnectTimeout(timeout * 1000);
            conn.setReadTimeout(timeout * 1000);
            int code = conn.getResponseCode();
            // getHeaderFieldDate returns the default 0 when the header is missing or unparsable,
            // so 0 skips the update.
            long serverTime = conn.getHeaderFieldDate("Date", 0);
            if (serverTime != 0)
            {
                synchronized (ObtebexSDK.class)
                {
                    // Updated from any response that has a Date header, including error codes; a
                    // server time of 1000500 against a device time of 1000000 gives +500.
                    mTimeOffset = serverTime - currentTimeMillis();
                }
            }
            if (code != HttpURLConnection.HTTP_OK)
            {
                Logger.d(TAG, 1, "Unable to download location " + location + ": HTTP " + code);
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmpFile);
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the copy.
            for (int n = in.read(buf); n >= 0; n = in.read(buf))
                out.write(buf, 0, n);
            out.close();
            in.close();
        }
        catch (Throwable e)
        {
            Logger.d(TAG, 1, Log.getStackTraceString(e));
            // Any failure while connecting or copying returns false before the rename, so the
            // previous archive stays in place.
            return false;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
        if (!tmpFile.renameTo(file))
            return false;
        NavigationThread navigation = getNavigation();
        // Without a navigation thread, for example after finish, the file stays on disk but false
        // is returned.
        return navigation != null && navigation.loadLocation(file.getPath());
    }

    /**
     * @return server time minus device time in milliseconds, Long.MAX_VALUE while unknown<br>
     */
    public static long getTimeOffset()
    {
        synchronized (ObtebexSDK.class)
        {
            return mTimeOffset;
        }
    }

    /**
     * @return directory for crash reports (created)<br>
     */
    public static String getCrashDir()
    {
        File dir = new File(getContext().getFilesDir(), "crashes");
        // mkdirs runs every time; on an existing directory it returns false, which is ignored.
        dir.mkdirs();
        return dir.getPath();
    }

    /** @return system time in milliseconds<br> */
    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * @param time - time in milliseconds
     * @return local time as "yyyy-MM-dd HH:mm:ss.SSS"
     */
    public static String timeToString(long time)
    {
        // A new instance per call keeps SimpleDateFormat, which isn't thread-safe, from being
        // shared between threads; the device's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date(time));
    }

    /**
     * Writes a message to a file.<br>
     * @param fileName - file path, null or empty does nothing
     * @param message - text
     * @param append - append to the file or overwrite it
     */
    public static void logMessage(String fileName, String message, boolean append)
    {
        if (fileName == null || fileName.length() == 0)
            return;
        try
        {
            FileWriter writer = new FileWriter(fileName, append);
            writer.write(message);
            writer.close();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Unable to write " + fileName + ": " + e);
        }
    }

    /**
     * @return device id: a random UUID made on first use and kept in the parameters<br>
     */
    public static String getDeviceId()
    {
        synchronized (ObtebexSDK.class)
        {
            // The id is made once and then read back from the parameters, so it stays the same
            // across restarts while the preferences file is kept.
            String deviceId = getParameter(mContext, "device_id", "");
            if (deviceId.length() == 0)
            {
                deviceId = UUID.randomUUID().toString();
                setParameter(mContext, "device_id", deviceId);
            }
            return deviceId;
        }
    }

    /** @return device model (Build.MODEL)<br> */
    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * @return battery level in percent, -1 when unknown<br>
     */
    public static int getBatteryLevel()
    {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing.
        Intent intent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null)
            return -1;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 with scale 50 gives 45 * 100 / 50 = 90; integer division truncates, so
        // level 1 of 3 gives 33.
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }

    /**
     * @return MAC address of the Wi-Fi connection, "" when unknown<br>
     */
    public static String getWifiAddress()
    {
        WifiManager wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
        // Null at any step yields "" instead of null.
        String address = (info == null) ? null : info.getMacAddress();
        return (address == null) ? "" : address;
    }

    /**
     * @return time stamp with that name in milliseconds, 0 when unset<br>
     */
    public static long getTimeStamp(String name)
    {
        synchronized (ObtebexSDK.class)
        {
            Long time = mTimeStamps.get(name);
            // An unset name reads as 0, which makes a stamp that holds the time of the next try
            // due immediately.
            return (time == null) ? 0 : time.longValue();
        }
    }

    /** Sets the time stamp with that name to now.<br> */
    public static void setTimeStamp(String name)
    {
        setTimeStamp(name, currentTimeMillis());
    }

    /** Sets the time stamp with that name (kept in memory).<br> */
    public static void setTimeStamp(String name, long time)
    {
        synchronized (ObtebexSDK.class)
        {
            mTimeStamps.put(name, Long.valueOf(time));
        }
    }
}
