package com.obtebex.naviginesdk;

/**
 * This class contains Point location data.<br>
 *
 */
public class LocationPoint
{
    /**
     * SubLocation identifier, inside which current point is located.<br>
     *<br>
     */
    public int subLocation = 0;

    /**
     * Horizontal coordinate (in meters) of Point location.<br>
     */
    public float x = 0.0F;

    /**
     * Vertical coordinate (in meters) of Point location.<br>
     */
    public float y = 0.0F;

    /**
     * Constructor of class with default parameters.
     */
    public LocationPoint() {}

    /**
     * Constructor.
     */
    public LocationPoint(int _subLocation, float _x, float _y)
    {
        subLocation = _subLocation;
        x = _x;
        y = _y;
    }

    /**
     * Constructor of copy.
     *
     * @param src LocationPoint instance
     */
    public LocationPoint(LocationPoint src)
    {
        // src must be non-null. DevicePath's copy constructor calls this for every array element.
        subLocation = src.subLocation;
        x           = src.x;
        y           = src.y;
    }
}
