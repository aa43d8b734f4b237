/*
 * Names a venue and places it at x, y in meters, with a copying constructor.
 */
package com.obtebex.naviginesdk;

/**
 * This class contains Venue data.<br>
 *
 */
public class Venue
{
    /**
     * Venue name.<br>
     *<br>
     */
    public String name = "";

    /**
     * Horizontal coordinate (in meters) of Venue.<br>
     */
    public float x = 0.0F;

    /**
     * Vertical coordinate (in meters) of Venue.<br>
     */
    public float y = 0.0F;

    /**
     * Constructor of class with default parameters.
     */
    public Venue() {}

    /**
     * Constructor of copy.
     *
     * @param src Venue instance
     */
    public Venue(Venue src)
    {
        // new String gives the copy its own String object; a null src.name throws
        // NullPointerException.
        name        = new String(src.name);
        x           = src.x;
        y           = src.y;
    }
}
