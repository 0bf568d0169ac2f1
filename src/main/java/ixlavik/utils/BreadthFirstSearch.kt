package ixlavik.utils

/**
 * Calls [action] for all values in this [Collection], as well as all values found recursively expanded by
 * calling [childrenOf].
 *
 * The [action] is called in breadth-first search order, so that lower-depth nodes are processed before higher-depth
 * nodes.
 *
 * It is "safe" to call this function if the [childrenOf] function may generate cycles (e.g. the relation is not a
 * tree). If the relation is actually a tree and there are no cycles, the [isTree] parameter can be set to skip some
 * bookkeeping relating to cycle removal.
 *
 * @param initialQueueCapacity if you know an upper bound or you have an expected size of the immediate children,
 * you can set this to avoid reallocation of the internal queue data structure.
 */
inline fun <T> Collection<T>.inBfsOrder(
	crossinline childrenOf: (T) -> Iterable<T>,
	isTree: Boolean = false,
	initialQueueCapacity: Int = 0,
	action: (T) -> Unit
) {
	// The capacity is only a starting size; the deque still grows as children are added.
	val deque = ArrayDeque<T>(initialQueueCapacity)
	// Roots keep their iteration order and all come before any child. An empty collection runs no
	// action.
	deque.addAll(this)
	// Values already processed (or initially present); not tracked at all for trees
	val visited: MutableSet<T>? = if (isTree) null else this.toMutableSet()
	while (deque.isNotEmpty()) {
		// Taking from the front while children go to the back keeps FIFO order, so every node at
		// depth n is processed before any node at depth n + 1.
		val value = deque.removeFirst()
		action(value)
		// Roots are already in the set from its construction. Membership uses equals and hashCode
		// of T.
		visited?.add(value)
		for (child in childrenOf(value)) {
			// A child is marked when it is queued, so one reached from several parents is queued
			// only once. With isTree set, nothing is filtered, so a cycle in childrenOf would make
			// this loop never finish.
			if ((visited != null) && !visited.add(child))
				continue
			deque.add(child)
		}
	}
}

/**
 * Calls [action] for this node and all the nodes found recursively expanded by calling [childrenOf].
 *
 * The [action] is called in breadth-first search order, so that lower-depth nodes are processed before higher-depth
 * nodes.
 *
 * It is "safe" to call this function if the [childrenOf] function may generate cycles (e.g. the relation is not a
 * tree). If the relation is actually a tree and there are no cycles, the [isTree] parameter can be set to skip some
 * bookkeeping relating to cycle removal.
 *
 * @param initialQueueCapacity if you know an upper bound or you have an  expected size of the immediate children,
 * you can set this to avoid reallocation of the internal queue data structure.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun <T> T.inBfsOrder(
    crossinline childrenOf: (T) -> Iterable<T>,
    isTree: Boolean = false,
    initialQueueCapacity: Int = 0,
    action: (T) -> Unit
) {
    // The single node is wrapped as a one-element root collection, so it is always the first value
    // passed to action.
    listOf(this).inBfsOrder(childrenOf, isTree, initialQueueCapacity, action)
}

/**
 * Generates a [Sequence] of all values in this [Collection], as well as all values found recursively expanded by
 * calling [childrenOf].
 *
 * The [Sequence] is generated in breadth-first search order, so that lower-depth nodes come before higher-depth nodes.
 *
 * It is "safe" to call this function if the [childrenOf] function may generate cycles (e.g. the relation is not a
 * tree). If the relation is actually a tree and there are no cycles, the [isTree] parameter can be set to skip some
 * bookkeeping relating to cycle removal.
 *
 * @param initialQueueCapacity if you know an upper bound or you have an expected size of the immediate children,
 * you can set this to avoid reallocation of the internal queue data structure.
 */
inline fun <T> Collection<T>.bfsSequence(
	crossinline childrenOf: (T) -> Iterable<T>,
	isTree: Boolean = false,
	initialQueueCapacity: Int = 0
): Sequence<T> =
	sequence {
		// This compiles only because inBfsOrder is inline: yield runs inside the sequence block.
		// Traversal is lazy, so childrenOf is called only as far as the consumer pulls elements,
		// and a partly consumed sequence never expands the rest.
		this@bfsSequence.inBfsOrder(childrenOf, isTree, initialQueueCapacity) {
			yield(it)
		}
	}

/**
 * Generates a [Sequence] of this node and all the nodes found recursively expanded by calling [childrenOf].
 *
 * The [Sequence] is generated in breadth-first search order, so that lower-depth nodes come before higher-depth nodes.
 *
 * It is "safe" to call this function if the [childrenOf] function may generate cycles (e.g. the relation is not a
 * tree). If the relation is actually a tree and there are no cycles, the [isTree] parameter can be set to skip some
 * bookkeeping relating to cycle removal.
 *
 * @param initialQueueCapacity if you know an upper bound or you have an  expected size of the immediate children,
 * you can set this to avoid reallocation of the internal queue data structure.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun <T> T.bfsSequence(
    crossinline childrenOf: (T) -> Iterable<T>,
    isTree: Boolean = false,
    initialQueueCapacity: Int = 0
): Sequence<T> {
    // Same wrapping: this node is always the first element of the sequence.
    return listOf(this).bfsSequence(childrenOf, isTree, initialQueueCapacity)
}
