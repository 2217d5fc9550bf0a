package com.aldador.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for ParcelFileDescriptor.detachFd, which the host's ParcelFileDescriptor lacks: it
 * answers the descriptor's raw number and leaves it open for its new owner, the native side.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor
{
    // detached descriptors, held so that no Java cleaner closes them
    private static final List<FileDescriptor> detached = new ArrayList<FileDescriptor>();

    @RealObject
    private ParcelFileDescriptor realDescriptor;

    @Implementation
    protected int detachFd() {
        ParcelFileDescriptor wrapped = ReflectionHelpers.getField(realDescriptor, "mWrapped");
        if (wrapped != null) {
            return wrapped.detachFd();
        }
        // Android moves the number out of the FileDescriptor, leaving that object invalid, and
        // tells any peer that the descriptor was detached. Here getFd only reads the number.
        int fd = getFd();
        detached.add(getFileDescriptor());
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(realDescriptor, "mGuard"), "close");
        return fd;
    }
}
