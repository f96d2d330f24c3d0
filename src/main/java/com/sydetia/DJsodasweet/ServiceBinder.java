/*
 * Wraps a service in a weak reference for binders returned to in-process clients.
 */
package com.sydetia.DJsodasweet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a local binding. It holds the service weakly, so a binding kept past the
 * service's end does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // serviceRef.get() returns null once the service has been collected, so callers have to
        // check it.
        serviceRef = new WeakReference<>(service);
    }
}
