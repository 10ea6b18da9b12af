package com.google.android.gms.cast;

/**
 * Passes a received zza status to zzbk when run.
 */
final class zzbh implements Runnable {
    private final zzbj zza;
    private final com.google.android.gms.cast.internal.zza zzb;

    zzbh(zzbj controllerListener, com.google.android.gms.cast.internal.zza applicationStatus) {
        this.zza = controllerListener;
        this.zzb = applicationStatus;
    }

    @Override
    public final void run() {
        zzbk.access$1900(this.zza.zza, this.zzb);
    }
}
