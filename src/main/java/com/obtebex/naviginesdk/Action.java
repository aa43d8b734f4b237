package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains Obtebex Action data.<br>
 *
 */
public class Action
{
    /**
     * Public Action ID.<br>
     *<br>
     */
    public int id = 0;

    /**
     * Action frequency.<br>
     *<br>
     */
    public int frequency = 0;

    /**
     * Action priority.<br>
     *<br>
     */
    public int priority = 0;

    /**
     * Is Action currently active.<br>
     *
     */
    public boolean active = false;

    /**
     * Action image.<br>
     */
    public String image = "";

    /**
     * Action title.<br>
     */
    public String title = "";

    /**
     * Action content.<br>
     */
    public String content = "";

    /**
     * Action Beacons.<br>
     */
    public List<Beacon> beacons = new ArrayList<Beacon>();

    /**
     * Constructor from default.<br>
     */
    public Action() {}

    /**
     * Constructor from other class.<br>
     *
     * @param src Input source instance.<br>
     */
    public Action(Action src)
    {
        // Deep copy: strings get new String objects and every beacon is cloned, so changing the
        // copy leaves src untouched. Null string fields in src throw NullPointerException.
        id          = src.id;
        frequency   = src.frequency;
        priority    = src.priority;
        active      = src.active;
        image       = new String(src.image);
        title       = new String(src.title);
        content     = new String(src.content);
        for (int i = 0; i < src.beacons.size(); ++i)
            beacons.add(new Beacon(src.beacons.get(i)));
    }
}
