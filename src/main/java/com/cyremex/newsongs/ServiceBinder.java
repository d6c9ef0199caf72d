/*
 * Lets a bound client reach its service through a weak reference, which reads as null once the
 * service is collected.
 */
package com.cyremex.newsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client its service, held weakly so the binder never keeps it alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
