/*
 * Finds cast devices that can output video through the MediaRouter, reports each one to native
 * code as found or lost, and plays a URL on a chosen device. The route callbacks keep mRoutes,
 * keyed by route id, in step with those native calls. For a cast, the RouteContext connects a
 * GoogleApiClient, stops any running receiver app, launches the default media receiver, and lets
 * RemoteMediaPlayerContext load the URL. Each step is started from the previous step's result
 * callback. Discovery begins with active scanning and switches to forced discovery after 10
 * seconds.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ChromeCast extends MediaRouter.Callback
{
    private static final String TAG="LRM::ChromeCast";

    /**
     * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
     * that has one, such as the main thread.
     */
    public ChromeCast (Context context)
    {
        mRouter = MediaRouter.getInstance(context);
        mSelector = new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        mRouter.addCallback(mSelector, this, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        // Switch from active scanning to plain discovery after 10 seconds.
        new Handler().postDelayed(new ActiveScanningEndRunnable(mSelector, mRouter, this), 10000);
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info)
    {
        try
        {
            // Local routes, meaning the device's own output, are ignored.
            if (info.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL)
            {
            }
            else
            {
                CastDevice castDevice = CastDevice.getFromBundle(info.getExtras());
                // Only routes whose extras yield a CastDevice with video output are tracked.
                // Exceptions are swallowed so that the superclass callback still runs.
                if (castDevice != null && castDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT))
                {
                    // Re-adding an id that is already present replaces its context without a lost
                    // callback.
                    mRoutes.put(info.getId(), new RouteContext(info));
                    onDeviceFoundNativeCallback(info.getName(), info.getId(), "unknown-ip");
                }
            }
        }
        catch (Exception e)
        {
        }
        super.onRouteAdded(router, info);
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info)
    {
        boolean validDevice = false;
        try
        {
            if (info.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL)
            {
            }
            else
            {
                CastDevice castDevice = CastDevice.getFromBundle(info.getExtras());
                if (castDevice != null && castDevice.hasCapability(CastDevice.CAPABILITY_VIDEO_OUT))
                {
                    // A known route that still qualifies is reported lost and then found again, so
                    // the native side sees its current name; a new qualifying route is reported
                    // found only.
                    RouteContext oldContext = mRoutes.remove(info.getId());
                    if (oldContext != null)
                    {
                        onDeviceLostNativeCallback(info.getName(), info.getId(), "unknown-ip");
                    }
                    mRoutes.put(info.getId(), new RouteContext(info));
                    onDeviceFoundNativeCallback(info.getName(), info.getId(), "unknown-ip");
                    validDevice = true;
                }
            }
            // A route that no longer qualifies, for example one that lost video output, is
            // dropped, and it is reported lost only if it was being tracked.
            if (!validDevice)
            {
                RouteContext oldContext = mRoutes.remove(info.getId());
                if (oldContext != null)
                {
                    onDeviceLostNativeCallback(info.getName(), info.getId(), "unknown-ip");
                }
            }
        }
        catch (Exception e)
        {
        }
        super.onRouteChanged(router, info);
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info)
    {
        // Routes that were never tracked are removed silently.
        RouteContext oldContext = mRoutes.remove(info.getId());
        if (oldContext != null)
        {
            onDeviceLostNativeCallback(info.getName(), info.getId(), "unknown-ip");
        }
        super.onRouteRemoved(router, info);
    }

    /**
     * An id that is not in mRoutes, including one already lost, does nothing and reports no error.
     */
    public void cast(Context context, String deviceID, String url, String title, String serverTitle)
    {
        RouteContext routeContext = mRoutes.get(deviceID);
        if (routeContext != null)
        {
            routeContext.cast(context, url, title, serverTitle);
        }
    }

    /**
     * Holds only the video-capable cast routes that are currently reported as found to native
     * code.
     */
    private Map<String, RouteContext> mRoutes = new HashMap<String, RouteContext>();
    private MediaRouter mRouter;
    private MediaRouteSelector mSelector;

    /**
     * Every call in this class passes the literal "unknown-ip" as the IP.
     */
    private static native void onDeviceFoundNativeCallback(String name, String id, String IP);
    private static native void onDeviceLostNativeCallback(String name, String id, String IP);

    private static class RouteContext extends Cast.Listener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
    {
        private static final String TAG = "LRM::RouteContext";

        public RouteContext(MediaRouter.RouteInfo routeInfo)
        {
            mRouteInfo = routeInfo;
        }

        /**
         * Stores the media details for the later callbacks and drops any earlier connection. It
         * then builds new result handlers and a new client. The outcome arrives later, through
         * onConnected or onConnectionFailed. Exceptions are swallowed.
         */
        public void cast(Context context, String url, String title, String serverName)
        {
            try
            {
                mUrl = url;
                mTitle = title;
                mServerTitle = serverName;
                if (mGoogleApiClient != null)
                {
                    mGoogleApiClient.disconnect();
                }
                // The handlers must exist before connect, because onConnected uses mStopHandler
                // and the stop handler uses mLaunchHandler.
                mStopHandler = new ApplicationStopResultHandler(this);
                mLaunchHandler = new ApplicationLaunchResultHandler(this);
                mGoogleApiClient = (new GoogleApiClient.Builder(context)).addApi(Cast.API, Cast.CastOptions.builder(CastDevice.getFromBundle(mRouteInfo.getExtras()), this).build()).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
                mGoogleApiClient.connect();
            }
            catch (Exception e)
            {
            }
        }
        public void onConnected(Bundle bundle)
        {
            // Stops whatever receiver app is running first; the stop handler then launches the
            // media receiver.
            Cast.CastApi.stopApplication(mGoogleApiClient).setResultCallback(mStopHandler);
        }
        public void onConnectionFailed(ConnectionResult connectionResult)
        {
            Log.d(TAG, "ConnectionResult onConnectionFailed: " + connectionResult);
        }
        public void onConnectionSuspended(int i) {}
        public void onApplicationDisconnected(int statusCode) {}
        public void onApplicationStatusChanged() {}
        private MediaRouter.RouteInfo        mRouteInfo;
        private GoogleApiClient       mGoogleApiClient;
        private ApplicationStopResultHandler mStopHandler;
        private ApplicationLaunchResultHandler mLaunchHandler;
        private String                  mTitle;
        private String                  mServerTitle;
        private String                  mUrl;

        private static class ApplicationStopResultHandler implements ResultCallback<Status>
        {
            private static final String TAG = "LRM::ApplicationStopResultHandler";
            public ApplicationStopResultHandler(RouteContext route)
            {
                mRouteContext = route;
            }

            public void onResult(Status status)
            {
                // A failed stop is only logged; the launch is still attempted.
                if (!status.isSuccess())
                {
                    Log.e(TAG, "ApplicationStop failure");
                }
                // The final true asks the device to relaunch the receiver even if it is already
                // running.
                Cast.CastApi.launchApplication(mRouteContext.mGoogleApiClient, CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, true).setResultCallback(mRouteContext.mLaunchHandler);
            }
            private RouteContext  mRouteContext;
        }

        private static class ApplicationLaunchResultHandler implements ResultCallback<Cast.ApplicationConnectionResult>
        {
            private static final String TAG = "LRM::ApplicationLaunchResultHandler";
            public ApplicationLaunchResultHandler(RouteContext route)
            {
                mRouteContext = route;
            }

            public void onResult(Cast.ApplicationConnectionResult result)
            {
                if (result.getStatus().isSuccess())
                {
                    // The player context is kept in a field so that it stays referenced while its
                    // load result is pending.
                    mRemoteMediaPlayerContext = new RemoteMediaPlayerContext(mRouteContext.mGoogleApiClient, mRouteContext.mUrl, mRouteContext.mTitle, mRouteContext.mServerTitle);
                }
                else
                {
                    Log.e(TAG, "ApplicationConnectionResult failure");
                }
            }
            private RouteContext                  mRouteContext;
            private RemoteMediaPlayerContext      mRemoteMediaPlayerContext;
        }
    }

    private static class RemoteMediaPlayerContext implements ResultCallback<RemoteMediaPlayer.MediaChannelResult>
    {
        private static final String TAG = "LRM::RemoteMediaPlayerContext";
        private RemoteMediaPlayer     mRemoteMediaPlayer = new RemoteMediaPlayer();
        private GoogleApiClient       mGoogleApiClient;
        private String                mTitle;
        private String                mServerTitle;
        private String                mUrl;

        /**
         * Registers the player as the message receiver for its namespace before loading. If
         * registration throws IOException, the error is logged and the load is still attempted.
         */
        public RemoteMediaPlayerContext(GoogleApiClient apiClient, String url, String title, String serverTitle)
        {
            mGoogleApiClient = apiClient;
            mUrl = url;
            mTitle = title;
            mServerTitle = serverTitle;
            try
            {
                Cast.CastApi.setMessageReceivedCallbacks(mGoogleApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
            }
            catch(IOException e)
            {
                Log.e(TAG, "Exception while creating media channel", e);
            }
            tryToLoadMedia();
        }

        @Override
        public void onResult(RemoteMediaPlayer.MediaChannelResult result)
        {
            if (!result.getStatus().isSuccess())
            {
                Log.e(TAG, "MediaChannelResult failure");
            }
        }
        private void tryToLoadMedia()
        {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, mTitle);
            metadata.putString(MediaMetadata.KEY_SUBTITLE, mServerTitle);

            // Every URL is sent as a live stream of type video/mp4, with the title and server
            // title as metadata.
            MediaInfo mediaInfo = new MediaInfo.Builder(mUrl).setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_LIVE).setMetadata(metadata).build();

            try
            {
                mRemoteMediaPlayer.load(mGoogleApiClient, mediaInfo).setResultCallback(this);
            }
            catch(IllegalStateException e)
            {
                Log.e(TAG, "tryToLoadMedia: Problem occurred with media during loading", e);
            }
            catch(Exception e)
            {
                Log.e(TAG, "tryToLoadMedia: Problem opening media during loading", e);
            }
        }
    }

    public class ActiveScanningEndRunnable implements Runnable
    {
        public ActiveScanningEndRunnable(MediaRouteSelector selector, MediaRouter router, ChromeCast chromeCast)
        {
            mSelector = selector;
            mRouter = router;
            mChromeCast = chromeCast;
        }
        public void run()
        {
            // The callback is removed before being added again because adding a callback that is
            // already registered merges the new flags with the old ones, which would leave active
            // scanning on.
            mRouter.removeCallback(mChromeCast);
            mRouter.addCallback(mSelector, mChromeCast, MediaRouter.CALLBACK_FLAG_FORCE_DISCOVERY);
        }
        private MediaRouteSelector mSelector;
        private MediaRouter        mRouter;
        private ChromeCast         mChromeCast;
    }
}
