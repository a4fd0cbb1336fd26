/*
 * Hands the service object itself to a client bound in the same process. The service test casts
 * the result of onBind to this type.
 */
package com.cyritix.hiphopringtones;

import android.os.Binder;

/**
 * The binder that a service returns from onBind, so a client in the same process can reach it.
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
