/*
 * Collects radio measurements on its own thread. A loop wakes every SLEEP_TIMEOUT ms, requests a
 * Wi-Fi scan at most every WIFI_SCAN_TIMEOUT, keeps one Bluetooth LE scan running as the flags and
 * radio state allow, and drops results older than STORAGE_TIMEOUT. Wi-Fi results arrive through a
 * broadcast receiver and LE results through a scan callback; both append WScanResult entries to
 * one list guarded by the ObtebexSDK.class lock, which getScanResults and getRecentSignals read.
 * iBeacon sightings are also broadcast as BEACON_DETECTED intents, and both scans stay off until
 * their set...ScanEnabled method is called.
 */
package com.obtebex.naviginesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * This thread scans Wi-Fi access points and Bluetooth LE devices (iBeacons among them)
 * and keeps the recent results.<br>
 * It starts itself when created; {@link #terminate} ends it.<br>
 *
 */
public class MeasureThread extends Thread
{
    public static final String TAG              = "OBTEBEX_SDK.MeasureThread";
    public static final String BEACON_DETECTED  = "com.obtebex.naviginesdk.BEACON_DETECTED";
    public static final int STORAGE_TIMEOUT     = 10000; // 10 sec
    public static final int WIFI_SCAN_TIMEOUT   = 2000;  // 2 sec
    public static final int SLEEP_TIMEOUT       = 100;   // 100 ms

    private Context              mContext            = null;
    private WifiManager          mWifiManager        = null;
    private BluetoothAdapter     mBluetoothAdapter   = null;
    private ConnectivityManager  mConnectivityManager = null;
    private BluetoothLeScanner   mScanner            = null; // Non-null while LE scan runs
    private volatile boolean     mStopFlag           = false;
    private volatile boolean     mWifiScanEnabled    = false;
    private volatile boolean     mBluetoothScanEnabled = false;
    private long                 mWifiScanTime       = 0;
    /**
     * Entries are appended in arrival order, stamped with the current time, so times ascend along
     * the list; the pruning in run relies on this and removes from the front only.
     */
    private List<WScanResult>    mScanResults        = new ArrayList<WScanResult>();

    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without EXTRA_RESULTS_UPDATED counts as updated because of the default
            // true; results are ignored while Wi-Fi scanning is off.
            if (!mWifiScanEnabled || !intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
                return;
            final long timeNow = ObtebexSDK.currentTimeMillis();
            List<android.net.wifi.ScanResult> results = mWifiManager.getScanResults();
            // The receiver runs on the main thread rather than on this thread, so the shared list
            // is touched only under the lock.
            synchronized (ObtebexSDK.class)
            {
                for (android.net.wifi.ScanResult result : results)
                {
                    // Only access points accepted by FilterAP.filter are kept; each kept entry
                    // gets type 1 and the receive time rather than the time the access point was
                    // seen.
                    if (!FilterAP.filter(result.SSID, result.BSSID))
                        continue;
                    WScanResult scan = new WScanResult();
                    scan.type      = 1;
                    scan.BSSID     = result.BSSID;
                    scan.level     = result.level;
                    scan.frequency = result.frequency;
                    scan.time      = timeNow;
                    mScanResults.add(scan);
                }
            }
        }
    };

    private ScanCallback mScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            onDevice(result);
        }
    };

    public MeasureThread(Context context)
    {
        mContext = context;
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The thread starts from the constructor, so callers never call start themselves and all
        // fields above are set before run begins.
        super.start();
    }

    public void terminate()
    {
        mStopFlag = true;
    }

    public void run()
    {
        // Registered here and unregistered after the loop, so the receiver lives exactly as long
        // as the loop.
        mContext.registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        while (!mStopFlag)
        {
            final long timeNow = ObtebexSDK.currentTimeMillis();

            // Wi-Fi: a new scan every WIFI_SCAN_TIMEOUT, results come with SCAN_RESULTS_AVAILABLE
            try
            {
                // mWifiScanTime starts at 0, so the first pass requests a scan at once; afterwards
                // a pass requests one when at least WIFI_SCAN_TIMEOUT has passed, so with 100 ms
                // passes scans come about 2 s apart.
                if (mWifiScanEnabled && isWifiEnabled() && timeNow - mWifiScanTime >= WIFI_SCAN_TIMEOUT)
                {
                    mWifiScanTime = timeNow;
                    mWifiManager.startScan();
                }
            }
            catch (Throwable ex)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(ex));
            }

            // Bluetooth: follows the radio state too
            updateBluetoothScan();

            // Drop old results
            synchronized (ObtebexSDK.class)
            {
                // Example: at timeNow 50000, entries with a time below 40000 are removed.
                while (!mScanResults.isEmpty() && mScanResults.get(0).time < timeNow - STORAGE_TIMEOUT)
                    mScanResults.remove(0);
            }
            try { Thread.sleep(SLEEP_TIMEOUT); } catch (Throwable e) {}
        }
        // Clearing the flag before the call makes updateBluetoothScan stop a running LE scan.
        mBluetoothScanEnabled = false;
        updateBluetoothScan();
        mContext.unregisterReceiver(mWifiReceiver);
        Logger.d(TAG, 2, "Stopped");
    }

    // One LE scan runs while Bluetooth scan is on and the radio is on
    private void updateBluetoothScan()
    {
        synchronized (ObtebexSDK.class)
        {
            try
            {
                // The scan runs only when both the flag and the radio are on; mScanner records
                // whether it runs, so repeated calls with no change do nothing.
                final boolean bluetoothScan = mBluetoothScanEnabled && isBluetoothEnabled();
                if (bluetoothScan && mScanner == null)
                {
                    Logger.d(TAG, 2, "Starting Bluetooth LE scan");
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    mScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    mScanner.startScan(null, settings, mScanCallback);
                }
                else if (!bluetoothScan && mScanner != null)
                {
                    Logger.d(TAG, 2, "Stopping Bluetooth LE scan");
                    // mScanner is cleared before stopScan, so the state reads as stopped even if
                    // stopScan throws.
                    BluetoothLeScanner scanner = mScanner;
                    mScanner = null;
                    scanner.stopScan(mScanCallback);
                }
            }
            catch (Throwable ex)
            {
                Logger.d(TAG, 1, Log.getStackTraceString(ex));
            }
        }
    }

    private void onDevice(ScanResult result)
    {
        final long timeNow = ObtebexSDK.currentTimeMillis();
        WScanResult scan = new WScanResult();
        scan.level = result.getRssi();
        scan.time  = timeNow;

        // iBeacon: Apple manufacturer data 02 15, UUID (16), major (2), minor (2), tx power (1)
        ScanRecord record = result.getScanRecord();
        byte[] data = (record == null) ? null : record.getManufacturerSpecificData(0x004C);
        // At least 23 bytes are needed: the two prefix bytes plus 21 bytes of UUID, major, minor
        // and tx power; shorter data or another prefix falls to the generic branch.
        if (data != null && data.length >= 23 && data[0] == 0x02 && data[1] == 0x15)
        {
            // The buffer starts at offset 2 with limit 23, so the reads run in order: two longs
            // for the UUID, two shorts, then one byte, all big-endian.
            ByteBuffer buf = ByteBuffer.wrap(data, 2, 21);
            String uuid = new UUID(buf.getLong(), buf.getLong()).toString().toUpperCase(Locale.ENGLISH);
            // Masking turns the signed short into 0..65535; for example, bytes FF FE read as -2
            // and become 65534.
            int major = buf.getShort() & 0xFFFF;
            int minor = buf.getShort() & 0xFFFF;
            scan.type     = 3;
            scan.power    = buf.get();
            scan.BSSID    = String.format(Locale.ENGLISH, "(%s,%d,%d)", uuid, major, minor);
            // Distance grows tenfold for every 20 dB that RSSI falls below tx power: power -59 and
            // level -65 give 10^(6/20), about 2.0.
            scan.distance = (float)Math.pow(10.0, (scan.power - scan.level) / 20.0);

            // Receivers get the beacon fields under these extra names; rssi and distance are sent
            // as floats.
            Intent intent = new Intent(BEACON_DETECTED);
            intent.putExtra("beacon_uuid", uuid);
            intent.putExtra("beacon_major", major);
            intent.putExtra("beacon_minor", minor);
            intent.putExtra("beacon_rssi", (float)scan.level);
            intent.putExtra("beacon_distance", scan.distance);
            mContext.sendBroadcast(intent);
        }
        else
        {
            scan.type  = 2;
            scan.BSSID = result.getDevice().getAddress();
        }

        synchronized (ObtebexSDK.class)
        {
            mScanResults.add(scan);
        }
    }

    public boolean isWifiEnabled()
    {
        return mWifiManager.isWifiEnabled();
    }

    public boolean isBluetoothEnabled()
    {
        // A device without Bluetooth has a null default adapter and reports false here.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isMobileNetworkEnabled()
    {
        NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    public void setWifiEnabled(boolean enabled)
    {
        mWifiManager.setWifiEnabled(enabled);
    }

    public void setBluetoothEnabled(boolean enabled)
    {
        if (mBluetoothAdapter == null)
            return;
        if (enabled)
            mBluetoothAdapter.enable();
        else
            mBluetoothAdapter.disable();
    }

    public void setWifiScanEnabled(boolean enabled)
    {
        mWifiScanEnabled = enabled;
    }

    public void setBluetoothScanEnabled(boolean enabled)
    {
        mBluetoothScanEnabled = enabled;
        updateBluetoothScan();
    }

    /**
     * Results seen since fromTime (in milliseconds).
     */
    public List<WScanResult> getScanResults(long fromTime)
    {
        synchronized (ObtebexSDK.class)
        {
            // Returns a new list, so callers may iterate it without the lock; the WScanResult
            // objects are the same ones held in the stored list.
            List<WScanResult> results = new ArrayList<WScanResult>();
            for (WScanResult scan : mScanResults)
                if (scan.time >= fromTime)
                    results.add(scan);
            return results;
        }
    }

    public int getScanResultsNumber()
    {
        synchronized (ObtebexSDK.class)
        {
            return mScanResults.size();
        }
    }

    /**
     * The newest signal level of each bssid kept (last 10 seconds).
     */
    public Map<String, String> getRecentSignals()
    {
        return getRecentSignals(STORAGE_TIMEOUT / 1000);
    }

    /**
     * The newest signal level of each bssid seen in the last nsecs seconds.
     */
    public Map<String, String> getRecentSignals(int nsecs)
    {
        Map<String, String> signals = new TreeMap<String, String>();
        // The list is in time order, so a later entry for the same BSSID overwrites an earlier one
        // and the newest level wins. The 1000L factor keeps the millisecond product in long
        // arithmetic.
        for (WScanResult scan : getScanResults(ObtebexSDK.currentTimeMillis() - nsecs * 1000L))
            signals.put(scan.BSSID, Integer.toString(scan.level));
        return signals;
    }
}
