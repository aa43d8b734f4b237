/*
 * Shared helpers for the tests. zipLocation packs a sample location folder into an archive that
 * loadLocation accepts. feedBeacon builds an iBeacon scan result and hands it to every LE scan
 * callback the SDK registered. waitFor polls a condition while running the main looper's queued
 * tasks, so that work the SDK posts to the main thread gets done under Robolectric.
 */
package com.obtebex.naviginesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Shared helpers of the tests: the sample location as an archive, iBeacon frames through the
 * LE scanner's shadow, and waiting on the SDK's own threads.
 */
public class TestSupport
{
    /**
     * Every frame that feedBeacon builds carries this UUID.
     */
    public static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    /** Zips the folder stubs/locations/NAME into dir/NAME.zip and gives its path. */
    public static String zipLocation(File dir, String name) throws Exception
    {
        File zip = new File(dir, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            for (File f : new File("stubs/locations", name).listFiles())
            {
                // Entries take the bare file names with no folder prefix, so the files sit at the
                // archive root.
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        return zip.getPath();
    }

    /** Polls cond every 50 ms, running the main looper's tasks, for up to ms; fails when it never holds. */
    public static void waitFor(String what, long ms, BooleanSupplier cond) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that became true during the
        // last sleep still passes.
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    /** Hands an iBeacon frame (UUID above, major, minor, tx power -59) to every running LE scan. */
    public static void feedBeacon(int major, int minor, int rssi)
    {
        // 9 header bytes, 16 of UUID, 2 of major, 2 of minor and 1 of tx power fill the 30 bytes
        // exactly.
        ByteBuffer b = ByteBuffer.allocate(30);
        b.put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        java.util.UUID u = java.util.UUID.fromString(UUID);
        b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        b.putShort((short) major).putShort((short) minor).put((byte) -59);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The address comes from the low bytes of major and minor, so each beacon looks like its
        // own device. For example, major 100 and minor 1 give 00:11:22:33:64:01.
        String address = String.format("00:11:22:33:%02X:%02X", major & 0xFF, minor & 0xFF);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(b.array()),
                rssi, SystemClock.elapsedRealtimeNanos());
        // The callbacks are called directly on the calling thread, so the SDK has the result
        // before feedBeacon returns.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, result);
    }
}
