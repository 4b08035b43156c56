package com.talrovel.z.utils

open class SingleEvent<out T>(val data: T) {
    var hasBeenHandled = false
        private set // Allow external read but not write

    /**
     * Returns the data and prevents its use again.
     */
    fun consumeMe(): T? {
        // Only the first call returns data; every later call returns null. A null data also
        // returns null on the first call.
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            data
        }
    }
}
