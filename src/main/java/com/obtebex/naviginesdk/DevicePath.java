package com.obtebex.naviginesdk;

/**
 * This class contains calculated Device Path and its length.<br>
 *
 */
public class DevicePath
{
    /**
     * Actual path points.<br>
     *<br>
     */
    public LocationPoint[] path = null;

    /**
     * Path length.<br>
     *<br>
     */
    public float length = 0.0f;

    /**
     * Constructor of class with default parameters.
     */
    public DevicePath() {}

    /**
     * Constructor of class with path size.
     * @param size path size
     */
    public DevicePath(int size)
    {
        // All slots start as null and each must be filled before the path is copied. The copy
        // constructor dereferences every element.
        path = new LocationPoint[size];
    }

    /**
     * Constructor of copy.
     *
     * @param src DevicePath instance
     */
    public DevicePath(DevicePath src)
    {
        length = src.length;
        // A null path stays null in the copy. Otherwise every point is cloned into an array of the
        // same length.
        if (src.path != null) {
            path = new LocationPoint[src.path.length];
            for (int i = 0; i < src.path.length; ++i)
                path[i] = new LocationPoint(src.path[i]);
        }
    }
}
