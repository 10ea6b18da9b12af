package com.google.android.gms.cast;

/**
 * Defers the notification-settings call on the service to a later run.
 */
final class zzad implements Runnable {
    final CastRemoteDisplayLocalService.NotificationSettings zza;
    final CastRemoteDisplayLocalService zzb;

    zzad(CastRemoteDisplayLocalService castRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.zzb = castRemoteDisplayLocalService;
        this.zza = notificationSettings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$1800(this.zzb, this.zza);
    }
}
