package com.renverix.nctdream.bom;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; it holds its service weakly so a lingering client connection
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Clients must check get() for null: the reference clears once the service is collected.
        serviceRef = new WeakReference<>(service);
    }
}
