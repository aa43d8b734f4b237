/*
 * Describes a zone by id, name and timeout in seconds, and copies another zone field by field.
 */
package com.obtebex.naviginesdk;

/**
 * This class contains Zone data.<br>
 *
 */
public class ZoneInfo
{
    /**
     * Zone identifier.<br>
     *<br>
     */
    public int id = 0;

    /**
     * Zone name.<br>
     *<br>
     */
    public String name = "";

    /**
     * Zone timeout (in seconds).<br>
     */
    public int timeout = 0;

    /**
     * Constructor of class with default parameters.
     */
    public ZoneInfo() {}

    /**
     * Constructor of copy.
     *
     * @param src ZoneInfo instance
     */
    public ZoneInfo(ZoneInfo src)
    {
        id          = src.id;
        // A separate String object for the copy; a null src.name throws NullPointerException.
        name        = new String(src.name);
        timeout     = src.timeout;
    }
}
