/*
 * Runs the SDK inside an Android service: each start command initializes it through ObtebexManager
 * while ObtebexManager.Navigation is null, and destruction finishes it. A static reference to the
 * running instance lets other code ask whether it runs and request a stop.
 */
package com.obtebex.navigation_service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service running Obtebex SDK.<br>
 * On start it initializes the SDK with the stored user hash and server url; when destroyed it finishes the SDK.<br>
 */
public class NavigationService extends Service {
    /** The running service, null when it does not run<br> */
    private static NavigationService mService = null;

    /**
     * Checks whether the service runs
     * @return true from onCreate until onDestroy
     */
    public static synchronized boolean isStarted() {
        return mService != null;
    }

    /**
     * Asks the running service to stop
     */
    public static synchronized void requestToStop() {
        if (mService != null) mService.stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Locks the same class monitor as the static synchronized methods, so isStarted and
        // requestToStop see this assignment consistently.
        synchronized (NavigationService.class) {
            mService = this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ObtebexManager.Navigation == null)
            ObtebexManager.initialize(getApplication(), ObtebexManager.getUserHash(this), ObtebexManager.getServerUrl(this));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Finishing comes before mService is cleared, so isStarted stays true until finish
        // returns.
        ObtebexManager.finish();
        synchronized (NavigationService.class) {
            mService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
