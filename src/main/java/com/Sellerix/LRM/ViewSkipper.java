/*
 * Declares static native entry points with no Java body. Each call passes its string, int or
 * boolean arguments to the native library. That library must be loaded before any of these is
 * called, or the JVM throws UnsatisfiedLinkError.
 */
package com.Sellerix.LRM;

/**
 * Native hooks for view navigation and state.
 */
public class ViewSkipper {
    public static native void setOAuth2ResponseURI(String _uri);
    public static native void retryCameraDetection();
    public static native void cameraPermissionDenied();
    public static native void forwardCloudToken(String token);

    public static native void setSkipTarget(int serverId, int cameraId);
    public static native void processLoadingSharedServers();
    public static native void reloadCurrentView();
    public static native void skipBackToServersView();
    public static native void setTargetEvent(String eventJson);
    public static native void setTargetArchive(String arch_name);
    public static native void setPanicFlag(boolean flag);
    public static native void setCloudEvent(String eventJson);
}
