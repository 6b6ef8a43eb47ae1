/*
 * Implements an immutable coroutine context as a chain of nodes, each adding one Element on top of
 * a smaller context. Lookups walk from the newest element toward the leftmost one, and fold visits
 * elements oldest first. plus rebuilds the chain through minusKey so that each key appears once
 * and any ContinuationInterceptor ends up outermost. Equality compares element counts and then
 * membership, so chains holding the same elements in a different order are equal.
 */
package c2

import java.io.Serializable
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Immutable linked chain of context elements. element is the newest entry and left holds the rest,
 * either another CombinedContext or a single Element; plus and minusKey never leave
 * EmptyCoroutineContext inside a node.
 */
class CombinedContext(
    private val left: CoroutineContext,
    private val element: CoroutineContext.Element
) : CoroutineContext, Serializable {

    /**
     * Walks the chain with a loop instead of recursion, and the match nearest the newest end wins.
     * The loop ends at the leftmost plain Element, whose own get returns either that element or
     * null.
     */
    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Folds left first, so operation sees elements oldest to newest; a chain built as A, then B,
     * then C is visited A, B, C.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else
        context.fold<CoroutineContext>(this) { acc, element ->
            val removed = acc.minusKey(element.key)
            // If removing the key emptied the accumulator, the new element stands alone instead of
            // being wrapped around EmptyCoroutineContext.
            if (removed === EmptyCoroutineContext) element else {
                // make sure interceptor is always last in the context (and thus is fast to get when present)
                val interceptor = removed[ContinuationInterceptor]
                if (interceptor == null) CombinedContext(removed, element) else {
                    val left = removed.minusKey(ContinuationInterceptor)
                    if (left === EmptyCoroutineContext) CombinedContext(element, interceptor) else
                        CombinedContext(CombinedContext(left, element), interceptor)
                }
            }
        }

    override fun minusKey(key: Key<*>): CoroutineContext {
        // A match in this node drops just this node; this relies on each key occurring at most
        // once in the chain.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Returns this when nothing below changed, which keeps identity for the === checks in
            // plus.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    // number of elements: two in this node plus one per nested left node
    private fun size(): Int {
        var cur = this
        var size = 2
        while (true) {
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
                size++
            } else {
                return size
            }
        }
    }

    private fun contains(element: Element): Boolean = get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The leftmost entry is a plain Element in chains built by plus and minusKey,
                // which is what makes this cast hold.
                return contains(next as Element)
            }
        }
    }

    /**
     * Checks equal size and that every element of this is found in other; chains of A and B in
     * either order are equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * Lists elements oldest first, e.g. "[A, B]".
     */
    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
