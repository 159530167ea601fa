/*
 * Wraps a service in a binder that holds only a weak reference, so a client reading
 * serviceRef.get() can receive null.
 */
package nl.meldatra.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. The reference is weak, so a bound client
 * does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
