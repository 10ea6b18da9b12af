/*
 * Robolectric shadows replace the app's native methods. Each shadowed call builds the text
 * "method(arg, ...)" through record, appends it to one shared synchronized list and prints it.
 * calls and callsDuring hand back copies of that list, so tests can read it while other threads
 * still record. The list is cleared only by the ShadowViewSkipper resetter. Both key managers'
 * handlers always return false. writeImageToImpl writes through /proc/self/fd with the given
 * number. verifyServersXml reads sharable/shared_servers.xml from the app's files folder and
 * records its verdict before returning it.
 */
package com.Sellerix.stubs;

import com.Sellerix.LRM.ChromeCast;
import com.Sellerix.LRM.DeviceLocation;
import com.Sellerix.LRM.DeviceOrientation;
import com.Sellerix.LRM.DeviceStorage;
import com.Sellerix.LRM.FiveButtonManager;
import com.Sellerix.LRM.MediaButtonManager;
import com.Sellerix.LRM.ServersSharing;
import com.Sellerix.LRM.ViewSkipper;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the Qt (C++) side of the app, which is not in this repository: Robolectric shadows
 * of the classes that declare the app's native methods (registered in robolectric.properties).
 * Each call is recorded as "method(arg, ...)", in order, and printed; where a native method
 * returns a value, it is worked out from the call's input.
 */
public class QtNativeSide {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The calls received so far, in order. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    /**
     * The calls received while the action ran, leaving out forwardCloudToken: Firebase delivers the
     * FCM token whenever its own threads have it, so that call can fall into any action's time.
     */
    public static List<String> callsDuring(Runnable action) {
        int before = calls().size();
        action.run();
        List<String> all = calls();
        List<String> during = new ArrayList<String>(all.subList(before, all.size()));
        during.removeIf(call -> call.startsWith("forwardCloudToken("));
        return during;
    }

    static void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; ++i)
            call.append(i > 0 ? ", " : "").append(args[i]);
        String text = call.append(')').toString();
        calls.add(text);
        System.out.println("QT " + text);
    }

    @Implements(ViewSkipper.class)
    public static class ShadowViewSkipper {
        @Resetter public static void reset() { calls.clear(); }
        @Implementation protected static void setOAuth2ResponseURI(String uri) { record("setOAuth2ResponseURI", uri); }
        @Implementation protected static void retryCameraDetection() { record("retryCameraDetection"); }
        @Implementation protected static void cameraPermissionDenied() { record("cameraPermissionDenied"); }
        @Implementation protected static void forwardCloudToken(String token) { record("forwardCloudToken", token); }
        @Implementation protected static void setSkipTarget(int server, int camera) { record("setSkipTarget", server, camera); }
        @Implementation protected static void processLoadingSharedServers() { record("processLoadingSharedServers"); }
        @Implementation protected static void reloadCurrentView() { record("reloadCurrentView"); }
        @Implementation protected static void skipBackToServersView() { record("skipBackToServersView"); }
        @Implementation protected static void setTargetEvent(String json) { record("setTargetEvent", json); }
        @Implementation protected static void setTargetArchive(String name) { record("setTargetArchive", name); }
        @Implementation protected static void setPanicFlag(boolean flag) { record("setPanicFlag", flag); }
        @Implementation protected static void setCloudEvent(String json) { record("setCloudEvent", json); }
    }

    /** The Qt side consumes no key, so the activity handles each one itself. */
    @Implements(FiveButtonManager.class)
    public static class ShadowFiveButtonManager {
        @Implementation protected static boolean onKeyDown(int keyCode) { record("FiveButtonManager.onKeyDown", keyCode); return false; }
        @Implementation protected static boolean onKeyUp(int keyCode) { record("FiveButtonManager.onKeyUp", keyCode); return false; }
    }

    @Implements(MediaButtonManager.class)
    public static class ShadowMediaButtonManager {
        @Implementation protected static boolean onKeyDown(int keyCode) { record("MediaButtonManager.onKeyDown", keyCode); return false; }
        @Implementation protected static boolean onKeyUp(int keyCode) { record("MediaButtonManager.onKeyUp", keyCode); return false; }
    }

    @Implements(DeviceStorage.class)
    public static class ShadowDeviceStorage {
        @Implementation protected static void addStorageLocation(int type, String path) { record("addStorageLocation", type, path); }
        @Implementation protected static void onWritingToExternalStoragePermissionImpl(boolean allowed) { record("onWritingToExternalStoragePermissionImpl", allowed); }

        /** Writes a small PNG image to the descriptor; true when that worked. */
        @Implementation protected static boolean writeImageToImpl(int fd) {
            record("writeImageToImpl", fd);
            byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
            try (FileOutputStream out = new FileOutputStream("/proc/self/fd/" + fd)) {
                out.write(png);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Implements(DeviceOrientation.class)
    public static class ShadowDeviceOrientation {
        @Implementation protected static void onRotationChange(int rotation) { record("onRotationChange", rotation); }
    }

    @Implements(DeviceLocation.class)
    public static class ShadowDeviceLocation {
        @Implementation protected static void onLocationChange(double lat, double lon, double alt) { record("onLocationChange", lat, lon, alt); }
    }

    @Implements(ChromeCast.class)
    public static class ShadowChromeCast {
        @Implementation protected static void onDeviceFoundNativeCallback(String name, String id, String ip) { record("onDeviceFoundNativeCallback", name, id, ip); }
        @Implementation protected static void onDeviceLostNativeCallback(String name, String id, String ip) { record("onDeviceLostNativeCallback", name, id, ip); }
    }

    @Implements(ServersSharing.class)
    public static class ShadowServersSharing {
        /** Accepts the shared file when it holds a Servers element. */
        @Implementation protected static boolean verifyServersXml() {
            boolean accepted = false;
            File shared = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sharable"), "shared_servers.xml");
            try (FileReader reader = new FileReader(shared)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(reader);
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT && !accepted; type = parser.next())
                    accepted = type == XmlPullParser.START_TAG && parser.getName().equals("Servers");
            } catch (Exception e) {
                accepted = false;
            }
            record("verifyServersXml", accepted);
            return accepted;
        }
    }
}
