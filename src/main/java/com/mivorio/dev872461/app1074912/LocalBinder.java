package com.mivorio.dev872461.app1074912;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process; the client reads the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
