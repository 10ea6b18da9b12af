/*
 * Subclass of the platform receiver that both sends and receives broadcasts for the component
 * class named by ServiceConstantsOEM.OEM_BROADCAST_RECEIVER. Each received broadcast is turned
 * into an intent for ForegroundService. Actions ending in "_BROAD" are relayed without that
 * suffix, along with their extras. A null intent, boot completion and every other action start the
 * foreground service. Sending failures are logged, never thrown.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class BroadcastReceiver extends android.content.BroadcastReceiver
{
    /**
     * The intent names a component class, so the broadcast goes only to that receiver, not to
     * every app listening for the action.
     */
    public static void sendSimpleIntent_noThrow (Context context, String action)
    {
        try
        {
            Intent intent = new Intent(context, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
            intent.setAction(action);
            context.sendBroadcast(intent);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "BroadcastReceiver.sendSimpleIntent_noThrow: " + e);
        }
    }

    /**
     * Same as the simple send, with one int extra added under extraName.
     */
    public static void sendIntentWithIntegerExtra_noThrow (Context context, String action, String extraName, int extraValue)
    {
        try
        {
            Intent intent = new Intent(context, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
            intent.setAction(action);
            intent.putExtra(extraName, extraValue);
            context.sendBroadcast(intent);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "BroadcastReceiver.sendIntentWithIntegerExtra_noThrow: " + e);
        }
    }

    @Override
    public void onReceive (Context context, Intent intent)
    {
        try
        {
            if (intent == null)
            {
                ForegroundService.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE");
            }
            else
            {
                String action = intent.getAction();
                // If getAction returns null, endsWith throws, the catch below logs the exception,
                // and nothing is forwarded.
                if (action.endsWith("_BROAD"))
                {
                    //-- Forward the action without its "_BROAD" suffix, keeping the extras.
                    ForegroundService.sendSimpleIntent_noThrow(context, action.substring(0, action.length() - 6), intent.getExtras());
                }
                else if (action.equals(Intent.ACTION_BOOT_COMPLETED))
                {
                    // Boot completion and unknown actions lead to the same start request, so the
                    // service is started whatever woke the receiver.
                    ForegroundService.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE");
                }
                else
                {
                    ForegroundService.sendSimpleIntent_noThrow(context, "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE");
                }
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "BroadcastReceiver.onReceive: " + e);
        }
    }
}
