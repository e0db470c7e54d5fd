package com.drasaren.Media.aghani.zaman;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. A bound screen takes
 * its service from serviceReference; the reference is weak so a binder kept by the system does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
