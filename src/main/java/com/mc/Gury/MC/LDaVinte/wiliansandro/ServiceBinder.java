package com.mc.Gury.MC.LDaVinte.wiliansandro;

import android.os.Binder;

/** Hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
