package com.Sellerix.stubs;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Chromecast devices on the network: a media route provider, added to the real
 * MediaRouter, that publishes a remote-playback route for each device, carrying its CastDevice in
 * the route's extras as the Cast provider does. It remembers the discovery requests it is given.
 * The devices answer the Cast calls that the Play services stand-in hands them, and keep them.
 */
public class ChromecastDevice extends MediaRouteProvider {
    private final Map<String, MediaRouteDescriptor> routes = new LinkedHashMap<String, MediaRouteDescriptor>();
    private final List<Boolean> activeScans = new ArrayList<Boolean>();
    private static final Map<String, List<String>> received = new LinkedHashMap<String, List<String>>();

    private ChromecastDevice(Context context) {
        super(context);
    }

    /** Adds the stand-in to the app's MediaRouter; call on the main thread. */
    public static ChromecastDevice addTo(Context context) {
        synchronized (received) {
            received.clear();
        }
        ChromecastDevice provider = new ChromecastDevice(context);
        MediaRouter.getInstance(context).addProvider(provider);
        return provider;
    }

    /** Publishes (or republishes) a device; video says whether it has video output. */
    public void publish(String id, String name, boolean video, int playbackType) throws Exception {
        Bundle extras = new Bundle();
        castDevice(id, name, video ? CastDevice.CAPABILITY_VIDEO_OUT | CastDevice.CAPABILITY_AUDIO_OUT : CastDevice.CAPABILITY_AUDIO_OUT).putInBundle(extras);
        IntentFilter remotePlayback = new IntentFilter();
        remotePlayback.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        routes.put(id, new MediaRouteDescriptor.Builder(id, name).addControlFilter(remotePlayback)
            .setPlaybackType(playbackType).setExtras(extras).setEnabled(true).build());
        republish();
    }

    public void remove(String id) {
        routes.remove(id);
        republish();
    }

    /** What the device of this id was asked, in order: "stop", "launch <appId>", "load <url> ...". */
    public static List<String> received(String deviceId) {
        synchronized (received) {
            return received.containsKey(deviceId) ? new ArrayList<String>(received.get(deviceId)) : new ArrayList<String>();
        }
    }

    /** The device of this id takes a request, and carries it out. */
    static Status answer(String deviceId, String request) {
        synchronized (received) {
            received.computeIfAbsent(deviceId, id -> new ArrayList<String>()).add(request);
        }
        // Every request succeeds here; a real device can refuse or fail one.
        return Status.RESULT_SUCCESS;
    }

    /** Whether each discovery request the router made asked for an active scan, in order. */
    public List<Boolean> activeScans() {
        return new ArrayList<Boolean>(activeScans);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request != null)
            activeScans.add(request.isActiveScan());
    }

    private void republish() {
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoutes(new ArrayList<MediaRouteDescriptor>(routes.values())).build());
    }

    /** A CastDevice as the Cast SDK builds it from a discovered device (its constructor is not public). */
    private static CastDevice castDevice(String id, String name, int capabilities) throws Exception {
        Constructor<CastDevice> constructor = CastDevice.class.getDeclaredConstructor(String.class, String.class, String.class,
            String.class, String.class, int.class, List.class, int.class, int.class, String.class, String.class, int.class,
            String.class, byte[].class, String.class, boolean.class);
        constructor.setAccessible(true);
        return constructor.newInstance(id, "127.0.0.1", name, "Chromecast", "1.0", 8009, new ArrayList<Object>(), capabilities,
            0, id, null, 0, null, null, null, false);
    }
}
