/*
 * Collects accelerometer, magnetic field, gyroscope and GPS readings on a private Looper thread.
 * It derives an orientation from the accelerometer and magnetic vectors and keeps a rolling list
 * of SensorResult entries that covers about the last ten seconds. The constructor blocks until run
 * has created mHandler, because both kinds of listener are registered with that Handler's Looper.
 * Callbacks on the Looper thread and the getters and setters on caller threads all lock
 * ObtebexSDK.class, so one monitor, shared with the rest of the SDK, guards the latest vectors and
 * the result list. terminate unregisters everything before it quits the Looper.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This thread listens to the motion sensors and GPS on its own Looper and keeps the recent readings.<br>
 * It starts itself when created; {@link #terminate} ends it.<br>
 *
 */
public class SensorThread extends Thread
{
    public static final String TAG          = "OBTEBEX_SDK.SensorThread";
    /**
     * addResult drops readings stamped more than this many milliseconds before the newest one, so
     * getSensorResults can reach back at most about 10 s.
     */
    public static final int STORAGE_TIMEOUT = 10000; // 10 sec

    private SensorManager        mSensorManager   = null;
    private LocationManager      mLocationManager = null;
    /**
     * Guards only the hand-off of mHandler from run to the constructor; the reading state uses
     * ObtebexSDK.class instead.
     */
    private final Object         mLock            = new Object();
    private Handler              mHandler         = null;
    /**
     * These two flags make repeated enable or disable calls no-ops.
     */
    private boolean              mSensorsEnabled  = false;
    private boolean              mGpsEnabled      = false;
    /**
     * Set by the first accelerometer or magnetic reading and never cleared here, so an orientation
     * can combine one fresh vector with the other sensor's last stored value.
     */
    private boolean              mHasAccel        = false;
    private boolean              mHasMagnet       = false;
    private float[]              mAccel           = new float[3];
    private float[]              mMagnet          = new float[3];
    private float[]              mGyro            = new float[3];
    private float[]              mOrient          = new float[3];
    /**
     * Latitude, longitude, altitude and accuracy, replaced by a new array on each fix.
     */
    private double[]             mLocation        = new double[4];
    /**
     * Kept in arrival order, oldest first, which the trimming loop in addResult relies on.
     */
    private List<SensorResult>   mSensorResults   = new ArrayList<SensorResult>();

    private SensorEventListener mSensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // Runs on this thread's Looper, because setSensorsEnabled registers the listener with
            // mHandler.
            onSensor(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    private LocationListener mLocationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(android.location.Location location)
        {
            // Taken before the lock, so time spent waiting for ObtebexSDK.class is not added to
            // the stamp.
            final long timeNow = ObtebexSDK.currentTimeMillis();
            synchronized (ObtebexSDK.class)
            {
                mLocation = new double[] { location.getLatitude(), location.getLongitude(),
                                           location.getAltitude(), location.getAccuracy() };
                // All four values are used here, while motion readings leave values[3] at 0.
                addResult(105, new float[] { (float)mLocation[0], (float)mLocation[1], (float)mLocation[2], (float)mLocation[3] }, timeNow);
            }
        }
    };

    public SensorThread(Context context)
    {
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Runs run() on the new thread; the loop below waits for its notifyAll.
        super.start();
        // Wait for the Looper: the listeners are registered with it
        synchronized (mLock)
        {
            // Testing mHandler in a loop covers both a notifyAll that came before this wait and a
            // wakeup without one.
            while (mHandler == null)
                try { mLock.wait(); } catch (InterruptedException e) {}
        }
    }

    public void terminate()
    {
        synchronized (ObtebexSDK.class)
        {
            // Listeners are removed while the Looper still runs; quit then ends Looper.loop in
            // run, which logs and lets the thread exit.
            setSensorsEnabled(false);
            setGpsEnabled(false);
            mHandler.getLooper().quit();
        }
    }

    public void run()
    {
        // prepare must come before new Handler(), which binds to the calling thread's Looper.
        Looper.prepare();
        synchronized (mLock)
        {
            mHandler = new Handler();
            mLock.notifyAll();
        }
        // Blocks here, delivering sensor and location callbacks, until terminate quits the Looper.
        Looper.loop();
        Logger.d(TAG, 2, "Stopped");
    }

    private void onSensor(SensorEvent event)
    {
        final long timeNow = ObtebexSDK.currentTimeMillis();
        synchronized (ObtebexSDK.class)
        {
            // Accelerometer and magnetic readings break out to the orientation step below; all
            // other types return.
            switch (event.sensor.getType())
            {
            case Sensor.TYPE_ACCELEROMETER:
                // Copies x, y, z into the kept vector; addResult copies them again, so later
                // updates of mAccel don't change stored results.
                System.arraycopy(event.values, 0, mAccel, 0, 3);
                mHasAccel = true;
                addResult(101, mAccel, timeNow);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mMagnet, 0, 3);
                mHasMagnet = true;
                addResult(102, mMagnet, timeNow);
                break;
            case Sensor.TYPE_GYROSCOPE:
                System.arraycopy(event.values, 0, mGyro, 0, 3);
                addResult(103, mGyro, timeNow);
                // Gyroscope readings don't feed the orientation, so this returns instead of
                // breaking.
                return;
            default:
                return;
            }

            // Orientation from accelerometer and magnetic field: azimuth (0..360), pitch, roll in degrees
            float[] R = new float[9];
            float[] angles = new float[3];
            // Without both vectors, or when getRotationMatrix reports failure, no orientation
            // reading is added.
            if (!mHasAccel || !mHasMagnet || !SensorManager.getRotationMatrix(R, null, mAccel, mMagnet))
                return;
            SensorManager.getOrientation(R, angles);
            // Azimuth comes back in radians in -π..π; adding 360 and taking the remainder maps
            // -90° to 270° and leaves 90° at 90°.
            mOrient[0] = ((float)Math.toDegrees(angles[0]) + 360.0F) % 360.0F;
            mOrient[1] = (float)Math.toDegrees(angles[1]);
            mOrient[2] = (float)Math.toDegrees(angles[2]);
            addResult(104, mOrient, timeNow);
        }
    }

    private void addResult(int type, float[] values, long time)
    {
        SensorResult result = new SensorResult();
        result.type = type;
        // Motion vectors fill three of the four slots and a GPS fix fills all four; the rest stay
        // 0.
        System.arraycopy(values, 0, result.values, 0, values.length);
        result.time = time;
        // The new entry's time equals time, so the trimming loop always stops at it and never
        // empties the list; with time 25000, entries stamped before 15000 are removed.
        mSensorResults.add(result);
        // Drop old readings
        while (mSensorResults.get(0).time < time - STORAGE_TIMEOUT)
            mSensorResults.remove(0);
    }

    public boolean isGpsProviderEnabled()
    {
        // Not locked; reports whether the system GPS provider is on, whether or not this thread
        // asked for updates.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void setSensorsEnabled(boolean enabled)
    {
        synchronized (ObtebexSDK.class)
        {
            // Same state again returns early, so terminate can call this even when sensors were
            // never started.
            if (enabled == mSensorsEnabled)
                return;
            mSensorsEnabled = enabled;
            Logger.d(TAG, 2, (enabled ? "Starting" : "Stopping") + " sensors");
            if (!enabled)
            {
                // Without a sensor argument this drops all three registrations at once.
                mSensorManager.unregisterListener(mSensorListener);
                return;
            }
            int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE };
            for (int type : types)
            {
                Sensor sensor = mSensorManager.getDefaultSensor(type);
                // A missing sensor is null and is skipped, so a device without a gyroscope
                // produces no 103 readings; the ones present deliver at game rate on this thread's
                // Handler.
                if (sensor != null)
                    mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME, mHandler);
            }
        }
    }

    public void setGpsEnabled(boolean enabled)
    {
        synchronized (ObtebexSDK.class)
        {
            if (enabled == mGpsEnabled)
                return;
            mGpsEnabled = enabled;
            Logger.d(TAG, 2, (enabled ? "Starting" : "Stopping") + " GPS");
            try
            {
                // Asks for fixes at most every 1000 ms with no minimum distance, delivered on this
                // thread's Looper.
                if (enabled)
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, mHandler.getLooper());
                else
                    mLocationManager.removeUpdates(mLocationListener);
            }
            catch (Throwable ex)
            {
                // No location permission
                Logger.d(TAG, 1, Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Readings since fromTime (in milliseconds).
     */
    public List<SensorResult> getSensorResults(long fromTime)
    {
        synchronized (ObtebexSDK.class)
        {
            // A new list holding the same SensorResult objects as the store; older entries are
            // already trimmed, so an early fromTime returns everything kept.
            List<SensorResult> results = new ArrayList<SensorResult>();
            for (SensorResult result : mSensorResults)
                if (result.time >= fromTime)
                    results.add(result);
            return results;
        }
    }

    public int getSensorResultsNumber()
    {
        synchronized (ObtebexSDK.class)
        {
            return mSensorResults.size();
        }
    }

    public float[] getAccelVector()
    {
        // Clones so the caller gets a snapshot that later readings won't change.
        synchronized (ObtebexSDK.class) { return mAccel.clone(); }
    }

    public float[] getMagnetVector()
    {
        synchronized (ObtebexSDK.class) { return mMagnet.clone(); }
    }

    public float[] getGyroVector()
    {
        synchronized (ObtebexSDK.class) { return mGyro.clone(); }
    }

    public float[] getOrientVector()
    {
        synchronized (ObtebexSDK.class) { return mOrient.clone(); }
    }

    public double[] getLocationVector()
    {
        synchronized (ObtebexSDK.class) { return mLocation.clone(); }
    }
}
