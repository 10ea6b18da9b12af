/*
 * Hosts the Qt activity. It turns incoming intents into targets in ViewSkipper: shared server
 * lists, push-notification taps, widget taps, archive links, local notification taps, panic-button
 * taps and OAuth redirects. It also offers public helpers for permissions, device facts, casting,
 * media scanning and broadcasts to the foreground service. onCreate and onNewIntent run the same
 * chain of test methods in a fixed order and stop at the first one that claims the intent. On a
 * cold start each test gets true, so a match jumps straight back to the servers view. sActivity
 * keeps the running instance for the permission helpers.
 */
package com.Sellerix.LRM;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.UUID;

import org.qtproject.qt5.android.bindings.QtActivity;

public class LRMActivity extends QtActivity
                         implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "LRMActivity";

    /**
     * Only results that come back with this code are treated as a picked servers file in
     * onActivityResult.
     */
    public static final int CHOOSE_SERVERS_FILE_REQUEST_CODE = 0;

    /**
     * Stays null until onCreate runs. The permission helpers treat null as no request needed and
     * return true.
     */
    private static LRMActivity                  sActivity = null;
    /**
     * Only discoverRoutes creates this, and cast dereferences it, so discoverRoutes must run
     * first.
     */
    private ChromeCast                          m_chromeCast = null;
    private FirebaseAnalytics                   m_firebaseAnalytics = null;

    /**
     * The same string serves as the preferences file name and as the key inside that file.
     */
    private static final String                 HARDWARE_ID_STORAGE_ID = "STORED_HARDWARE_ID";
    /**
     * Static cache: the id is resolved once per process and then shared by every instance.
     */
    private static String                       hardwareId = null;

    public static LRMActivity getActivity() { return sActivity; }

    @Override public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      // The channel is created before the service start is broadcast. NotificationPopup builds its
      // notifications on this same channel id from Android O on.
      createNotificationChannel();
      startForegroundService();

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      // Set before the intent tests and token requests run, so helpers that call getActivity() can
      // already see this instance.
      sActivity = this;

      m_firebaseAnalytics = FirebaseAnalytics.getInstance(this);

      Intent intent = getIntent();

      // The chain stops at the first test that returns true, so its order sets which meaning wins
      // when an intent carries several markers. The OAuth test is not part of the chain here,
      // unlike in onNewIntent.
      boolean serverSharingIntent = testForServersSharingIntent(intent, true);

      if (!serverSharingIntent) {
        boolean notificationIntent = testForFCMNotifClickIntent(intent, true);
        if (!notificationIntent) {
          boolean widgetIntent = testForWidgetClickIntent(intent, true);
          if (!widgetIntent) {
            boolean archiveLinkIntent = testForArchiveUrlIntent(intent, true);
            if (!archiveLinkIntent) {
              boolean clickedNotification = testForNotifClickIntent(intent, true);
              if (!clickedNotification) {
                boolean clickedPanicButton = testForPanicButtonUrlIntent(intent, true);
                if (!clickedPanicButton) { /* default intent,  do nothing */ }
              }
            }
          }
        }
      }

      // Asks for a fresh installation token; the result is only logged.
      FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
        @Override public void onComplete(Task<InstallationTokenResult> task)
        {
          if (!task.isSuccessful() || task.getResult() == null) {
            Log.w(TAG, "FirebaseInstallations.getInstance().getToken failed: " + task.getException());
            return;
          }
          Log.d(TAG, "Token received");
        }
      });

      // The outcome is only logged here. attachBaseContext runs its own request and forwards the
      // token to ViewSkipper.
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override public void onComplete(Task<String> task)
        {
          if (!task.isSuccessful()) {
            Log.w(TAG, "FirebaseMessaging.getInstance().getToken() failed", task.getException());
            return;
          }
          Log.d(TAG, "FirebaseMessaging token received");
        }
      });
    }

    @Override protected void attachBaseContext(android.content.Context ctx)
    {
      super.attachBaseContext(ctx);
      // Any exception from the Firebase lookup is logged, so it cannot abort attaching the base
      // context.
      try {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
          @Override public void onComplete(Task<String> task)
          {
            if (!task.isSuccessful()) {
              Log.w(TAG, "Fetching FCM registration token failed", task.getException());
              return;
            }
            String token = task.getResult();
            // Only a token from a successful task reaches ViewSkipper; failures return early after
            // logging.
            ViewSkipper.forwardCloudToken(token);
          }
        });
      } catch (Exception e) {
        Log.w("LRM Error", "attachBaseContext Exception: " + e);
      }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires a successful result, the servers-file request code and non-null data. The same
        // verify-then-load pair runs in testForServersSharingIntent.
        if (resultCode==Activity.RESULT_OK && requestCode==CHOOSE_SERVERS_FILE_REQUEST_CODE && data!=null)
            if (ServersSharing.verifyIntention(data)) {
                ViewSkipper.skipBackToServersView();
                ViewSkipper.processLoadingSharedServers();
            }
    }

    private void createNotificationChannel()
    {
        // Notification channels exist only from API 26. Below that, nothing is created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            CharSequence      name = "App notification channel";
            String       description = "App notification channel";
            int               level = NotificationManager.IMPORTANCE_HIGH;
            // This id must match the one NotificationPopup passes to Notification.Builder, or its
            // notifications would target a missing channel.
            NotificationChannel chan = new NotificationChannel("com.Sellerix.evomobile.APPNOTIFICATIONCHANNEL", name, level);
                chan.setDescription(description);
                chan.enableLights(true);
                chan.enableVibration(true);
                chan.setLightColor(Color.GREEN);
                chan.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
    }

    private void startForegroundService()
    {
      // The foreground service is started indirectly, by broadcasting this action.
      BroadcastReceiver.sendSimpleIntent_noThrow(this, "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE_BROAD");
    }

    public void discoverRoutes()
    {
        // The cast helper is constructed on the UI thread. Each call replaces any earlier
        // instance.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                m_chromeCast = new ChromeCast(LRMActivity.this);
            }
        });
    }

    public void cast(final String  id, final String  url,
                     final String  title, final String  serverTitle)
    {
        // Runnables posted to the UI thread run in order. A cast posted after discoverRoutes
        // therefore finds m_chromeCast already set.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                m_chromeCast.cast(LRMActivity.this, id, url, title, serverTitle);
            }
        });
    }

    public void scanMedia(String fileNameWithPath)
    {
        // Null MIME types and a null callback: the scan is started and its result ignored.
        MediaScannerConnection.scanFile(getApplicationContext(),
                                        new String[] {fileNameWithPath}, null, null);
    }

    public boolean isNonMobileDataConnectionActive()
    {
        // Network reports mobile data when it is unsure or fails, so this returns false in those
        // cases.
        return !Network.isCurrentNetworkMobileData(LRMActivity.this);
    }

    public String getHardwareId()
    {
      // A real serial is used when the platform reports one. If Build.SERIAL equals Build.UNKNOWN,
      // the stored UUID below is used instead.
      if (hardwareId == null && !android.os.Build.SERIAL.equals(android.os.Build.UNKNOWN))
        hardwareId = android.os.Build.SERIAL;

      // Fallback path: read the persisted id, or create a random UUID and store it so later
      // processes return the same value.
      if (hardwareId == null) {

        Context appContext = getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(HARDWARE_ID_STORAGE_ID, Context.MODE_PRIVATE);

        hardwareId = prefs.getString(HARDWARE_ID_STORAGE_ID, null);
        if (hardwareId == null) {
          hardwareId = UUID.randomUUID().toString();
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString(HARDWARE_ID_STORAGE_ID, hardwareId);
          // commit() writes synchronously, so the id is on disk before it is returned.
          editor.commit();
        }
      }

      return hardwareId;
    }

    public String getSystemLanguage()
    {
      Configuration systemConfig = Resources.getSystem().getConfiguration();
      // From API 24 the first locale in the system list is the primary one; older versions expose
      // a single locale. For the en_US locale the result is "en".
      Locale locale = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            ? systemConfig.getLocales().get(0)
                            : systemConfig.locale;

      return locale.getLanguage();
    }

    public boolean onAppConfigChanged()
    {
      // Always returns true; only the broadcast is sent.
      BroadcastReceiver.sendSimpleIntent_noThrow(this, "com.Sellerix.evomobile.REFRESHAPPCFG_BROAD");
      return true;
    }

    public boolean onServerConfigChanged()
    {
      BroadcastReceiver.sendSimpleIntent_noThrow(this, "com.Sellerix.evomobile.REFRESHSERVERCFG_BROAD");
      return true;
    }

    public boolean onServiceStringsChanged()
    {
      BroadcastReceiver.sendSimpleIntent_noThrow(this, "com.Sellerix.evomobile.REFRESHSTRINGS_BROAD");
      return true;
    }

    public boolean onWidgetSlotConfigChanged(int number)
    {
      // The reset for the given slot number is sent before the general refresh, so receivers
      // handle the slot reset first.
      BroadcastReceiver.sendIntentWithIntegerExtra_noThrow(this,
                                                           "com.Sellerix.evomobile.RESETWIDGET_BROAD",
                                                           "com.Sellerix.evomobile.Preview.Number",
                                                           number);
      BroadcastReceiver.sendSimpleIntent_noThrow(this, "com.Sellerix.evomobile.REFRESHWIDGETCFG_BROAD");
      return true;
    }

    /**
     * Request codes: 1 retries camera detection, 2 reports a denied camera permission, 3 passes
     * the storage grant to DeviceStorage, and any other positive code reloads the current view.
     * Code 0, which the microphone and location helpers use, matches no branch and does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] result)
    {
      // camera detection
      if (requestCode == 1) {

        ViewSkipper.retryCameraDetection();
      }
      else
      // camera permission
      if (requestCode == 2) {

        // permissions and result are parallel arrays, so index i in one matches index i in the
        // other.
        for (int i = 0; i < permissions.length; ++i)
          if (permissions[i].equals(Manifest.permission.CAMERA))
            if (result[i] != PackageManager.PERMISSION_GRANTED)
              ViewSkipper.cameraPermissionDenied();
      }
      else
      // writing to external storage
      if (requestCode == 3) {

        for (int i = 0; i < permissions.length; ++i)
          if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Passes true only when the entry for this permission was granted.
            DeviceStorage.onWritingToExternalStoragePermissionImpl(result[i] == PackageManager.PERMISSION_GRANTED);
          }
      }
      else
        // generic
      if (requestCode > 0) {

        ViewSkipper.reloadCurrentView();
      }
    }

    /**
     * Returns true when no request is launched: the permission is already granted, a rationale
     * should be shown, there is no activity, or an exception occurs. Returns false right after
     * launching a request with code 0.
     */
    public boolean askForMicrophonePermissionsIfNeeded()
    {
      boolean isAskNeeded = true;
      try {
        LRMActivity activity = getActivity();
        if (activity == null)
          return true;

        // A request is needed only when the permission is missing and the system does not ask for
        // a rationale first.
        isAskNeeded = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                   && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
        if (isAskNeeded)
          ActivityCompat.requestPermissions(activity,
                                            new String[]{ Manifest.permission.RECORD_AUDIO },
                                            0);
      } catch (Exception e) {
        return true;
      }
      return !isAskNeeded;
    }

    /**
     * Same rules as the microphone helper, applied to fine location.
     */
    public boolean askForLocationPermissionsIfNeeded()
    {
      boolean isAskNeeded = true;
      try {
        LRMActivity activity = getActivity();
        if (activity == null)
          return true;

        isAskNeeded = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
          && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (isAskNeeded)
          ActivityCompat.requestPermissions(activity,
                                            new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                                            0);
      } catch (Exception e) {
        return true;
      }
      return !isAskNeeded;
    }

    public boolean isRunningOnTV()
    {
      // Either feature counts as a TV.
      return getPackageManager().hasSystemFeature( PackageManager.FEATURE_TELEVISION)
        ||
        getPackageManager().hasSystemFeature( PackageManager.FEATURE_LEANBACK);
    }

    public double dpToPxRatio()
    {
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      // Example: a density of 2.0 means 10 dp equals 20 px.
      return displayMetrics.density;
    }

    public double spToPxRatio()
    {
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      // scaledDensity includes the user's font scale. A density of 2.0 with a 1.15 font scale
      // gives 2.3.
      return displayMetrics.scaledDensity;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      // Enter is remapped to Back before either manager sees it. FiveButtonManager gets the key
      // first; MediaButtonManager gets it only if the first declines, and the Qt default handler
      // only if both decline.
      if (keyCode == KeyEvent.KEYCODE_ENTER)
        keyCode = KeyEvent.KEYCODE_BACK;

      if (FiveButtonManager.onKeyDown(keyCode))
        return true;

      if (MediaButtonManager.onKeyDown(keyCode))
        return true;

      return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
      // The same remapping on key up keeps down/up pairs matched for the managers.
      if (keyCode == KeyEvent.KEYCODE_ENTER)
        keyCode = KeyEvent.KEYCODE_BACK;

      if (FiveButtonManager.onKeyUp(keyCode))
        return true;

      if (MediaButtonManager.onKeyUp(keyCode))
        return true;

      return super.onKeyUp(keyCode, event);
    }

    @Override protected void onNewIntent(Intent intent)
    {
      super.onNewIntent(intent);

      // Warm start: the OAuth redirect is tested first, and every other test gets false. Matched
      // targets are stored without jumping views, except for server sharing, which always jumps.
      boolean oauthIntent = testForOAuthIntent(intent);
      if (!oauthIntent) {
        boolean serverSharingIntent = testForServersSharingIntent(intent, false);
        if (!serverSharingIntent) {
          boolean notificationIntent = testForFCMNotifClickIntent(intent, false);
          if (!notificationIntent) {
            boolean widgetIntent = testForWidgetClickIntent(intent, false);
            if (!widgetIntent) {
              boolean archiveLinkIntent = testForArchiveUrlIntent(intent, false);
              if (!archiveLinkIntent) {
                boolean clickedNotification = testForNotifClickIntent(intent, false);
                if (!clickedNotification) {
                  boolean clickedPanicButton = testForPanicButtonUrlIntent(intent, false);
                  if (!clickedPanicButton) { /* default intent,  do nothing */ }
                }
              }
            }
          }
        }
      }
    }

    /**
     * Only non-empty data URIs whose scheme equals the app scheme string count as an OAuth
     * response. The full URI string is handed over.
     */
    private boolean testForOAuthIntent(Intent intent)
    {
      Uri data = intent.getData();
      if (data == null)
        return false;

      if (data.equals(Uri.EMPTY))
        return false;

      if (!data.getScheme().equals("com.sellerix.evomobile"))
        return false;

      ViewSkipper.setOAuth2ResponseURI(data.toString());
      return true;
    }

    /**
     * All eight extras must be present, or it returns false so the next test runs. eventId is
     * quoted. channel, time, gotoArchive and serverId go in unquoted, as raw JSON values.
     * serverUrl, username and text are Base64 of their UTF-8 bytes, with NO_WRAP so no line breaks
     * enter the JSON string. Example: text "Hi" becomes "SGk=".
     */
    private boolean testForFCMNotifClickIntent(Intent intent, boolean instantSkipBackToServers)
    {
      Bundle extras = intent.getExtras();
      if (extras == null)
        return false;

      boolean allParamsExist = extras.get("eventId") != null
                            && extras.get("channel") != null
                            && extras.get("time") != null
                            && extras.get("gotoArchive") != null
                            && extras.get("serverId") != null
                            && extras.get("serverUrl") != null
                            && extras.get("username") != null
                            && extras.get("text") != null;
      if (!allParamsExist)
          return false;

      String eventId = extras.getString("eventId", "");
      String   channel = extras.getString("channel", "");
      String      time = extras.getString("time", "");
      String gotoArchive = extras.getString("gotoArchive", "");
      String  serverId = extras.getString("serverId", "");
      String serverUrl = extras.getString("serverUrl", "");
      String  username = extras.getString("username", "");
      String      text = extras.getString("text", "");

      try {
        String eventJson
          = "{ \"eventId\": \"" + eventId + "\""
          + ", \"channel\": " + channel
          + ", \"time\": " + time
          + ", \"gotoArchive\": " + gotoArchive
          + ", \"serverId\": " + serverId
          + ", \"serverUrl\": \"" + Base64.encodeToString(serverUrl.getBytes("UTF-8"), Base64.NO_WRAP) + "\""
          + ", \"username\": \"" + Base64.encodeToString(username.getBytes("UTF-8"), Base64.NO_WRAP) + "\""
          + ", \"text\": \"" + Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP) + "\""
          + " }";
        ViewSkipper.setCloudEvent(eventJson);
        if (instantSkipBackToServers)
           ViewSkipper.skipBackToServersView();
        return true;
      }
      catch (Exception e) {
        Log.w("LRM Error", "testForFCMNotifClickIntent: " + e);
      }

      // Also returns true after an exception, so no later test in the chain runs for this intent.
      return true;
    }

    private boolean testForWidgetClickIntent(Intent intent, boolean instantSkipBackToServers)
    {
      Bundle extras = intent.getExtras();
      if (extras == null)
        return false;

      // Only intents with the WidgetClick flag set match. Missing ServerId or CameraId extras
      // become 0.
      boolean clicked = extras.getBoolean("WidgetClick", false);
      if (!clicked)
        return false;

      int targetServer = extras.getInt("ServerId", 0);
      int targetCamera = extras.getInt("CameraId", 0);

      ViewSkipper.setSkipTarget(targetServer, targetCamera);
      if (instantSkipBackToServers)
        ViewSkipper.skipBackToServersView();

      return true;
    }

    /**
     * Any non-empty data URI matches, and its host becomes the archive target. In onNewIntent,
     * URIs with the app scheme are already consumed by the OAuth test.
     */
    private boolean testForArchiveUrlIntent(Intent intent, boolean instantSkipBackToServers)
    {
      Uri data = intent.getData();
      if (data == null)
        return false;

      if (data.equals(Uri.EMPTY))
        return false;

      ViewSkipper.setTargetArchive(data.getHost());
      if (instantSkipBackToServers)
        ViewSkipper.skipBackToServersView();

      return true;
    }

    /**
     * Jumps to the servers view and loads the shared servers whatever instantSkipBackToServers
     * says.
     */
    private boolean testForServersSharingIntent(Intent intent, boolean instantSkipBackToServers)
    {
      if (!ServersSharing.verifyIntention(intent))
        return false;

      ViewSkipper.skipBackToServersView();
      ViewSkipper.processLoadingSharedServers();

      return true;
    }

    /**
     * Reads the extras NotificationPopup puts on its tap intent. Example: server 3, event "e1",
     * time 5000, camera 2, no archive gives { "server": 3, "id": "e1", "time": 5000, "camera": 2,
     * "gotoArchive": false }.
     */
    private boolean testForNotifClickIntent(Intent intent, boolean instantSkipBackToServers)
    {
      Bundle extras = intent.getExtras();
      if (extras == null)
        return false;

      boolean clicked = extras.getBoolean("NotificationClick", false);
      if (!clicked)
        return false;

      int targetServer = extras.getInt("ServerId", 0);
      String targetEvent = extras.getString("EventId", "");
      long targetTime = extras.getLong("Time", 0);
      int targetCamera = extras.getInt("CameraId", 0);
      boolean targetGotoArchive = extras.getBoolean("GotoArch", false);

      String eventApiJson
        = "{ \"server\": " + targetServer
        + ", \"id\": \"" + targetEvent + "\""
        + ", \"time\": " + targetTime
        + ", \"camera\": " + targetCamera
        + ", \"gotoArchive\": " + (targetGotoArchive ? "true" : "false")
        + " }";

      ViewSkipper.setTargetEvent(eventApiJson);
      if (instantSkipBackToServers)
        ViewSkipper.skipBackToServersView();

      return true;
    }

    /**
     * Matches the PanicClick flag that PanicWidgetProvider puts on its click intent.
     */
    private boolean testForPanicButtonUrlIntent(Intent intent, boolean instantSkipBackToServers)
    {
      Bundle extras = intent.getExtras();
      if (extras == null)
        return false;

      boolean clickedPanicButton = extras.getBoolean("PanicClick", false);
      if (!clickedPanicButton)
        return false;

      ViewSkipper.setPanicFlag(true);
      if (instantSkipBackToServers)
        ViewSkipper.skipBackToServersView();

      return true;
    }
}
