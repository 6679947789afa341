package com.dranelix.LaguGigiMp3Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound in-process service to its client. The reference is weak, so get() yields null
 * once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
