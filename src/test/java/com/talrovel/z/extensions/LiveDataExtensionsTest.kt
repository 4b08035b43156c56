/*
 * Checks that observeSingleEvents hands each SingleEvent to its observers only once: a handled
 * event is not replayed to an observer added later, and a new value reaches the list once even
 * with two observers attached.
 */
package com.talrovel.z.extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import com.talrovel.z.utils.SingleEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveDataExtensionsTest {

    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun aScreenMessageIsShownOnceEvenWhenObservedAgain() {
        // LiveData delivers only to owners that are at least STARTED, so the registry is moved to
        // RESUMED before anything is observed.
        owner.registry.currentState = Lifecycle.State.RESUMED
        val messages = MutableLiveData<SingleEvent<String>>()
        val shown = mutableListOf<String?>()
        messages.observeSingleEvents(owner) { shown.add(it.data) }
        messages.value = SingleEvent("wrong password")
        // a second observer, as after a configuration change, gets no replay of the handled event
        messages.observeSingleEvents(owner) { shown.add(it.data) }
        messages.value = SingleEvent("welcome")
        // The list has two entries, so "welcome" was taken once although two observers were
        // attached when it was set.
        assertEquals(listOf("wrong password", "welcome"), shown)
    }
}
