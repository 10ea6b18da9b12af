package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Runs when the remote display stop task finishes, whether or not it succeeded.
 */
final class zzag implements OnCompleteListener<Void> {
    final CastRemoteDisplayLocalService zza;

    zzag(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.zza = castRemoteDisplayLocalService;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            this.zza.zzx("Unable to stop the remote display, result unsuccessful");
            // The callbacks are held by reference and may already be gone, so null is skipped.
            CastRemoteDisplayLocalService.Callbacks callbacks = (CastRemoteDisplayLocalService.Callbacks) this.zza.zzf.get();
            if (callbacks != null) {
                // Reports a failed stop to callbacks with status code 2202.
                callbacks.onRemoteDisplaySessionError(new Status(2202));
            }
        } else {
            this.zza.zzx("remote display stopped");
        }
        // Runs on both success and failure, after callbacks have been told.
        CastRemoteDisplayLocalService.access$3300(this.zza, null);
    }
}
