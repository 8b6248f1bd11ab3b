/*
 * These tests check the Observable in this package: creating one from an OnSubscribe, map, moving
 * delivery onto the pool or the main looper, passing errors on, and removing subscribers with an
 * unsubscribe hook.
 */
package com.heytap.nearx.cloudconfig.subscribe

import android.os.Looper.getMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class ObservableTest {
    /**
     * Wraps a lambda as the OnSubscribe, with an optional hook passed on to create.
     */
    private fun <T> source(body: ((T) -> Unit) -> Unit, onUnsubscribe: (() -> Unit)? = null) =
        Observable.create(object : OnSubscribe<T> {
            override fun subscribe(subscriber: (T) -> Unit) = body(subscriber)
        }, onUnsubscribe)

    @Test
    fun createDeliversAndMapTransformsDroppingNulls() {
        val got = mutableListOf<Any?>()
        source<Int>({ it(1); it(2) }).subscribe { got.add(it) }
        // map drops the null that 1 maps to, so only "v2" follows the plain 1 and 2.
        source<Int>({ it(1); it(2) }).map { if (it > 1) "v$it" else null }.subscribe { got.add(it) }
        assertEquals(listOf(1, 2, "v2"), got)
    }

    @Test
    fun observeOnIoDeliversOnThePool() {
        val thread = CompletableFuture<Thread>()
        source<Int>({ it(1) }).observeOn(Scheduler.getInstance()).subscribe { thread.complete(Thread.currentThread()) }
        // Delivery on the pool arrives on a thread other than the test thread.
        assertNotSame(Thread.currentThread(), thread.get(5, SECONDS))
    }

    @Test
    fun subscribeOnMainPostsValuesFromOtherThreadsOnce() {
        val sent = CompletableFuture<Unit>()
        var on: Thread? = null
        // The value is sent from a pool thread.
        val upstream = source<Int>({ s -> Scheduler.execute { s(1); sent.complete(Unit) } })
        upstream.subscribeOn(Scheduler(true)).subscribe { on = Thread.currentThread() }
        sent.get(5, SECONDS)
        // Even after the pool has sent the value, nothing has been delivered yet, because it waits
        // on the main looper.
        assertNull(on)
        shadowOf(getMainLooper()).idle()
        // Under Robolectric the main looper runs on the test thread, so idling it delivers the
        // value here.
        assertSame(Thread.currentThread(), on)
        // subscribeOn accepts only a main-thread scheduler, so a default Scheduler is refused.
        assertThrows(IllegalArgumentException::class.java) { upstream.subscribeOn(Scheduler()) }
    }

    @Test
    fun sourceErrorsReachEveryListeningSubscriber() {
        val boom = IllegalStateException("boom")
        val errors = mutableListOf<Throwable>()
        val failing = source<Int>({ throw boom })
        failing.map { it + 1 }.subscribe({}, { errors.add(it) })
        failing.subscribe { }
        // The second subscription has no error handler, yet boom is added a second time.
        assertEquals(listOf(boom, boom), errors)
    }

    @Test
    fun disposeRemovesAndRunsTheHookOnceEmpty() {
        var hooks = 0
        val got = mutableListOf<String>()
        val o = source<Int>({}, { hooks++ })
        val a = o.subscribe { got.add("a$it") }
        val b = o.subscribe { got.add("b$it") }
        // Removing one of two subscribers leaves the hook unrun.
        a.dispose()
        assertEquals(0, hooks)
        // True shows that b is still subscribed and received the value.
        assertTrue(o.dispatchNext(1))
        b.dispose()
        // The hook runs once the last subscriber is removed.
        assertEquals(1, hooks)
        // Subscribed with true, c takes a single value and is then removed, so the next dispatch
        // returns false and the hook runs a second time.
        o.subscribe(LambdaSubscriber<Int>({ got.add("c$it") }, null), true)
        o.dispatchNext(3)
        assertFalse(o.dispatchNext(4))
        assertEquals(2, hooks)
        assertEquals(listOf("b1", "c3"), got)
    }
}
