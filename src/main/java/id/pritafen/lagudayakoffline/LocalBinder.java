/*
 * Lets a client in the same process reach the bound service through serviceRef; the weak reference
 * does not keep the service alive, so get() can return null.
 */
package id.pritafen.lagudayakoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a weak reference to the service itself (same process only).
 */
public class LocalBinder<T>
        extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
