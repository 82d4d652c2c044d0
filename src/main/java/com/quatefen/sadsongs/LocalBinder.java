/*
 * Wraps a service object in a Binder, so a client bound in the same process can call getService
 * and use it directly.
 */
package com.quatefen.sadsongs;

import android.os.Binder;

/**
 * Hands a service bound in this process to its client.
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
