/*
 * Checks two pieces from other packages: CombinedContext, a coroutine context holding several
 * elements, and ThrowingCollector. The context tests pin lookup by key, fold visiting each element
 * once, and equality and hash codes that ignore element order. They also pin that plus keeps
 * Dispatchers.Unconfined last. The collector test pins that the first emit rethrows the very
 * exception the collector was given.
 */
package com.syrevex.red1rect

import c2.CombinedContext

import java.io.IOException

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

import w2.ThrowingCollector

class RuntimeTest {
    private val name = CoroutineName("probe")
    private val job = Job()

    @Test
    fun combinedContextGetMinusKeyFoldAndOrderFreeEquality() {
        val context = CombinedContext(name, job)
        assertSame(job, context[Job])
        assertSame(name, context[CoroutineName])
        assertNull(context[Dispatchers.Unconfined.key])
        // Removing one of two elements returns the remaining element itself, not a one-element
        // context.
        assertSame(name, context.minusKey(Job))
        // Removing a key that is absent returns the same context object.
        assertSame(context, context.minusKey(Dispatchers.Unconfined.key))
        assertEquals(2, context.fold(0) { count, _ -> count + 1 })
        assertEquals(CombinedContext(job, name), context)
        assertEquals(CombinedContext(job, name).hashCode(), context.hashCode())
        assertNotEquals(CombinedContext(job, CoroutineName("other")), context)
    }

    @Test
    fun combinedContextPlusKeepsTheInterceptorLast() {
        val context = CombinedContext(name, job) + Dispatchers.Unconfined
        // plus puts Unconfined, the dispatcher, after the other elements.
        assertEquals("[$name, $job, Dispatchers.Unconfined]", context.toString())
        // A replaced element moves to the end, yet stays before the interceptor.
        val renamed = context + CoroutineName("other")
        assertEquals("[$job, CoroutineName(other), Dispatchers.Unconfined]", renamed.toString())
        // Adding the empty context returns the receiver itself.
        assertSame(context, context + EmptyCoroutineContext)
    }

    @Test
    fun failingCollectorThrowsOnTheFirstValue() {
        val failure = IOException("closed")
        // assertSame checks the identical object, not just an IOException with the same message.
        assertSame(failure, assertThrows(IOException::class.java) { runBlocking { ThrowingCollector(failure).emit("value") } })
    }
}
