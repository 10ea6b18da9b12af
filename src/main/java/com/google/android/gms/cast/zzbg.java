package com.google.android.gms.cast;

/**
 * Passes a received zzy status to zzbk when run.
 */
final class zzbg implements Runnable {
    private final zzbj zza;
    private final com.google.android.gms.cast.internal.zzy zzb;

    zzbg(zzbj controllerListener, com.google.android.gms.cast.internal.zzy receiverStatus) {
        this.zza = controllerListener;
        this.zzb = receiverStatus;
    }

    @Override
    public final void run() {
        zzbk.access$2000(this.zza.zza, this.zzb);
    }
}
