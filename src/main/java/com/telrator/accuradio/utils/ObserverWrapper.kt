package com.telrator.accuradio.utils

import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Emissions are dropped while the shared sequence still equals its value at construction, so a
 * value held before observing is not redelivered. From the first newer value on, calls go straight
 * through.
 */
internal class ObserverWrapper<T>(private var currentSeq: AtomicInteger, private val observer: Observer<in T>): Observer<T> {

    private val initialSeq  =  currentSeq.get()
    private var _observer: Observer<in T> = Observer {
        //check to see if we're updated
        if (currentSeq.get() != initialSeq ){
            //OK we've updated the underlying data
            _observer = observer // change over observers for subsequent calls
            _observer.onChanged(it)  // and call the new/old observer for this update
        }
    }

    override fun onChanged(t: T) {
        _observer.onChanged(t)
    }


}
