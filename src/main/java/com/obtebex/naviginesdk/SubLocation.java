/*
 * Describes one sublocation, meaning its size and its beacons, measured points and venues, and can
 * copy another one together with every list element.
 */
package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains SubLocation description.<br>
 *
 */
public class SubLocation
{
    /**
     * SubLocation identifier.<br>
     *<br>
     */
    public int id = 0;

    /**
     * SubLocation width (in meters).<br>
     */
    public float width = 0.0F;

    /**
     * SubLocation height (in meters).<br>
     */
    public float height = 0.0F;

    /**
     * List of Beacons.<br>
     */
    public List<Beacon> beacons = new ArrayList<Beacon>();

    /**
     * List of measured Points.<br>
     */
    public List<LocationPoint> points = new ArrayList<LocationPoint>();

    /**
     * List of Venues.<br>
     */
    public List<Venue> venues = new ArrayList<Venue>();

    /**
     * Constructor of class with default parameters.
     */
    public SubLocation() {}

    /**
     * Constructor of copy.
     *
     * @param src SubLocation instance
     */
    public SubLocation(SubLocation src)
    {
        id          = src.id;
        width       = src.width;
        height      = src.height;
        // Each element goes through its own copying constructor, so the copy's lists hold new
        // objects, and adding to or removing from them leaves src untouched; src and its three
        // lists must be non-null.
        for (int i = 0; i < src.beacons.size(); ++i)
            beacons.add(new Beacon(src.beacons.get(i)));
        for (int i = 0; i < src.points.size(); ++i)
            points.add(new LocationPoint(src.points.get(i)));
        for (int i = 0; i < src.venues.size(); ++i)
            venues.add(new Venue(src.venues.get(i)));
    }
}
