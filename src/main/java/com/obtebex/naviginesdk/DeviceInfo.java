package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains information about current device location.<br>
 *<br>
 * If you want to use Device Location continuously, you must call the following methods:<br>
 * (1) {@link NavigationThread#startNavigation}       before start using Device Location<br>
 * (2) {@link NavigationThread#stopNavigation}        after  stop using Device Location<br>
 *
 */
public class DeviceInfo
{
    /** 
     * Unique device identifier.<br>
     */
    public String   id            = "";

    /** 
     * Location ID. location = 0 means device location area unknown<br>
     */
    public int      location      = 0;

    /** 
     * Sub-Location ID. sub-location = 0 means device sub-location area unknown<br>
     */
    public int      subLocation   = 0;

    /** 
     * Horizontal coordinate (in meters) of current device location within the sublocation (if defined).<br>
     */
    public float    x             = 0.0F;

    /** 
     * Vertical coordinate (in meters) of current device location within the sublocation (if defined).<br>
     */
    public float    y             = 0.0F;

    public float    r             = 0.0F;

    /** 
     * Device azimuth (in degrees, from 0 to 360)<br>
     */
    public float    azimuth       = 0.0F;

    /** 
     * Average step length (in meters)<br>
     */
    public float    stepLength    = 0.0F;

    /** 
     * Running step count<br>
     */
    public int      stepCount     = 0;

    /** 
     * Error code of current device coordinates, that is:<br>
     * code = 0: everything is OK<br>
     * code = 1: invalid session key<br>
     * code = 2: table error<br>
     * code = 3: cannot create/destroy calculator<br>
     * code = 4: cannot open file<br>
     * code = 5: unused error<br>
     * code = 6: unknown error<br>
     * code = 7: invalid input parameter<br>
     * code = 8: unused error<br>
     * code = 9: matrix is not copacted<br>
     * code = 10: module error<br>
     * code = 11: invalid memory usage<br>
     * code = 12: map is not ready<br>
     * code = 13: map is not binded<br>
     * code = 14: matrix is not generated<br>
     * code = 15: measurements are empty<br>
     * code = 16: unknown location<br>
     * code = 17: map bind error<br>
     * code = 18: map matrix error<br>
     * code = 19: map data error<br>
     * code = 20: cannot save matrix<br>
     * code = 21: cannot calculate tracks<br>
     * code = 22: points don't belong to a graph<br>
     * code = 23: cannot convert between level positions<br>
     * code = 24: behaviour error<br>
     * code = 25: cannot save debug data<br>
     * code = 26: duplicate measurements<br>
     * code = 27: cannot find route<br>
     * code = 28: cannot save map<br>
     * code = 29: invalid wifi parameters<br>
     * code = 30: too many modules<br>
     * code = 31: bad navigation position<br>
     */
    public int      errorCode     = 0;

    /** 
     * Measurement time label (in milliseconds from 1970/1/1 00:00).
     */
    public long     timeLabel     = 0;

    /** 
     * Scheduled to be posted message (application side).
     */
    public String   postMessage   = "";

    /** 
     * Calculated device paths
     */
    public List<DevicePath> paths    = null;

    /**
     * List of zones, which device currently belongs to.
     */
    public List<ZoneInfo> zones      = null;

    /**
     * Constructor from default
     */
    public DeviceInfo() {}

    /**
     * Constructor from other class
     * @param src Input DeviceInfo
     */
    public DeviceInfo(DeviceInfo src)
    {
        // Deep copy: strings, every path and every zone are cloned. A null id or postMessage in
        // src throws NullPointerException.
        id          = new String(src.id);
        location    = src.location;
        subLocation = src.subLocation;
        x           = src.x;
        y           = src.y;
        r           = src.r;
        azimuth     = src.azimuth;
        stepLength  = src.stepLength;
        stepCount   = src.stepCount;
        errorCode   = src.errorCode;
        timeLabel   = src.timeLabel;
        postMessage = new String(src.postMessage);
        // A null paths or zones in src stays null in the copy. Null and an empty list therefore
        // remain distinct after copying.
        if (src.paths != null)
        {
            paths = new ArrayList<DevicePath>();
            for (int i = 0; i < src.paths.size(); ++i)
                paths.add(new DevicePath(src.paths.get(i)));
        }
        if (src.zones != null)
        {
            zones = new ArrayList<ZoneInfo>();
            for (int i = 0; i < src.zones.size(); ++i)
                zones.add(new ZoneInfo(src.zones.get(i)));
        }
    }
}
