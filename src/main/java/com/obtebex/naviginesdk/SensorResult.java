package com.obtebex.naviginesdk;

/**
 * This class contains one sensor reading.<br>
 *
 */
public class SensorResult
{
    /**
     * Sensor type:<br>
     * 101 = accelerometer (x, y, z)<br>
     * 102 = magnetic field (x, y, z)<br>
     * 103 = gyroscope (x, y, z)<br>
     * 104 = orientation (azimuth, pitch, roll in degrees)<br>
     * 105 = GPS location (latitude, longitude, altitude, accuracy)<br>
     */
    public int type = 0;

    /**
     * Sensor values (unused values are 0).<br>
     */
    public float[] values = new float[4];

    /**
     * Time (in milliseconds, {@link ObtebexSDK#currentTimeMillis} clock) of the reading.<br>
     */
    public long time = 0;
}
