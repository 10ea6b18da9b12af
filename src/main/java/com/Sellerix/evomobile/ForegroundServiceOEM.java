/*
 * Overrides three hooks of the imported foreground service so each returns one of this app's icon
 * resource IDs.
 */
package com.Sellerix.evomobile;

import com.Sellerix.LRM.ForegroundService;

public class ForegroundServiceOEM extends ForegroundService {

    @Override
    public int serviceIconId() {
        return R.drawable.service_icon;
    }

    @Override
    public int notificationIconId() {
        return R.drawable.notification_icon;
    }

    @Override
    public int largeIconId() {
        // The large icon reuses the launcher mipmap rather than a drawable.
        return R.mipmap.ic_launcher;
    }
}
