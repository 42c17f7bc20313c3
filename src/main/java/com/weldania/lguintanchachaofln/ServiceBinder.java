package com.weldania.lguintanchachaofln;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that a local service hands to the components that bind to it: it hands out the
 * service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
