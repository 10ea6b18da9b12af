package com.Sellerix.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Google Play services, the on-device host app behind the served Play services and
 * Firebase client libraries, and for Google's servers behind it; neither is on these machines.
 * Robolectric shadows (registered in robolectric.properties) of the library classes where the
 * libraries hand over to that host; the libraries stay real everywhere else. Play services count
 * as installed; a GoogleApiClient made by its Builder connects; fused location is fed from the
 * device's location (GPS provider); the Cast calls, and the media load that the client executes,
 * are answered by the ChromecastDevice stand-in of the client's CastDevice; FCM issues a token for
 * the installation.
 */
public class PlayServices {
    /** Play services count as installed. */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowGooglePlayServicesUtil {
        /**
         * Always SUCCESS, whatever the device; the real call can report Play services missing,
         * outdated or disabled.
         */
        @Implementation protected static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
    }

    /** A client as Play services connects it: onConnected on the main looper, the Cast device kept. */
    static class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private CastDevice castDevice;
        private boolean connecting, connected;

        @Override public void connect() {
            connecting = true;
            // Connecting never fails here, and no failure listener is ever called.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!connecting)
                    return;
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks))
                    callback.onConnected(null);
            });
        }
        @Override public void disconnect() { connecting = connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return connecting; }
        @Override public Looper getLooper() { return Looper.getMainLooper(); }

        /**
         * The calls that the client libraries hand to Play services; the app's is RemoteMediaPlayer's
         * load, which the Chromecast of this client answers. (RemoteMediaPlayer itself cannot be
         * shadowed: Robolectric cannot instrument its constructor, which works before super().)
         */
        @Override @SuppressWarnings({"unchecked", "rawtypes"})
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
            MediaInfo media = fieldOfType(call, MediaInfo.class);
            // Any call without a MediaInfo field throws, where Play services would run it.
            if (media == null)
                throw new UnsupportedOperationException("not a call this stand-in answers: " + call);
            MediaMetadata metadata = media.getMetadata();
            Status status = ChromecastDevice.answer(castDevice.getDeviceId(), "load " + media.getContentId() + " " + media.getContentType() + " "
                + metadata.getString(MediaMetadata.KEY_TITLE) + " / " + metadata.getString(MediaMetadata.KEY_SUBTITLE));
            ((BaseImplementation.ApiMethodImpl) call).setResult(new RemoteMediaPlayer.MediaChannelResult() {
                @Override public Status getStatus() { return status; }
                @Override public JSONObject getCustomData() { return null; }
            });
            return call;
        }

        // Not called by the app.
        @Override public ConnectionResult blockingConnect() { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(); }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { throw new UnsupportedOperationException(); }
        @Override public void reconnect() { throw new UnsupportedOperationException(); }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callback) { throw new UnsupportedOperationException(); }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(); }
        @Override public void stopAutoManage(FragmentActivity activity) { throw new UnsupportedOperationException(); }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callback) { throw new UnsupportedOperationException(); }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(); }
        @Override public boolean hasConnectedApi(Api<?> api) { throw new UnsupportedOperationException(); }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) { throw new UnsupportedOperationException(); }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { throw new UnsupportedOperationException(); }
    }

    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowBuilder {
        @RealObject private GoogleApiClient.Builder builder;
        private final Client client = new Client();

        @Implementation protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            client.callbacks.add(callback);
            return builder;
        }

        /** Keeps the CastDevice that the Cast options name. */
        @Implementation protected GoogleApiClient.Builder addApi(Api<?> api, Api.ApiOptions.HasOptions options) {
            CastDevice device = fieldOfType(options, CastDevice.class);
            if (device != null)
                client.castDevice = device;
            return builder;
        }

        /**
         * Every call returns the same client; the real Builder makes a new one per build().
         */
        @Implementation protected GoogleApiClient build() { return client; }
    }

    /** LocationServices.FusedLocationApi: fixes from the device's GPS provider, as the request asks. */
    @Implements(className = "com.google.android.gms.internal.location.zzbb")
    public static class ShadowFusedLocationApi {
        private static final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager device() {
            return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        }

        @Implementation protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener fed = listener::onLocationChanged;
            listeners.put(listener, fed);
            // Only the GPS provider is used, with the fastest interval as the minimum time; the
            // request's priority and usual interval, and the client, are ignored.
            device().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), request.getSmallestDisplacement(), fed, Looper.getMainLooper());
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation protected Location getLastLocation(GoogleApiClient client) {
            return device().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Implementation protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener fed = listeners.remove(listener);
            if (fed != null)
                device().removeUpdates(fed);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /** Cast.CastApi: each call goes to the Chromecast of the client's CastDevice. */
    @Implements(className = "com.google.android.gms.cast.zzm")
    public static class ShadowCastApi {
        @Implementation protected PendingResult<Status> stopApplication(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(ChromecastDevice.answer(deviceId(client), "stop"));
        }

        /**
         * relaunch is ignored: every call counts as a launch.
         */
        @Implementation protected PendingResult<Cast.ApplicationConnectionResult> launchApplication(GoogleApiClient client, String appId, boolean relaunch) {
            Status status = ChromecastDevice.answer(deviceId(client), "launch " + appId);
            return PendingResults.immediatePendingResult(new Cast.ApplicationConnectionResult() {
                @Override public Status getStatus() { return status; }
                @Override public com.google.android.gms.cast.ApplicationMetadata getApplicationMetadata() { return null; }
                @Override public String getApplicationStatus() { return appId; }
                @Override public String getSessionId() { return deviceId(client) + "/" + appId; }
                @Override public boolean getWasLaunched() { return status.isSuccess(); }
            });
        }

        /** The device's replies on a namespace would go to the callbacks; this device sends none. */
        @Implementation protected void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, Cast.MessageReceivedCallback callbacks) {
        }
    }

    /** The value of the owner's field of this type: the libraries' own fields have obfuscated names. */
    private static <T> T fieldOfType(Object owner, Class<T> type) {
        for (Field field : owner.getClass().getDeclaredFields())
            if (field.getType() == type) {
                field.setAccessible(true);
                try {
                    return type.cast(field.get(owner));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        return null;
    }

    private static String deviceId(GoogleApiClient client) {
        return ((Client) client).castDevice.getDeviceId();
    }

    /** Where FCM asks Play services for a registration token: one issued for this installation. */
    @Implements(className = "com.google.firebase.messaging.GmsRpc")
    public static class ShadowGmsRpc {
        @Implementation protected Task<String> getToken() {
            String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
            return FirebaseInstallations.getInstance().getId().continueWith(Runnable::run, id -> {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest((sender + ":" + id.getResult()).getBytes(StandardCharsets.UTF_8));
                // The token is derived from the sender and installation id, not issued by a
                // server, so it is the same on every run for one installation; 32 hash bytes give
                // 43 Base64 characters.
                return id.getResult() + ":APA91b" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            });
        }
    }
}
