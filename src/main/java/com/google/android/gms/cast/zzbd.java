package com.google.android.gms.cast;

/**
 * Handles a result code: 0 sets state 2 and calls zza on listeners; any other code sets state 1
 * and passes it to zzb.
 */
final class zzbd implements Runnable {
    private final zzbj zza;
    private final int zzb;

    zzbd(zzbj controllerListener, int statusCode) {
        this.zza = controllerListener;
        this.zzb = statusCode;
    }

    @Override
    public final void run() {
        zzbj controllerListener = this.zza;
        int statusCode = this.zzb;
        // Only 0 counts as success; every nonzero code takes the state 1 path.
        if (statusCode == 0) {
            controllerListener.zza.zzz = 2;
            zzbk.access$3000(controllerListener.zza, true);
            zzbk.access$3100(controllerListener.zza, true);
            synchronized (controllerListener.zza.zzy) {
                for (zzp listener : controllerListener.zza.zzy) {
                    listener.zza();
                }
            }
            // The success path returns early and skips the zzV call below.
            return;
        }
        controllerListener.zza.zzz = 1;
        synchronized (controllerListener.zza.zzy) {
            for (zzp listener : controllerListener.zza.zzy) {
                listener.zzb(statusCode);
            }
        }
        controllerListener.zza.zzV();
    }
}
