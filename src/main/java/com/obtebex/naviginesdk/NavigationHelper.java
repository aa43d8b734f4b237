/*
 * Batches beacon sightings into one XML message and schedules location downloads for the
 * navigation thread. onBeaconDetected appends one beacon element per sighting to a static list.
 * update, called every cycle, sends that list as a beacons message when post_beacons_timeout has
 * passed, and starts a LocationLoaderTask when the location update time stamp is due;
 * onLocationChanged moves that stamp forward. The list has no lock of its own, so callers hold the
 * ObtebexSDK.class lock.
 */
package com.obtebex.naviginesdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper of the navigation thread: posts events and beacon sightings, and starts location updates.<br>
 * All functions but postEvent are called under the ObtebexSDK.class lock.<br>
 */
public class NavigationHelper
{
    public static final String TAG = "OBTEBEX_SDK.Helper";

    private static List<String> mBeacons = new ArrayList<String>();

    /**
     * Called when the navigation thread starts: forgets the kept beacon sightings.<br>
     */
    public static void onStart()
    {
        mBeacons.clear();
    }

    /**
     * Called when the navigation thread stops: posts the kept beacon sightings.<br>
     */
    public static void onStop()
    {
        synchronized (ObtebexSDK.class)
        {
            postBeacons();
        }
    }

    /**
     * Called by the navigation thread each cycle: posts the kept beacon sightings every
     * post_beacons_timeout seconds and starts location updates when their time has come.<br>
     */
    public static void update()
    {
        final Context context = ObtebexSDK.getContext();
        final long timeNow = ObtebexSDK.currentTimeMillis();

        final long postBeaconsTimeout = ObtebexSDK.getParameter(context, "post_beacons_timeout", Default.POST_BEACONS_TIMEOUT) * 1000L;
        // An unset time stamp reads as 0, so the first call posts at once; with a timeout of 30 s
        // the next post comes on the first cycle at least 30000 ms later.
        if (timeNow >= ObtebexSDK.getTimeStamp("NavigationHelper.POST_BEACONS") + postBeaconsTimeout)
        {
            ObtebexSDK.setTimeStamp("NavigationHelper.POST_BEACONS", timeNow);
            postBeacons();
        }

        // The time stamp holds the time of the next try
        final int locationId = ObtebexSDK.getParameter(context, "location_id", 0);
        if (ObtebexSDK.getParameter(context, "location_updates_enabled", Default.LOCATION_UPDATES_ENABLED) &&
            locationId > 0 && timeNow >= ObtebexSDK.getTimeStamp("NavigationHelper.LOCATION_UPDATE"))
        {
            final long retryTimeout = ObtebexSDK.getParameter(context, "location_retry_timeout", Default.LOCATION_RETRY_TIMEOUT) * 1000L;
            // The stamp is pushed forward before the task starts, so a load that ends without
            // onLocationChanged being called is retried after location_retry_timeout seconds
            // rather than on every cycle.
            ObtebexSDK.setTimeStamp("NavigationHelper.LOCATION_UPDATE", timeNow + retryTimeout);
            Logger.d(TAG, 2, "Starting location update: " + locationId);
            LocationLoaderTask task = new LocationLoaderTask(context,
                ObtebexSDK.getParameter(context, "user_hash", ""),
                ObtebexSDK.getParameter(context, "server_url", ""), locationId);
            task.setTimeout(ObtebexSDK.getParameter(context, "location_loader_timeout", Default.LOCATION_LOADER_TIMEOUT));
            task.execute();
        }
    }

    /**
     * Called when a location was loaded or unloaded: the next location update is tried
     * location_update_timeout seconds later.<br>
     */
    public static void onLocationChanged()
    {
        final long updateTimeout = ObtebexSDK.getParameter(ObtebexSDK.getContext(), "location_update_timeout", Default.LOCATION_UPDATE_TIMEOUT) * 1000L;
        // Overrides the retry stamp set in update: for example, with an update timeout of 3600 s
        // the next load is tried one hour after the change.
        ObtebexSDK.setTimeStamp("NavigationHelper.LOCATION_UPDATE", ObtebexSDK.currentTimeMillis() + updateTimeout);
    }

    /**
     * Called when a beacon was detected: keeps the sighting if post_beacons_enabled.<br>
     */
    public static void onBeaconDetected(String uuid, int major, int minor, float rssi, float distance)
    {
        if (!ObtebexSDK.getParameter(ObtebexSDK.getContext(), "post_beacons_enabled", Default.POST_BEACONS_ENABLED))
            return;
        // Each sighting is formatted at once, with rssi to one decimal and distance to two (for
        // example rssi="-65.0" distance="2.00"), plus the local time of the call.
        mBeacons.add(String.format(Locale.ENGLISH,
            "<beacon uuid=\"%s\" major=\"%d\" minor=\"%d\" rssi=\"%.1f\" distance=\"%.2f\" time=\"%s\"/>",
            uuid, major, minor, rssi, distance, ObtebexSDK.timeToString(ObtebexSDK.currentTimeMillis())));
    }

    /**
     * Posts an event message to the server.<br>
     * @param msg - message
     */
    public static void postEvent(String msg)
    {
        Logger.d(TAG, 2, "POST EVENT: " + msg);
        NativeUtils.jniPostMessage(msg);
    }

    private static void postBeacons()
    {
        // Nothing is sent while no sighting is kept.
        if (mBeacons.isEmpty())
            return;
        StringBuilder buf = new StringBuilder();
        buf.append(String.format(Locale.ENGLISH, "<beacons device=\"%s\">", ObtebexSDK.getDeviceId()));
        for (String beacon : mBeacons)
            buf.append(beacon);
        buf.append("</beacons>");
        // Cleared before the post, so each sighting goes into one message only.
        mBeacons.clear();
        Logger.d(TAG, 2, "POST BEACONS: " + buf);
        NativeUtils.jniPostMessage(buf.toString());
    }
}
