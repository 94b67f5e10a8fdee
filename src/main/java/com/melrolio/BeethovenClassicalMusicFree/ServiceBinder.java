package com.melrolio.BeethovenClassicalMusicFree;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so
 * {@code serviceReference.get()} gives null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        // Weak, so a client that keeps the binder after the service is destroyed doesn't keep the
        // service in memory. Check get() for null on every use.
        serviceReference = new WeakReference<>(service);
    }
}
