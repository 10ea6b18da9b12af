/*
 * Fetches one snapshot for a widget's camera from its server and broadcasts the result to the
 * preview widget provider. Building an instance starts the request at once: the substream snapshot
 * is tried first, and the callback falls back to the main stream when that yields no image, then
 * broadcasts either the decoded, shrunk pixels or a failed or reset state. The outer object holds
 * the current HTTP operation so that stop_noThrow can cancel whichever request is in flight, while
 * the callback carries its own copies of the slot, config, server and strings. No request is made,
 * and nothing is broadcast, while the config forbids mobile data and the phone is on it.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FrameDownloader {

    /**
     * Returns null instead of throwing when starting the first request fails, so callers only keep
     * downloaders whose operation started or that were skipped by the mobile-data rule.
     */
    public static FrameDownloader makeFor_orNull_noThrow(
            Context context,
            WidgetSlot widgetSlot,
            AppConfig appConfig,
            Server server,
            ServiceStrings strings,
            boolean reset_on_fail) {
        try {
            return new FrameDownloader(context, widgetSlot, appConfig, server, strings, reset_on_fail);
        }
        catch(Exception ex) {
            Log.w("LRM Error", "FrameDownloader.makeFor_orNull_noThrow: " + ex);
            return null;
        }
    }

    public void stop_noThrow() {
        try {
            // The field is cleared before cancelling so that a second stop finds nothing left to
            // cancel.
            ServerHttpOperation op = m_httpOp;
            m_httpOp = null;
            if(op != null) op.cancel_noThrow();
        }
        catch(Exception ex) {
            Log.w("LRM Error", "FrameDownloader.stop_noThrow: " + ex);
        }
    }

////////////////////////////////////////////////////////////////////////////////

    private FrameDownloader(
            Context context,
            WidgetSlot widgetSlot,
            AppConfig appConfig,
            Server server,
            ServiceStrings strings,
            boolean reset_on_fail)
            throws Exception {
        m_context = context;
        m_widgetSlot = widgetSlot;
        m_appConfig = appConfig;
        m_server = server;
        m_strings = strings;
        m_resetOnFail = reset_on_fail;
        // The download begins inside the constructor; an exception from starting it reaches the
        // factory, which logs it and returns null.
        tryToDownloadSubStreamFrame();
    }

    private void tryToDownloadSubStreamFrame()
            throws Exception {
        // Returning here leaves m_httpOp null and broadcasts nothing, so the widget gets no update
        // from this downloader.
        if(areWidgetNetworkOperationsForbiddenAtThisTime()) return;
        // Built as scheme, host, port, then the live snapshot path for the camera id with the
        // substream query; only the query differs from the main-stream request.
        String url =
                (m_server.https()? "https" : "http") + "://" +
                        m_server.host() + ":" + m_server.port() + "/live/" +
                        m_widgetSlot.cameraId() + "/snapshot" +
                        "?stream=substream";
        m_httpOp = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(
                m_server, url);
        // The callback is told this is the substream attempt (true), which makes a failure start
        // the main-stream request instead of broadcasting a failure.
        boolean startOp_success =
                m_httpOp.startWithByteBufferListCallback_noThrow(
                        new OpCallback(
                                m_context, this, m_widgetSlot, m_appConfig, m_server,
                                m_strings, m_resetOnFail, true),
                        10000);
        if(!startOp_success) {
            throw new Exception("ERROR: FrameDownloader " +
                    "failed to startWithByteBufferListCallback_noThrow");
        }
    }

    private void tryToDownloadMainStreamFrame()
            throws Exception {
        if(areWidgetNetworkOperationsForbiddenAtThisTime()) return;
        String url =
                (m_server.https()? "https" : "http") + "://" +
                        m_server.host() + ":" + m_server.port() + "/live/" +
                        m_widgetSlot.cameraId() + "/snapshot" +
                        "?stream=mainStream";
        // Overwrites m_httpOp with the retry's operation, so stop_noThrow cancels the retry rather
        // than the finished substream request.
        m_httpOp = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(
                m_server, url);
        // Passing false marks this as the last attempt: its failure ends in a failed or reset
        // broadcast.
        boolean startOp_success =
                m_httpOp.startWithByteBufferListCallback_noThrow(
                        new OpCallback(
                                m_context, this, m_widgetSlot, m_appConfig, m_server,
                                m_strings, m_resetOnFail, false),
                        10000);
        if(!startOp_success) {
            throw new Exception("ERROR: FrameDownloader " +
                    "failed to startWithByteBufferListCallback_noThrow");
        }
    }

    /**
     * Forbidden only when the config disallows mobile data and the current network is mobile data;
     * an allowing config skips the network check entirely.
     */
    private boolean areWidgetNetworkOperationsForbiddenAtThisTime() {
        if(m_appConfig.widgetMobileDataAllowed()) return false;
        boolean dontTouchThePhoneDataPlanNow =
                Network.isCurrentNetworkMobileData_noThrow(m_context);
        return dontTouchThePhoneDataPlanNow;
    }

    /**
     * One instance is made per attempt and receives that attempt's completed download; it keeps a
     * reference to its downloader so that a substream failure can start the main-stream request.
     */
    private class OpCallback extends AsyncHttpClient.DownloadCallback {
        OpCallback(
                Context context,
                FrameDownloader downloader,
                WidgetSlot widgetSlot,
                AppConfig appConfig,
                Server server,
                ServiceStrings strings,
                boolean reset_on_fail,
                boolean substream) {
            m_context = context;
            m_downloader = downloader;
            m_widgetSlot = widgetSlot;
            m_appConfig = appConfig;
            m_server = server;
            m_strings = strings;
            m_resetOnFail = reset_on_fail;
            m_substream = substream;
        }

        public void onCompleted(
                Exception ex,
                AsyncHttpResponse response,
                ByteBufferList byteBufferList) {
            Bitmap bm = null;
            try {
                // An error, a missing response or any non-200 status all leave bm null, which the
                // next block treats as a failed attempt.
                if(ex != null || response == null) bm = null;
                else if(response.code() == HttpURLConnection.HTTP_OK) {
                    bm = parseBitmap_noThrow(byteBufferList);
                }
            }
            catch(Exception ex1) {
                bm = null;
                Log.w("LRM Error",
                        "FrameDownloader.OpCallback.onCompleted: " + ex1);
            }
            try {
                if(bm != null) sendUpdateWidgetIntentWithImageData(bm);
                else {
                    if(m_substream) {
                        // Substream frame failed, fall back to the main stream
                        m_downloader.tryToDownloadMainStreamFrame();
                    } else {
                        // The failed state sends Clear false and a null time, the reset state
                        // Clear true and an empty time; both carry the failed-to-get-frame text
                        // and the camera title.
                        if(!m_resetOnFail) sendUpdateWidgetIntentWithFailedState();
                        else sendUpdateWidgetIntentWithResetState();
                    }
                }
            }
            catch(Exception ex2) {
                // A throw from starting the main-stream retry lands here and is only logged, so no
                // failure broadcast follows it.
                Log.w("LRM Error",
                        "FrameDownloader.OpCallback.onCompleted: failed to process results: " + ex2);
            }
        }

        private void sendUpdateWidgetIntentWithImageData(
                Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Four bytes per pixel matches the ARGB_8888 config requested when decoding; after
            // scaling, a 256x144 frame needs 147456 bytes.
            ByteBuffer bb = ByteBuffer.allocate(width * height * 4);
            bitmap.copyPixelsToBuffer(bb);
            // The receiver gets raw pixels rather than a compressed image, so the width and height
            // extras are what let it rebuild the bitmap.
            byte [] imageBuffer = bb.array();

            Intent intent = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);
            int timeFormat = m_appConfig.timeFormat();

            intent.setAction("com.Sellerix.evomobile.DRAWWIDGET_PROVIDER");
            intent.putExtra("com.Sellerix.evomobile.Preview.Title", m_widgetSlot.cameraTitle());
            // -999999 is the value that makes formattedTime skip the offset branch and format in
            // the device's default time zone.
            intent.putExtra("com.Sellerix.evomobile.Preview.Time", formattedTime(timeFormat, -999999));
            intent.putExtra("com.Sellerix.evomobile.Preview.Width", width);
            intent.putExtra("com.Sellerix.evomobile.Preview.Height", height);
            intent.putExtra("com.Sellerix.evomobile.Preview.Buffer", imageBuffer);
            intent.putExtra("com.Sellerix.evomobile.Preview.Clear", false);
            intent.putExtra("com.Sellerix.evomobile.Preview.Error", "");
            intent.putExtra("com.Sellerix.evomobile.Preview.Widget", m_widgetSlot.widgetId());
            intent.putExtra("com.Sellerix.evomobile.Preview.Number", m_widgetSlot.slotNumber());
            intent.putExtra("com.Sellerix.evomobile.Preview.Server", m_widgetSlot.serverId());
            intent.putExtra("com.Sellerix.evomobile.Preview.Camera", m_widgetSlot.cameraId());

            // Update the widget via its provider
            m_context.sendBroadcast(intent);
        }

        private void sendUpdateWidgetIntentWithFailedState() {

            Intent intent = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);

            intent.setAction("com.Sellerix.evomobile.DRAWWIDGET_PROVIDER");
            intent.putExtra("com.Sellerix.evomobile.Preview.Title", m_widgetSlot.cameraTitle());
            // Time and buffer are explicit nulls, cast so that the String and byte-array overloads
            // of putExtra are chosen.
            intent.putExtra("com.Sellerix.evomobile.Preview.Time", (String) null);
            intent.putExtra("com.Sellerix.evomobile.Preview.Width", 0);
            intent.putExtra("com.Sellerix.evomobile.Preview.Height", 0);
            intent.putExtra("com.Sellerix.evomobile.Preview.Buffer", (byte []) null);
            intent.putExtra("com.Sellerix.evomobile.Preview.Clear", false);
            intent.putExtra("com.Sellerix.evomobile.Preview.Error", m_strings.failedToGetFrame());
            intent.putExtra("com.Sellerix.evomobile.Preview.Widget", m_widgetSlot.widgetId());
            intent.putExtra("com.Sellerix.evomobile.Preview.Number", m_widgetSlot.slotNumber());
            intent.putExtra("com.Sellerix.evomobile.Preview.Server", m_widgetSlot.serverId());
            intent.putExtra("com.Sellerix.evomobile.Preview.Camera", m_widgetSlot.cameraId());

            // Update the widget via its provider
            m_context.sendBroadcast(intent);
        }

        private void sendUpdateWidgetIntentWithResetState() {
            Intent intent = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);

            intent.setAction("com.Sellerix.evomobile.DRAWWIDGET_PROVIDER");
            intent.putExtra("com.Sellerix.evomobile.Preview.Title", m_widgetSlot.cameraTitle());
            intent.putExtra("com.Sellerix.evomobile.Preview.Time", "");
            intent.putExtra("com.Sellerix.evomobile.Preview.Width", 0);
            intent.putExtra("com.Sellerix.evomobile.Preview.Height", 0);
            intent.putExtra("com.Sellerix.evomobile.Preview.Buffer", (byte []) null);
            intent.putExtra("com.Sellerix.evomobile.Preview.Clear", true);
            intent.putExtra("com.Sellerix.evomobile.Preview.Error", m_strings.failedToGetFrame());
            intent.putExtra("com.Sellerix.evomobile.Preview.Widget", m_widgetSlot.widgetId());
            intent.putExtra("com.Sellerix.evomobile.Preview.Number", m_widgetSlot.slotNumber());
            intent.putExtra("com.Sellerix.evomobile.Preview.Server", m_widgetSlot.serverId());
            intent.putExtra("com.Sellerix.evomobile.Preview.Camera", m_widgetSlot.cameraId());

            // Update the widget via its provider
            m_context.sendBroadcast(intent);
        }

        private Bitmap parseBitmap_noThrow(ByteBufferList byteBufferList) {
            Bitmap bm = null;

            try {

                // The whole response body is joined into one array because BitmapFactory decodes
                // from a single contiguous byte array.
                byte [] bitmapData = byteBufferList.getAllByteArray();

                // First read only the image dimensions
                int sampleSize = 1;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(
                        bitmapData, 0, bitmapData.length, options);

                // Double the sample size until the decoded image is below 512 pixels
                int maxDimension = Math.max(options.outWidth, options.outHeight);
                while(maxDimension / sampleSize >= 512) sampleSize *= 2;

                options = new BitmapFactory.Options();
                // inSampleSize makes the decoder skip pixels, so the full-size image is never held
                // in memory.
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                bm = BitmapFactory.decodeByteArray(
                        bitmapData, 0, bitmapData.length, options);
                // A null result means the bytes could not be decoded as an image; onCompleted
                // treats it as a failed attempt.
                if(bm == null) return null;

                // Scale to at most 256 pixels per side so we do not go over 256Kb for a bitmap
                int w = bm.getWidth();
                int h = bm.getHeight();
                int maxDim = Math.max(w, h);
                // The longer side always becomes 256 and the other keeps the ratio, so 480x270
                // becomes 256x144, and a smaller image such as 200x100 is enlarged to 256x128.
                int newW = 256 * w / maxDim;
                int newH = 256 * h / maxDim;
                Bitmap scaledBm = Bitmap.createScaledBitmap(bm, newW, newH, false);
                // The decoded bitmap is released right away, because only the scaled copy is sent
                // on; a bitmap already at that size comes back as itself and is kept.
                if(scaledBm != bm) bm.recycle();
                bm = scaledBm;
            }
            catch(Exception ex) {
                // Any decode or scaling error is logged and reported as no bitmap, which
                // onCompleted handles like a failed download.
                bm = null;
                Log.w("LRM Error", "FrameDownloader.OpCallback.parseBitmap_noThrow: " + ex);
            }

            return bm;
        }

        private String formattedTime(int timeFormat, int timeZoneOffsetSec) {
            String sdfStr = "HH:mm:ss";

            // A timeFormat of 12 selects a 12-hour clock with a day-period marker; any other value
            // gives 24-hour time.
            if(timeFormat == 12) sdfStr = "hh:mm:ss a";

            SimpleDateFormat sdf = new SimpleDateFormat(sdfStr);
            Date date = new Date();

            // A real offset shifts the current instant by that many seconds and formats it in UTC,
            // so an offset of 3600 shows the time one hour ahead of UTC.
            if(timeZoneOffsetSec > -999999) {
                long millis = System.currentTimeMillis() + timeZoneOffsetSec * 1000;
                date = new Date(millis);
                TimeZone tz = TimeZone.getTimeZone("UTC");
                sdf.setTimeZone(tz);
            }

            String timeStr = sdf.format(date);

            // Locales write the day-period marker in different forms; the dotted forms are
            // replaced first so that, for example, "pm." becomes "PM" rather than "PM.".
            if(timeFormat == 12) {
                timeStr = timeStr.replace("a.m.", "AM");
                timeStr = timeStr.replace("p.m.", "PM");
                timeStr = timeStr.replace("am.", "AM");
                timeStr = timeStr.replace("pm.", "PM");
                timeStr = timeStr.replace("am", "AM");
                timeStr = timeStr.replace("pm", "PM");
            }

            return timeStr;
        }

        /**
         * Copies of the outer downloader's settings for this attempt; m_substream says whether a
         * failure may still fall back to the main stream.
         */
        private Context m_context = null;
        private FrameDownloader m_downloader = null;
        private WidgetSlot m_widgetSlot = null;
        private AppConfig m_appConfig = null;
        private Server m_server = null;
        private ServiceStrings m_strings = null;
        private boolean m_resetOnFail = false;
        private boolean m_substream = false;
    }

    private Context m_context = null;
    private WidgetSlot m_widgetSlot = null;
    private AppConfig m_appConfig = null;
    private Server m_server = null;
    private ServiceStrings m_strings = null;
    private boolean m_resetOnFail = false;
    /**
     * The operation of the current attempt; replaced when the main-stream retry starts and cleared
     * by stop_noThrow.
     */
    private ServerHttpOperation m_httpOp = null;
}
