package com.dorvarel.alan_walker.best_song;

import android.os.Binder;

/**
 * Hands a bound client the service itself, which runs in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
