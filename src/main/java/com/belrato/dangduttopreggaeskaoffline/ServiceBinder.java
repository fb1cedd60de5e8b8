package com.belrato.dangduttopreggaeskaoffline;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/** Binder handed to a bound screen: it reaches the running service through the reference. */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
