/*
 * Base home-screen widget provider; subclasses supply the layout and view resource ids. It keeps a
 * saved mapping from system widget ids to slot numbers. The add, delete and restore callbacks
 * update that mapping, save it when it changed, and broadcast requests to refresh the config
 * screen and update the widgets. It also draws single widgets from custom broadcasts: a reset that
 * shows the not-ready icon, and a draw that carries raw ARGB pixels, text and the server and
 * camera ids for the click intent. The mapping is loaded lazily, with retries, before any of this
 * work.
 */
package com.Sellerix.LRM;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.nio.ByteBuffer;

public abstract class PreviewWidgetProvider extends AppWidgetProvider {


    /**
     * Static and incremented before each PendingIntent, so every click intent gets its own request
     * code. PendingIntent matching ignores extras, so without distinct codes an earlier intent
     * with older ServerId and CameraId extras could be reused. The counter restarts at 100000
     * whenever the process restarts.
     */
    static private int m_nextRequestCode = 100000;

    /**
     * Loaded on first use by createSlotMappingIfNeeded_noThrow; it stays null if every load
     * attempt fails.
     */
    private WidgetIdToSlotNumberMapping m_slotMapping = null;


    /**
     * Resource ids from subclasses; every RemoteViews built here uses these ids.
     */
    public abstract int widgetLayoutId();
    public abstract int notReadyIconId();
    public abstract int widgetId();
    public abstract int widgetTitleId();
    public abstract int widgetTimeId();
    public abstract int widgetSlotId();
    public abstract int widgetImageId();
    public abstract int widgetErrorId();

    /**
     * Targets the OEM provider class with the slot number; its onReceive_impl handles the action
     * in the reset branch.
     */
    static public void sendResetWidgetIntent_noThrow(Context context, int previewNumber) {
        try {
            Intent intent = new Intent(context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);
            intent.setAction("com.Sellerix.evomobile.RESETWIDGET_PROVIDER");
            intent.putExtra("com.Sellerix.evomobile.Preview.Number", previewNumber);
            context.sendBroadcast(intent);
        }
        catch (Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.sendResetWidgetIntent_noThrow: " + e);
        }
    }


    /**
     * Called when the first widget of this provider is placed. It asks, by broadcast, for the
     * foreground service to start.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        BroadcastReceiver.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE_BROAD");
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            onUpdate_impl(context, appWidgetManager, appWidgetIds);
        } catch (Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.onUpdate: " + e);
        }
    }


    /**
     * Newly added ids are recorded first, the mapping is saved once, and only then are the new
     * widgets drawn.
     */
    private void onUpdate_impl(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        boolean[] appWidgetIdWasAdded = new boolean[appWidgetIds.length];
        for ( int i = 0; i < appWidgetIds.length; i++ ) {
            appWidgetIdWasAdded[i] = false;
        }

        createSlotMappingIfNeeded_noThrow(context);
        boolean changed = false;

        for ( int i = 0; i < appWidgetIds.length; i++ ) {
            // Ids already in the mapping are left alone, so a repeated onUpdate for existing
            // widgets changes nothing and sends no broadcasts.
            if ( m_slotMapping.addWidgetIdIfDoesNotExist_noThrow(appWidgetIds[i]) ) {
                appWidgetIdWasAdded[i] = true;
                changed = true;
            }
        }

        // Zombie removal can change the mapping even when no id was added, and that also forces a
        // save.
        if ( m_slotMapping.removeZombies_noThrow(context, this.getClass().getName()) ) {
            changed = true;
        }

        if ( changed ) {
            WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow(context, m_slotMapping);
        }

        for ( int i = 0; i < appWidgetIds.length; i++ ) {
            if ( appWidgetIdWasAdded[i] == true) {
                int thisWidgetId = appWidgetIds[i];
                m_slotMapping.getSlotNumOfWidgetId_noThrow(thisWidgetId);
                // draw the initial state of the new widget
                RemoteViews views = new RemoteViews( context.getPackageName(), widgetLayoutId() );
                // A bare layout is pushed so the new widget shows its default look until a draw
                // broadcast arrives.
                appWidgetManager.updateAppWidget(thisWidgetId, views);
            }
        }

        // Both broadcasts are sent only after the changed mapping has been saved.
        if ( changed ) {
            // refresh the widget config screen
            BroadcastReceiver.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.REFRESHWIDGETCFG_BROAD");
            BroadcastReceiver.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.UPDATEWIDGETS_BROAD");
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        try {
            onDeleted_impl(context, appWidgetIds);
        } catch (Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.onDeleted: " + e);
        }
    }


    private void onDeleted_impl(Context context, int[] appWidgetIds) {

        int[] appWidgetSlotsToRemove = new int[appWidgetIds.length];
        for ( int i = 0; i < appWidgetIds.length; i++ ) {
            appWidgetSlotsToRemove[i] = -1;
        }

        createSlotMappingIfNeeded_noThrow(context);
        boolean changed = false;

        for ( int i = 0; i < appWidgetIds.length; i++ ) {
            // The slot is read before removal, because removal drops the id from the mapping.
            int thisSlot = m_slotMapping.getSlotNumOfWidgetId_noThrow(appWidgetIds[i]);
            if ( m_slotMapping.removeWidgetIdIfExists_noThrow(appWidgetIds[i]) ) {
                appWidgetSlotsToRemove[i] = thisSlot;
                // deleteSlotFile_noThrow ignores slots outside 1 to MAX_WIDGET_SLOTS.
                deleteSlotFile_noThrow(context, thisSlot);
                changed = true;
            }
        }

        if ( m_slotMapping.removeZombies_noThrow(context, this.getClass().getName()) ) {
            changed = true;
        }

        if ( changed ) {
            WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow( context, m_slotMapping );

            // refresh the widget config screen
            BroadcastReceiver.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.REFRESHWIDGETCFG_BROAD");
            BroadcastReceiver.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.UPDATEWIDGETS_BROAD");
        }
    }


    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        try {
            onRestored_impl(context, oldWidgetIds, newWidgetIds);
        } catch (Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.onRestored: " + e);
        }
    }


    private void onRestored_impl(Context context, int[] oldWidgetIds, int[] newWidgetIds) {

        // Old and new ids pair up by index, so arrays of different lengths leave the mapping
        // untouched.
        if ( oldWidgetIds.length != newWidgetIds.length ) {
            return;
        }

        boolean[] appWidgetIdWasReplaced = new boolean[newWidgetIds.length];
        for ( int i = 0; i < newWidgetIds.length; i++ ) {
            appWidgetIdWasReplaced[i] = false;
        }

        createSlotMappingIfNeeded_noThrow(context);
        boolean changed = false;

        for ( int i = 0; i < newWidgetIds.length; i++ ) {
            // relate the "old" slot with the incoming "new" widget id
            if ( m_slotMapping.replaceWidgetIdIfExists_noThrow(oldWidgetIds[i], newWidgetIds[i]) ) {
                appWidgetIdWasReplaced[i] = true;
                changed = true;
            }
        }

        if ( m_slotMapping.removeZombies_noThrow(context, this.getClass().getName()) ) {
            changed = true;
        }

        if ( changed ) {
            WidgetIdToSlotNumberMapping.saveToDefaultWidgetIdsFileOf_noThrow( context, m_slotMapping );

            // refresh the widget config screen
            BroadcastReceiver.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.REFRESHWIDGETCFG_BROAD");
            BroadcastReceiver.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.UPDATEWIDGETS_BROAD");
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            onReceive_impl(context, intent);
        } catch (Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.onReceive: " + e);
        }
    }


    private void onReceive_impl(Context context, Intent intent) {

        // The superclass turns the standard widget broadcasts into onUpdate, onDeleted, onEnabled
        // and onRestored calls before the custom actions below are checked.
        super.onReceive(context, intent);

        createSlotMappingIfNeeded_noThrow(context);

        String action = intent.getAction();
        // After a reboot the foreground service is requested again, in the same way as in
        // onEnabled.
        if ( Intent.ACTION_BOOT_COMPLETED.equals(action) ) {
            BroadcastReceiver.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE_BROAD");
        }
        else if ( "com.Sellerix.evomobile.RESETWIDGET_PROVIDER".equals(action) ) {
            // reset an individual widget to its initial state

            int slotToReset = 0;
            Bundle bundle = intent.getExtras();
            if ( bundle != null ) {
                if ( bundle.containsKey("com.Sellerix.evomobile.Preview.Number") ) {
                    // A missing key leaves slotToReset at 0.
                    slotToReset = bundle.getInt("com.Sellerix.evomobile.Preview.Number", 0);

                    // The slot's widget id is drawn only if it is still among the ids the system
                    // lists for this provider class. A slot with no live widget draws nothing.
                    int realWidgetToReset = m_slotMapping.getWidgetIdOfSlotNum_noThrow(slotToReset);

                    ComponentName thisWidget = new ComponentName(context.getPackageName(), this.getClass().getName());
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    for (int appWidgetId : appWidgetIds) {
                        if ( appWidgetId == realWidgetToReset ) {
                            RemoteViews views = new RemoteViews( context.getPackageName(), widgetLayoutId() );
                            views.setImageViewResource(widgetImageId(), notReadyIconId());
                            views.setTextViewText(widgetTitleId(), "");
                            views.setTextViewText(widgetTimeId(), "");
                            views.setTextViewText(widgetErrorId(), "");
                            views.setTextViewText(widgetSlotId(), String.valueOf(slotToReset));

                            Intent clickIntent = new Intent( context, ServiceConstantsOEM.OEM_ACTIVITY );
                            clickIntent.putExtra( "WidgetClick", true );
                            // Minus one is sent for both ids because the reset view has no server
                            // or camera to open.
                            clickIntent.putExtra( "ServerId", -1 );
                            clickIntent.putExtra( "CameraId", -1 );
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, ++m_nextRequestCode, clickIntent, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(widgetId(), pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                        }
                    }
                }
            }
        }
        else if ( "com.Sellerix.evomobile.DRAWWIDGET_PROVIDER".equals(action) ) {
            // draw an individual widget

            String title = null;
            String time = null;
            int fwidth = 0;
            int fheight = 0;
            boolean clear = false;
            String error = null;
            int widget = 0;
            int slot = 0;
            int serverId = 0;
            int cameraId = 0;

            Bundle bundle = intent.getExtras();
            if ( bundle != null ) {
                // All nine keys must be present or nothing is drawn. Server and Camera are
                // optional and default to 0.
                if ( bundle.containsKey("com.Sellerix.evomobile.Preview.Title") &&
                        bundle.containsKey("com.Sellerix.evomobile.Preview.Time") &&
                        bundle.containsKey("com.Sellerix.evomobile.Preview.Width") &&
                        bundle.containsKey("com.Sellerix.evomobile.Preview.Height") &&
                        bundle.containsKey("com.Sellerix.evomobile.Preview.Buffer") &&
                        bundle.containsKey("com.Sellerix.evomobile.Preview.Clear") &&
                        bundle.containsKey("com.Sellerix.evomobile.Preview.Error") &&
                        bundle.containsKey("com.Sellerix.evomobile.Preview.Widget") &&
                        bundle.containsKey("com.Sellerix.evomobile.Preview.Number") ) {

                    title = bundle.getString("com.Sellerix.evomobile.Preview.Title");
                    time = bundle.getString("com.Sellerix.evomobile.Preview.Time");
                    fwidth = bundle.getInt("com.Sellerix.evomobile.Preview.Width", 0);
                    fheight = bundle.getInt("com.Sellerix.evomobile.Preview.Height", 0);
                    byte[] buffer = bundle.getByteArray("com.Sellerix.evomobile.Preview.Buffer");
                    clear = bundle.getBoolean("com.Sellerix.evomobile.Preview.Clear", false);
                    error = bundle.getString("com.Sellerix.evomobile.Preview.Error");
                    widget = bundle.getInt("com.Sellerix.evomobile.Preview.Widget", 0);
                    slot = bundle.getInt("com.Sellerix.evomobile.Preview.Number", 0);
                    serverId = bundle.getInt("com.Sellerix.evomobile.Preview.Server", 0);
                    cameraId = bundle.getInt("com.Sellerix.evomobile.Preview.Camera", 0);

                    ComponentName thisWidget = new ComponentName(context.getPackageName(), this.getClass().getName());
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    for (int appWidgetId : appWidgetIds) {
                        // Only the widget id carried in the extras is redrawn, and only if it is
                        // still live for this provider.
                        if ( appWidgetId == widget ) {
                            RemoteViews views = new RemoteViews( context.getPackageName(), widgetLayoutId() );

                            Bitmap frame = null;
                            // The buffer must hold at least width times height times 4 bytes of
                            // ARGB_8888 pixels; for example, 320 by 240 needs 307200. A shorter
                            // buffer makes copyPixelsFromBuffer throw, and onReceive logs that
                            // exception, so nothing is drawn.
                            if ( fwidth > 0 && fheight > 0 && buffer != null ) {
                                frame = Bitmap.createBitmap(fwidth, fheight, Bitmap.Config.ARGB_8888);
                                frame.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
                            }

                            if ( frame != null ) {
                                // refresh one widget with the new frame
                                views.setImageViewBitmap(widgetImageId(), frame);
                            }
                            else {
                                // With no usable frame, the image is set to the not-ready icon
                                // only when clear is true.
                                if ( clear == true ) {
                                    views.setImageViewResource(widgetImageId(), notReadyIconId());
                                }
                            }

                            if ( title != null ) {
                                // draw the new title
                                views.setTextViewText(widgetTitleId(), title);
                            }

                            if ( time != null ) {
                                // draw the new time
                                views.setTextViewText(widgetTimeId(), time);
                            }

                            if ( error != null ) {
                                // draw the error indicator
                                views.setTextViewText(widgetErrorId(), error);
                            }

                            // The slot label is always written; the text views above are set only
                            // for non-null values.
                            views.setTextViewText(widgetSlotId(), String.valueOf(slot));

                            Intent clickIntent = new Intent( context, ServiceConstantsOEM.OEM_ACTIVITY );
                            clickIntent.putExtra( "WidgetClick", true );
                            clickIntent.putExtra( "ServerId", serverId );
                            clickIntent.putExtra( "CameraId", cameraId );
                            // The click intent opens the OEM activity with the server and camera
                            // from the draw broadcast.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, ++m_nextRequestCode, clickIntent, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(widgetId(), pendingIntent);
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }


    /**
     * When this load fails, m_slotMapping stays null, and the callers' later dereference throws an
     * exception that their outer wrappers log.
     */
    private void createSlotMappingIfNeeded_noThrow(Context context) {
        try {
            if ( m_slotMapping == null ) {
                createSlotMapping(context);
            }
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetProvider.createSlotMappingIfNeeded_noThrow: " + e);
        }
    }


    /**
     * Makes up to four attempts, sleeping 500, 1000 and then 1500 ms between them, so it can block
     * the calling thread for about 3 seconds. The first non-null result wins.
     */
    private void createSlotMapping(Context context) {
        WidgetIdToSlotNumberMapping mapping = null;
        for ( int i = 0; i <= 3; i++ ) {
            if ( i > 0 ) {
                // wait a bit longer before each retry
                try {
                    Thread.sleep(500 * i);
                } catch (InterruptedException e) {
                    Log.w("LRM Error", "PreviewWidgetProvider.createSlotMapping - Thread.sleep: " + e);
                }
            }
            mapping = WidgetIdToSlotNumberMapping.makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(context);
            if (mapping != null) {
                break;
            }
        }
        if ( mapping != null ) {
            m_slotMapping = mapping;
        }
        else {
            Log.w("LRM Error", "PreviewWidgetProvider.createSlotMapping failed");
        }
    }


    /**
     * Slot files live in the app's private files directory as widget_slot_N.xml. Out-of-range
     * slots are ignored, and a failed delete is not reported.
     */
    private void deleteSlotFile_noThrow(Context context, int slot) {
        if ( slot < 1 || slot > ServiceConstantsOEM.MAX_WIDGET_SLOTS ) {
            return;
        }
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File path = cw.getFilesDir();
            File file = new File(path, "widget_slot_" + slot + ".xml");
            file.delete();
        }
        catch (Exception e) {
            Log.w("LRM Error", "PreviewWidgetProvider.deleteSlotFile_noThrow: " + e);
        }
    }


    /**
     * Counts the widget ids the system currently lists for this concrete provider class.
     */
    private int liveWidgetCount(Context context) {
        int liveWidgetCount = 0;

        ComponentName thisWidget = new ComponentName(context.getPackageName(), this.getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        liveWidgetCount = appWidgetIds.length;

        return liveWidgetCount;
    }


}
