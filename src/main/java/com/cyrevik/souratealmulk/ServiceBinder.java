package com.cyrevik.souratealmulk;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it only carries the service itself.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
