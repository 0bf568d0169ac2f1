package ixlavik.ui.tournaments

import ixlavik.fitting.Fit
import ixlavik.fitting.RemoteEffect

/**
 * Groups a list of [RemoteEffect]s with their source [Fit] as the key.
 */
class RemoteEffectSourceGrouping(private val elements: Iterable<RemoteEffect>) : Grouping<RemoteEffect, Fit> {
    /**
     * Each call to sourceIterator starts a new iteration over elements.
     */
    override fun sourceIterator(): Iterator<RemoteEffect> { return elements.iterator() }
    /**
     * Effects that come from the same source fit share one group, whatever their targets.
     */
    override fun keyOf(element: RemoteEffect): Fit { return element.source }
}
