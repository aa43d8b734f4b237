package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class, which contains location description.<br>
 *<br>
 *
 */
public class Location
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
     * Is Location modified locally?<br>
     */
    public boolean modified = false;

    /**
     * Title.<br>
     */
    public String name = "";


    public String archiveFile = "";

    /**
     * List of SubLocations.<br>
     */
    public List<SubLocation> subLocations = new ArrayList<SubLocation>();

    /**
     * Array of user defined parameters.<br>
     *<br>
     * The structure of this array is as follows:<br>
     *<br>
     * MP[section + "." + key] = value<br>
     */
    public Map<String, String> MP = new TreeMap<String, String>();

    /**
     * Constructor of class with default parameters.
     */
    public Location()
    {
    }

    /**
     * Copy constructor.
     */
    public Location(Location source)
    {
        id          = source.id;
        version     = source.version;
        modified    = source.modified;
        name        = new String(source.name);
        archiveFile = new String(source.archiveFile);

        // Deep copy of sub-locations and of every MP entry. MP stays a TreeMap ordered by key, and
        // a null name or archiveFile in source throws NullPointerException.
        subLocations = new ArrayList<SubLocation>();
        for (int i = 0; i < source.subLocations.size(); ++i)
            subLocations.add(new SubLocation(source.subLocations.get(i)));

        for (Map.Entry<String, String> entry: source.MP.entrySet())
            MP.put(new String(entry.getKey()), new String(entry.getValue()));
    }

    /**
     * Get SubLocation by unique id.
     */
    public SubLocation getSubLocation(int subLocationId)
    {
        // Linear search that returns the first sub-location with this id. Callers must handle null
        // when none matches.
        for (int i = 0; i < subLocations.size(); ++i)
            if (subLocations.get(i).id == subLocationId) return subLocations.get(i);
        return null;
    }

    /**
     * Get Location parameter.
     *
     * @param section Section name
     * @param key Variable name
     * @return Value of variable or null if it is not found
     */
    public String getParameter(String section, String key)
    {
        // Example: section "map", key "scale" gives "map.scale". Dots inside names can collide:
        // ("a.b","c") and ("a","b.c") both give "a.b.c".
        String complexKey = section + "." + key;
        return MP.get(complexKey);
    }
}
