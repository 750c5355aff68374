package com.mivorio.dev413647.app930293;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: the bound client reaches the service
 * through serviceReference. The reference is weak, so a held binder does not keep a destroyed
 * service alive, and get() may return null.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
