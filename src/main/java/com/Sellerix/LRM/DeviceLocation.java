/*
 * Streams the device's fused location to native code while started. start first checks
 * fine-location permission: if it is missing, it asks the activity for it and returns. Otherwise
 * it creates a LocationEventListener, which checks Play Services, builds a one-second
 * high-accuracy request and a GoogleApiClient, and connects. onConnected subscribes to updates and
 * reports the last known fix. stop tears the listener down and clears its back-reference, which
 * turns late callbacks into no-ops, while failed connections retry every 5 seconds through one
 * shared timer.
 */
package com.Sellerix.LRM;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

//--[DeviceLocation]--------------------------------------------------------------------------------
//--[DeviceLocation]--------------------------------------------------------------------------------
//--[DeviceLocation]--------------------------------------------------------------------------------
public class DeviceLocation
{

    /**
     * If getActivity throws, m_activity stays null; later calls that use it then fail inside their
     * own try blocks and are only logged.
     */
    public DeviceLocation ()
    {
        try
        {
            m_activity = LRMActivity.getActivity();
        }
        catch (Exception e)
        {
            Log.w(TAG, "DeviceLocation -> exception: " + e);
        }
    }

    private static final String      TAG = "LRM::DeviceLocation";

    //--[start]------------------------------------------------------------------------------------
    public void start ()
    {
        //-- Stop first.
        stop();

        // If the permission check itself throws, start logs it and goes on to create the listener
        // anyway.
        try
        {
            //-- Without fine location permission, ask for it and do not start.
            if(    ContextCompat.checkSelfPermission(m_activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            {
                // Nothing in this class starts again after permission is granted, so start must be
                // called once more at that point.
                m_activity.askForLocationPermissionsIfNeeded();
                return;
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "DeviceLocation: start permissions" + " -> exception: " + e + ", continuing");
        }

        try
        {
            // A new listener is made on every start; stop at the top has already torn down the
            // previous one.
            m_listener = new LocationEventListener(this);
            m_listener.start();
        }
        catch (Exception e)
        {
            Log.w(TAG, "DeviceLocation start" + " -> exception: " + e);
        }
    }


    //--[stop]-------------------------------------------------------------------------------------
    public void stop ()
    {
        try
        {
            // Safe to call more than once, and safe before any start, because the listener is
            // checked and then cleared.
            if (m_listener != null)
            {
                m_listener.stop();
                m_listener = null;
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "DeviceLocation stop" + " -> exception: " + e);
        }
    }



    //--[LocationEventListener]--------------------------------------------------------------------
    //--[LocationEventListener]--------------------------------------------------------------------
    //--[LocationEventListener]--------------------------------------------------------------------
    //--[LocationEventListener]--------------------------------------------------------------------
    //--[LocationEventListener]--------------------------------------------------------------------
    public class LocationEventListener
        implements    LocationListener
                    , GoogleApiClient.ConnectionCallbacks
                    , GoogleApiClient.OnConnectionFailedListener
    {

        /**
         * m_deviceLocation serves as the liveness flag: callbacks act only while it is non-null,
         * and stop sets it to null.
         */
        public LocationEventListener (DeviceLocation deviceLocation)
        {
            try
            {
                m_deviceLocation = deviceLocation;
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener() -> exception: " + e);
            }
        }

        @Override
        public void onConnected (final Bundle bundle)
        {
            try
            {
                // A connection that completes after stop does not subscribe to updates.
                if (m_deviceLocation != null)
                {
                    startUpdates();
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener onConnected" + " -> exception: " + e);
            }
        }

        @Override
        public void onConnectionFailed (final ConnectionResult connectionResult)
        {
            try
            {
                Log.w(TAG, "LocationEventListener onConnectionFailed: " + connectionResult);
                //-- Retry connecting after 5 seconds unless stopped meanwhile; one timer serves
                //-- every retry and stop cancels it.
                if (m_retryTimer == null)
                {
                    m_retryTimer = new Timer();
                }
                // Each failure schedules exactly one more attempt, so repeated failures repeat the
                // 5-second cycle. After stop has cancelled the timer, schedule throws
                // IllegalStateException, which the catch below logs.
                m_retryTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        //-- Holds the listener's lock, so stop cannot clear the client between
                        //-- the check and the connect.
                        synchronized (LocationEventListener.this)
                        {
                            if (m_deviceLocation != null)
                            {
                                connectApi();
                            }
                        }
                    }
                }, 5000);
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener onConnectionFailed" + " -> exception: " + e);
            }
        }


        //--[onConnectionSuspended]---------------------------------------------------------------
        @Override
        public void onConnectionSuspended (int cause)
        {
            try
            {
                Log.w(TAG, "LocationEventListener onConnectionSuspended: " + cause);
                // A suspended connection reconnects at once, with no delay.
                if (m_deviceLocation != null)
                {
                    connectApi();
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener onConnectionSuspended" + " -> exception: " + e);
            }
        }

        @Override
        public void onLocationChanged (final Location location)
        {
            try
            {
                if (m_deviceLocation != null)
                {
                    if (location != null)
                    {
                        // Passes latitude and longitude in degrees and altitude in meters;
                        // Location reports 0.0 for altitude when the fix has none.
                        onLocationChange(location.getLatitude(), location.getLongitude(), location.getAltitude());
                    }
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener onLocationChanged" + " -> exception: " + e);
            }
        }


        //--[start]-------------------------------------------------------------------------------
        public void start ()
        {
            try
            {
                // When Play Services is unavailable, a recoverable error shows the platform dialog
                // with request code 12345. In that case, and for an unrecoverable error, the
                // method returns without connecting, and nothing here retries.
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_deviceLocation.m_activity);

                if (status != ConnectionResult.SUCCESS)
                {
                    if (GooglePlayServicesUtil.isUserRecoverableError(status))
                    {
                        Log.w(TAG, "LocationEventListener start: IS UserRecoverableError");
                        GooglePlayServicesUtil.getErrorDialog(status, m_deviceLocation.m_activity, 12345).show();
                    }
                    else
                    {
                        Log.w(TAG, "LocationEventListener start: IS NOT UserRecoverableError");
                    }
                    return;
                }

                // The order matters: onConnected calls startUpdates, which needs both the request
                // and the client, so both must exist before connect.
                constructRequest();
                constructApi();
                connectApi();
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener start" + " -> exception: " + e);
            }
        }


        //--[stop]--------------------------------------------------------------------------------
        public synchronized void stop ()
        {
            try
            {
                //-- This cuts off the listener from future events.
                m_deviceLocation = null;
                if (m_retryTimer != null)
                {
                    // Cancelling discards any pending retry and ends the timer's thread.
                    m_retryTimer.cancel();
                }
                destroyApi();
                destroyRequest();
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener stop" + " -> exception: " + e);
            }
        }


        private void constructApi ()
        {
            m_api = (new GoogleApiClient.Builder(m_deviceLocation.m_activity))
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
        }

        private void connectApi ()
        {
            m_api.connect();
        }

        private void startUpdates ()
        {
            // Subscribes first and then reports the last known fix, so a fix is sent at once
            // instead of after the first interval. The null check below covers a stop that happens
            // during this call.
            LocationServices.FusedLocationApi.requestLocationUpdates(m_api, m_request, LocationEventListener.this);
            Location location = LocationServices.FusedLocationApi.getLastLocation(m_api);
            if (m_deviceLocation != null && location != null)
            {
                onLocationChange(location.getLatitude(), location.getLongitude(), location.getAltitude());
            }
        }

        private void destroyApi ()
        {
            try
            {
                if (m_api != null)
                {
                    try
                    {
                        // m_listener here is the enclosing DeviceLocation's field.
                        // DeviceLocation.stop clears that field only after this teardown returns,
                        // so on that path it still refers to this listener.
                        LocationServices.FusedLocationApi.removeLocationUpdates(m_api, m_listener);
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "removeLocationUpdates -> exception: " + e);
                    }
                    try
                    {
                        m_api.disconnect();
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "disconnect -> exception: " + e);
                    }
                    // Cleared so that a second teardown skips the calls.
                    m_api = null;
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener destroyApi" + " -> exception: " + e);
            }
        }


        private void constructRequest ()
        {
            m_request = new LocationRequest();
            // One-second interval, one-second fastest interval and a 1-meter minimum move: updates
            // come at most once a second, and only after the device has moved at least a meter.
            m_request.setInterval(1 * 1000);
            m_request.setFastestInterval(1 * 1000);
            m_request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            m_request.setSmallestDisplacement(1);
        }

        private void destroyRequest ()
        {
            try
            {
                if (m_request != null)
                {
                    m_request = null;
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "LocationEventListener destroyRequest" + " -> exception: " + e);
            }
        }

        /**
         * Null once stopped; every callback checks it before acting.
         */
        private DeviceLocation          m_deviceLocation;
        private GoogleApiClient         m_api;
        private LocationRequest         m_request;
        /**
         * Created lazily on the first connection failure and shared by all later retries.
         */
        private Timer                   m_retryTimer;
    }


    //--[onLocationChange]-------------------------------------------------------------------------
    private static native void onLocationChange(double lat, double lon, double alt);



    //--[data]-------------------------------------------------------------------------------------
    private LRMActivity            m_activity;
    /**
     * Null while stopped, and also when start returned early for lack of permission.
     */
    private LocationEventListener  m_listener;
}
