package com.google.android.gms.cast;

/**
 * Delayed check run after onCreate that stops the service if it was never started.
 */
final class zzaa implements Runnable {
    final CastRemoteDisplayLocalService zza;

    zzaa(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.zza = castRemoteDisplayLocalService;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService castRemoteDisplayLocalService = this.zza;
        // The flag is read once for the log line, then read again for the decision.
        boolean started = castRemoteDisplayLocalService.zzr;
        StringBuilder stringBuilder = new StringBuilder(59);
        stringBuilder.append("onCreate after delay. The local service been started: ");
        stringBuilder.append(started);
        castRemoteDisplayLocalService.zzx(stringBuilder.toString());
        // Stops the service when nothing has started it.
        if (!this.zza.zzr) {
            CastRemoteDisplayLocalService.access$1500(this.zza, "The local service has not been been started, stopping it");
            this.zza.stopSelf();
        }
    }
}
