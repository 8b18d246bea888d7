package com.ElreRio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
