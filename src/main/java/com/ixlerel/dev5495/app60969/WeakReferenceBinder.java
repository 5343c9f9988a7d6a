/*
 * Binder holding its service weakly, so this binder's reference alone does not keep the service
 * from being collected.
 */
package com.ixlerel.dev5495.app60969;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class WeakReferenceBinder<S> extends Binder {

    WeakReference<S> ref;

    public WeakReferenceBinder(final S service) {
        ref = new WeakReference<>(service);
    }
}
