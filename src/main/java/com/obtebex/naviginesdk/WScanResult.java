package com.obtebex.naviginesdk;

/**
 * This class contains one signal seen by a scan (Wi-Fi access point, Bluetooth LE device or iBeacon).<br>
 *
 */
public class WScanResult
{
    /**
     * Signal type: 1 = WIFI, 2 = BLE, 3 = BEACON.<br>
     */
    public int type = 0;

    /**
     * Hardware address of the access point or device.<br>
     * For a BEACON it is "(UUID,major,minor)" with the UUID in upper case.<br>
     */
    public String BSSID = "";

    /**
     * Signal strength (RSSI, in dBm).<br>
     */
    public int level = 0;

    /**
     * Frequency (in MHz) of a Wi-Fi access point.<br>
     */
    public int frequency = 0;

    /**
     * Transmission power (in dBm at 1 meter) of a BEACON.<br>
     */
    public int power = 0;

    /**
     * Battery level of a BEACON (0 when unknown).<br>
     */
    public int battery = 0;

    /**
     * Distance (in meters) to a BEACON, estimated from level and power.<br>
     */
    public float distance = 0.0F;

    /**
     * Time (in milliseconds, {@link ObtebexSDK#currentTimeMillis} clock) when the signal was seen.<br>
     */
    public long time = 0;
}
