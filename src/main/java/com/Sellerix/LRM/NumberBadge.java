/*
 * Sets the launcher icon badge count through ShortcutBadger below Android O only. On O and later
 * the call has no effect.
 */
package com.Sellerix.LRM;

import android.os.Build;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NumberBadge
{
    public static void setNumberBadgeValue_noThrow(int number, ForegroundService serviceContext)
    {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ShortcutBadger.applyCount(serviceContext.getApplicationContext(), number);
            }
        } catch (Exception e) {
            // Failures from the badge library are logged and never passed to the service.
            Log.w("LRM Error", "NumberBadge.setNumberBadgeValue_noThrow: " + e);
        }
    }
}
