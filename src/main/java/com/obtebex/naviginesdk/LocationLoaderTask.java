package com.obtebex.naviginesdk;

import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask class, which loads Location using method {@link ObtebexSDK#loadLocation}.
 *<br>
 */
class LocationLoaderTask extends AsyncTask<Void, Void, Boolean>
{
    private Context mContext = null;
    private String  mUserHash = null;
    private String  mServerUrl = null;
    private String  mErrorMsg = null;
    private String  mLocation = "";
    private int     mTimeout = Default.LOCATION_LOADER_TIMEOUT;

    /**
     * Constructor of class.
     * @param context context of the current activity/service
     * @param userHash - user hash
     * @param serverUrl - server url
     * @param location - location ID (number) or Alias (string)
     */
    public LocationLoaderTask(Context context, String userHash, String serverUrl, String location)
    {
        // The application context is kept so the background task does not hold an Activity alive.
        mContext   = context.getApplicationContext();
        mUserHash  = userHash;
        mServerUrl = serverUrl;
        mLocation  = location;
    }
    
    /**
     * Constructor of class.
     * @param context context of the current activity/service
     * @param userHash - user hash
     * @param serverUrl - server url
     * @param locationId - unique location id
     */
    public LocationLoaderTask(Context context, String userHash, String serverUrl, int locationId)
    {
        mContext   = context.getApplicationContext();
        mUserHash  = userHash;
        mServerUrl = serverUrl;
        // A numeric id is passed as "#" plus the id, e.g. 42 becomes "#42", through the same
        // loadLocation call used for aliases.
        mLocation  = "#" + locationId;
    }

    /**
     * Sets timeout to download location configuration
     * @param timeout - timeout in seconds, default is 30
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    protected Boolean doInBackground(Void... args)
    {
        // An empty location fails before any SDK initialization or download is attempted.
        if (mLocation.length() == 0)
        {
            mErrorMsg = "Location is not specified!";
            return Boolean.FALSE;
        }
        // Each run initializes the SDK with this task's user hash and server URL before loading.
        if (!ObtebexSDK.initialize(mContext, mUserHash, mServerUrl))
        {
            mErrorMsg = "Error initializing ObtebexSDK! It seems that your device is not supported yet";
            return Boolean.FALSE;
        }
        // Waits up to mTimeout seconds, which is 30 unless setTimeout is called before the task
        // executes.
        if (!ObtebexSDK.loadLocation(mLocation, mTimeout))
        {
            mErrorMsg = "Error downloading location " + mLocation + "! Please, try again later or contact technical support";
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    protected void onPostExecute(final Boolean result)
    {
        if (!result) Logger.d(NavigationHelper.TAG, 1, mErrorMsg);
    }
}
