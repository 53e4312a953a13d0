/*
 * A MutableLiveData whose observers receive only values set after they subscribed, not the value
 * replayed on registration. Each setValue increments a shared counter. Each observer is wrapped in
 * an ObserverWrapper that records the counter at creation and drops deliveries until the counter
 * has moved. The wrappers map links each caller's observer to its wrapper, so removal by the
 * caller's object unregisters the right instance.
 */
package com.telrator.accuradio.utils

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

open class VolatileLiveData<T>: MutableLiveData<T>() {


    private val lastValueSeq = AtomicInteger(0)


    /**
     * Keyed by the caller's observer, so observing the same observer twice keeps only the newer
     * wrapper in the map.
     */
    private val wrappers = HashMap<Observer<in T>, Observer<T>>()

    @MainThread
    override fun setValue(value: T?) {
        // The counter is bumped before dispatch so that wrappers receiving this value already see
        // a change.
        lastValueSeq.incrementAndGet()
        super.setValue(value)
    }

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val wrapper = ObserverWrapper(
            lastValueSeq,
            observer
        )
        wrappers[observer] = wrapper
        super.observe(owner, wrapper)
    }

    @MainThread
    override fun observeForever(observer: Observer<in T>) {
        val wrapper = ObserverWrapper(
            lastValueSeq,
            observer
        )
        wrappers[observer] = wrapper
        super.observeForever(wrapper)
    }

    @MainThread
    override fun removeObserver(observer: Observer<in T>) {
        // When the caller passes the original observer, its wrapper is looked up and unregistered
        // instead.
        wrappers[observer]?.let{
            wrappers.remove(observer)
            super.removeObserver(it)
        } ?: run {
            // The base class removes a destroyed owner's observer by the wrapper it registered.
            wrappers.values.removeAll { it == observer }
            super.removeObserver(observer)
        }
    }

}
