/*
 * Extensions for observing LiveData that drop null values before they reach the callback, plus a
 * getter that fails on a null value instead of returning it.
 */
package com.talrovel.z.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.talrovel.z.utils.SingleEvent

/**
 * Throws IllegalStateException whenever value is null, which includes reading it before any value
 * has been set.
 */
val <T> LiveData<T>.nonNullValue: T
    get() = this.value ?: throw IllegalStateException("You should not use nullable values in livedata")

fun <T> LiveData<T>.observeNonNull(owner: LifecycleOwner, observer: (T) -> Unit) {
    this.observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            if (value != null) observer.invoke(value)
        }
    })
}

fun <T> LiveData<SingleEvent<T>>.observeSingleEvents(owner: LifecycleOwner, observer: (SingleEvent<T>) -> Unit) {
    this.observe(owner, object : Observer<SingleEvent<T>> {
        override fun onChanged(value: SingleEvent<T>) {
            // The callback receives the whole event wrapper, and only when consumeMe() returns
            // non-null.
            if (value?.consumeMe() != null) observer.invoke(value)
        }
    })
}


fun <T> LiveData<T>.safeObserve(owner: LifecycleOwner, observer: (T) -> Unit) {
    this.observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            if (value != null) observer.invoke(value)
        }
    })
}
