package com.cynelia.yasinwaqiahmulkrahmankahfi;

import android.os.Binder;

/**
 * A binder for a service in this process; it hands the service back to the client.
 */
public class LocalBinder<T> extends Binder {

    /**
     * Only usable in the same process, where the client can cast the binder to get the service.
     */
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
