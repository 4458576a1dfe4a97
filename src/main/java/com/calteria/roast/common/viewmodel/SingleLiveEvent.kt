/*
 * Delivers each value set on it at most once. Setting a value raises the pending flag, and each
 * observer wrapper forwards the value only if it atomically clears that flag, so one observer
 * receives it and a resubscribe after a configuration change gets nothing.
 */
package com.calteria.roast.common.viewmodel

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending: AtomicBoolean = AtomicBoolean(false)


    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        // Observe the internal MutableLiveData
        super.observe(owner, object : Observer<T> {
            override fun onChanged(t: T?) {
                // compareAndSet lets exactly one wrapper win when several observers are notified
                // of the same value.
                if ((pending.compareAndSet(true, false))) {
                    observer.onChanged(t)
                }
            }
        })
    }


    override fun setValue(t: T?) {
        // The flag is raised before super.setValue so that the wrappers notified inside that call
        // already see it set.
        pending.set(true)
        super.setValue(t)
    }

    companion object {
        private val TAG: String = "SingleLiveEvent"
    }
}
