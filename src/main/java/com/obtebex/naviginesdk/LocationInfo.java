package com.obtebex.naviginesdk;

/**
 * Class, which contains location description.<br>
 *<br>
 *
 */
public class LocationInfo
{
    /**
     * LocationID.<br>
     */
    public int id = 0;

    /**
     * Version.<br>
     */
    public int version = 0;

    /**
     * Title.<br>
     */
    public String title = "";

    /**
     * Description.<br>
     */
    public String description = "";

    /**
     * Constructor from default.
     */
    public LocationInfo() {}

    /**
     * Constructor from other class.
     * 
     * @param src Input LocationInfo
     */
    public LocationInfo(LocationInfo src)
    {
        // Deep copy. A null title or description in src throws NullPointerException.
        id              = src.id;
        version         = src.version;
        title           = new String(src.title);
        description     = new String(src.description);
    }
}
