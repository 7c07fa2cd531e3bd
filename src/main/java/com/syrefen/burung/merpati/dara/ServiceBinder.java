package com.syrefen.burung.merpati.dara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service instance to its clients; weak, so a bound client does not keep it alive. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
