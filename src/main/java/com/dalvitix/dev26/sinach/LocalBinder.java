/*
 * The weak reference lets the service be collected even while a client still holds the binder, so
 * a client may find the reference cleared.
 */
package com.dalvitix.dev26.sinach;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients: it leads back to the service itself. */
public class LocalBinder<S> extends Binder
{
    final WeakReference<S> serviceReference;

    public LocalBinder(S service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
