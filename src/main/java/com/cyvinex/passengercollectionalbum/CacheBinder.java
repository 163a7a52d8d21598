package com.cyvinex.passengercollectionalbum;

import android.os.Binder;

/**
 * Hands a bound client in the same process the service itself.
 */
public class CacheBinder<T> extends Binder {

    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
