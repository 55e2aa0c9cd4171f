package com.mivorio.dev774470.app880277;

import android.os.Binder;

/**
 * What a service's onBind returns: it hands a caller bound in the same process the service itself.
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
