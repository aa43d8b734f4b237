package com.obtebex.naviginesdk;

/**
 * Mobile SDK parameter default values<br>
 */
public final class Default
{
    /**
     * Apply loaded server configuration after initialize.<br>
     *
     */
    public static final boolean APPLY_SERVER_CONFIG_ENABLED = true;

    /** Are Actions updates accepted? */
    public static final boolean ACTIONS_UPDATES_ENABLED = true;
    /** Actions updates: loader timeout in seconds */
    public static final int ACTIONS_LOADER_TIMEOUT = 30;
    /** Actions updates: time interval between subsequent update attempts in seconds (in case of ok) */
    public static final int ACTIONS_UPDATE_TIMEOUT = 3600;
    /** Actions updates: time interval between subsequent update attempts in seconds (in case of fail) */
    public static final int ACTIONS_RETRY_TIMEOUT = 300;

    /** Configuration updates: loader timeout in seconds */
    public static final int CONFIG_LOADER_TIMEOUT = 30;
    /** Configuration updates: time interval between subsequent update attempts in seconds (in case of ok) */
    public static final int CONFIG_UPDATE_TIMEOUT = 3600;
    /** Configuration updates: time interval between subsequent update attempts in seconds (in case of fail) */
    public static final int CONFIG_RETRY_TIMEOUT = 300;

    /** Are Location updates accepted? */
    public static final boolean LOCATION_UPDATES_ENABLED = true;
    /** Location updates: loader timeout in seconds */
    public static final int LOCATION_LOADER_TIMEOUT = 30;
    /** Location updates: time interval between subsequent update attempts in seconds (in case of ok) */
    public static final int LOCATION_UPDATE_TIMEOUT = 3600;
    /** Location updates: time interval between subsequent update attempts in seconds (in case of fail) */
    public static final int LOCATION_RETRY_TIMEOUT = 300;

    /** Enables Obtebex service */
    public static final boolean OBTEBEX_SERVICE_ENABLED = false;
    /** Obtebex service: wakeup interval in seconds (default: 1 min) */
    public static final int OBTEBEX_SERVICE_WAKEUP_INTERVAL = 60;
    /** Obtebex service: wakeup timeout in seconds (default: 10 sec) */
    public static final int OBTEBEX_SERVICE_WAKEUP_TIMEOUT = 10;

    /** Enables notifications */
    public static final boolean NOTIFICATIONS_ENABLED = false;
    /** Time interval before showing next notification (in seconds) */
    public static final int NOTIFICATION_TIMEOUT = 30;

    /** Enables posting of beacon scan */
    public static final boolean POST_BEACONS_ENABLED = false;

    /** Time interval for beacons updates in seconds */
    public static final int POST_BEACONS_TIMEOUT = 300;
    /** Time interval for beacons updates: retry timeout in seconds */
    public static final int POST_BEACONS_RETRY_TIMEOUT = 300;
    /** Time interval for beacons updates: loader timeout in seconds */
    public static final int POST_BEACONS_LOADER_TIMEOUT = 30;

    /** Enables posting of debug messages */
    public static final boolean POST_MESSAGES_ENABLED = false;
    /** Time interval for debug messages updates (in minutes) */
    public static final int POST_MESSAGES_TIMEOUT = 1;

    /** Enables posting of debug messages on crash */
    public static final boolean CRASH_MESSAGES_ENABLED = false;

    /** Enables Bluetooth scan in normal mode */
    public static final boolean NORMAL_BLUETOOTH_SCAN_ENABLED = true; 
    /** Enables WiFi scan in normal mode */
    public static final boolean NORMAL_WIFI_SCAN_ENABLED = true; 
    /** Enables sensors data in normal mode */
    public static final boolean NORMAL_SENSORS_ENABLED = true; 
    /** Enables GPS data in normal mode */
    public static final boolean NORMAL_GPS_ENABLED = true;

    /** Enables Bluetooth scan in scan mode */
    public static final boolean SCAN_BLUETOOTH_SCAN_ENABLED = true; 
    /** Enables WiFi scan in scan mode */
    public static final boolean SCAN_WIFI_SCAN_ENABLED = true; 
    /** Enables sensors data in scan mode */
    public static final boolean SCAN_SENSORS_ENABLED = true; 
    /** Enables GPS data in scan mode */
    public static final boolean SCAN_GPS_ENABLED = true;

    /** Enables Bluetooth scan in economic mode */
    public static final boolean ECONOMIC_BLUETOOTH_SCAN_ENABLED = true; 
    /** Enables WiFi scan in economic mode */
    public static final boolean ECONOMIC_WIFI_SCAN_ENABLED = false; 
    /** Enables sensors data in economic mode */
    public static final boolean ECONOMIC_SENSORS_ENABLED = false; 
    /** Enables GPS data in economic mode */
    public static final boolean ECONOMIC_GPS_ENABLED = false;

    /** Enables navigation in economic mode */
    public static final boolean ECONOMIC_NAVIGATION_ENABLED = false; 
    /** Active phase timeout in economic mode (in seconds) */
    public static final int ECONOMIC_ACTIVE_PHASE_TIMEOUT = 10;
    /** Sleep phase timeout in economic mode (in seconds) */
    public static final int ECONOMIC_SLEEP_PHASE_TIMEOUT = 30;
}
