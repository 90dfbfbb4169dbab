package com.mirono.newalbum;

import android.os.Binder;

/**
 * Binder for a service bound from inside this process: it hands out the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Lets a client in the same process call the service's methods directly.
     */
    public T getService() {
        return service;
    }
}
