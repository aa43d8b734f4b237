package com.obtebex.naviginesdk;

/**
 * This class contains Obtebex Beacon data.<br>
 *
 */
public class Beacon
{
    /**
     * Public Beacon ID.<br>
     *<br>
     */
    public int id = 0;

    /**
     * Beacon major.<br>
     *<br>
     */
    public int major = 0;

    /**
     * Beacon minor.<br>
     *<br>
     */
    public int minor = 0;

    /**
     * Beacon uuid.<br>
     *<br>
     */
    public String uuid = "";

    /**
     * Beacon power (TX).<br>
     *<br>
     */
    public int power = 0;

    /**
     * Beacon battery.<br>
     *
     */
    public int battery = 0;

    /**
     * Constructor of class with default parameters.
     */
    public Beacon() {}

    /**
     * Constructor of copy.
     *
     * @param src Input Beacon data.<br>
     */
    public Beacon(Beacon src)
    {
        // Deep copy with a new uuid String. A null src or a null src.uuid throws
        // NullPointerException.
        id          = src.id;
        major       = src.major;
        minor       = src.minor;
        uuid        = new String(src.uuid);
        power       = src.power;
        battery     = src.battery;
    }
}
