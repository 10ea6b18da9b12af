package com.Sellerix.stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * The Android host's part that Robolectric lacks: {@code detachFd} hands out the descriptor's
 * number, as the platform does, so native code (here the Qt side's stand-in) can write to it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        // Unlike Android's detachFd, this leaves the descriptor owned here, so closing the
        // ParcelFileDescriptor still closes the number handed out.
        return getFd();
    }
}
