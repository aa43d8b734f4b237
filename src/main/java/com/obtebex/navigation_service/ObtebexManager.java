package com.obtebex.navigation_service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.obtebex.naviginesdk.NavigationHelper;
import com.obtebex.naviginesdk.NavigationThread;
import com.obtebex.naviginesdk.ObtebexSDK;

/**
 * Class for working with Obtebex Android SDK.<br>
 */
public class ObtebexManager {
    /** Navigation thread using to schedule device and get status<br> */
    public static NavigationThread Navigation = null;

    /**
     * Function prepares use of ObtebexManager. This function must be called first, before any usage. If ObtebexManager was initialized correctly, result is true.
     * @param context application object
     * @param userHash your unique userhash
     * @param serverUrl your unique Url
     * @return result
     */
    public synchronized static boolean initialize(Application context, String userHash, String serverUrl) {
        // Parameters are written before ObtebexSDK.initialize so they are already stored when the
        // SDK starts. Several differ from Default: config_update_timeout is 300 s here against
        // 3600, and economic navigation is on here but off in Default.
        ObtebexSDK.setParameter(context, "actions_updates_enabled", false);
        ObtebexSDK.setParameter(context, "config_loader_timeout", 30);
        ObtebexSDK.setParameter(context, "config_update_timeout", 300);
        ObtebexSDK.setParameter(context, "config_retry_timeout", 300);
        ObtebexSDK.setParameter(context, "location_updates_enabled", false);
        ObtebexSDK.setParameter(context, "notifications_enabled", false);
        ObtebexSDK.setParameter(context, "post_beacons_enabled", false);
        ObtebexSDK.setParameter(context, "post_messages_enabled", false);
        ObtebexSDK.setParameter(context, "crash_messages_enabled", false);
        // Economic mode keeps only Bluetooth scanning and navigation. It runs 10 s active phases
        // and 30 s sleep phases, the same values as Default.
        ObtebexSDK.setParameter(context, "economic__bluetooth_scan_enabled", true);
        ObtebexSDK.setParameter(context, "economic__wifi_scan_enabled", false);
        ObtebexSDK.setParameter(context, "economic__sensors_enabled", false);
        ObtebexSDK.setParameter(context, "economic__gps_enabled", false);
        ObtebexSDK.setParameter(context, "economic__navigation_enabled", true);
        ObtebexSDK.setParameter(context, "economic__active_phase_timeout", 10);
        ObtebexSDK.setParameter(context, "economic__sleep_phase_timeout", 30);

        // On failure Navigation keeps its previous value (null on a first call) and setMode is not
        // reached.
        if (!ObtebexSDK.initialize(context, userHash, serverUrl)) return false;
        // Navigation is non-null only after a successful initialize and before finish. finish and
        // reportEvent use it as the "initialized" flag.
        Navigation = ObtebexSDK.getNavigation();
        Navigation.setMode(NavigationThread.MODE_ECONOMIC);
        return true;
    }

    /**
     * Function stops to work with ObtebexManager. This function must be called in the end, before finishing the entire application.
     */
    public synchronized static void finish() {
        // Repeated calls do nothing, so ObtebexSDK.finish runs once per successful initialize.
        if (Navigation != null) {
            ObtebexSDK.finish();
            Navigation = null;
        }
    }

    /**
     * Set your unique Server URL
     * @param context object of current context Activity or Service
     * @param serverUrl your unique serverUrl
     */
    public synchronized static void setServerUrl(Context context, String serverUrl) {
        ObtebexSDK.setParameter(context, "server_url", serverUrl);
    }

    /**
     * Set your unique UserHash
     * @param context object of current context Activity or Service
     * @param userHash your unique userHash
     */
    public synchronized static void setUserHash(Context context, String userHash) {
        ObtebexSDK.setParameter(context, "user_hash", userHash);
    }

    /**
     * Set a debug Level
     * @param context object of current context Activity or Service
     * @param debugLevel a debug Level
     */
    public synchronized static void setDebugLevel(Context context, int debugLevel) {
        ObtebexSDK.setParameter(context, "debug_level", debugLevel);
    }

    /**
     * Get a current Server URL
     * @param context object of current context Activity or Service
     */
    public synchronized static String getServerUrl(Context context) {
        // This URL is returned when no server_url has been stored.
        return ObtebexSDK.getParameter(context, "server_url", "https://api.navigation.example");
    }

    /**
     * Get a current UserHash
     * @param context object of current context Activity or Service
     */
    public synchronized static String getUserHash(Context context) {
        return ObtebexSDK.getParameter(context, "user_hash", "");
    }

    /**
     * Get a current debug level
     * @param context object of current context Activity or Service
     */
    public synchronized static int getDebugLevel(Context context) {
        return ObtebexSDK.getParameter(context, "debug_level", 0);
    }

    /**
     * Events are dropped silently unless initialize has succeeded and finish has not run since.
     */
    public static void reportEvent(String msg) {
        if (Navigation != null)
            NavigationHelper.postEvent(msg);
    }

    /**
     * Starts a NavigationService
     *
     * @param context object of current context Activity or Service
     */
    public static synchronized void startService(Context context) {
        // A start intent is sent only when the service is not running, so repeated calls add no
        // extra starts.
        if (!NavigationService.isStarted())
            context.startService(new Intent(context, NavigationService.class));
    }

    /**
     * Stops a NavigationService
     */
    public static synchronized void stopService() {
        // Does nothing when the service is not running.
        if (NavigationService.isStarted()) NavigationService.requestToStop();
    }

    /**
     * Toggles a NavigationService
     *
     * @param context object of current context Activity or Service
     */
    public static synchronized void toggleService(Context context) {
        // Uses the same checks as startService and stopService. All of these are static
        // synchronized on ObtebexManager.class, so a toggle cannot interleave with them.
        if (NavigationService.isStarted())
            NavigationService.requestToStop();
        else
            context.startService(new Intent(context, NavigationService.class));
    }

    /**
     * Checks a NavigationService
     *
     * @return result of checking
     */
    public static synchronized boolean checkService() {
        return NavigationService.isStarted();
    }
}
