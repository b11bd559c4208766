/*
 * Binder that hands a client in the same process the service object itself, so the client can call
 * its methods directly.
 */
package com.belbevex.nellakharismaalbum;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: a bound client gets the service from it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
