package com.google.android.gms.cast;

/**
 * Handles a status code by setting state 1, notifying listeners, then running follow-up steps.
 */
final class zzbc implements Runnable {
    private final zzbj zza;
    private final int zzb;

    zzbc(zzbj controllerListener, int statusCode) {
        this.zza = controllerListener;
        this.zzb = statusCode;
    }

    @Override
    public final void run() {
        zzbj controllerListener = this.zza;
        int statusCode = this.zzb;
        zzbk clients = controllerListener.zza;
        zzbk.access$2200(clients);
        clients.zzz = 1;
        // Listeners are iterated under their own lock so concurrent changes cannot interrupt the
        // loop.
        synchronized (clients.zzy) {
            for (zzp listener : clients.zzy) {
                listener.zzd(statusCode);
            }
        }
        // Runs only after every listener has received the status code.
        clients.zzV();
        clients.zzU(clients.zza);
    }
}
