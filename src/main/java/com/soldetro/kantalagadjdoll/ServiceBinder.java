package com.soldetro.kantalagadjdoll;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands bound clients a weak reference to the local service instance. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
