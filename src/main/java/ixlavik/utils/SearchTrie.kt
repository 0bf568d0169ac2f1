package ixlavik.utils

/**
 * For searching a collection of objects by the prefixes of the text associated with each object.
 *
 * @property searchItems All items that are stored in the subtree whose root is this node.
 */
class SearchTrie<T> {
    /**
     * An item is stored at every node whose depth is at least the minimum query length, along the
     * path of its text, so a search reads its results straight from one node.
     */
    private val searchItems = mutableListOf<T>()

    private val children = mutableMapOf<Char, SearchTrie<T>>()

    /**
     * @param item The item to add.
     * @param text The text that should be associated with the item.
     * The item should be found by searching for any prefix of this [text].
     * @param minQueryLength The minimum length of prefixes of [text] that can be used to reach [item].
     */
    fun add(
        item: T,
        text: String,
        minQueryLength: Int = 1,
    ) {
        var node: SearchTrie<T> = this
        var remainingQueryLength = minQueryLength
        for (index in text.indices) {
            // Checked before descending, so the node at depth i gets the item only once i >=
            // minQueryLength; with the default of 1 the root never holds it, and an empty query
            // finds nothing.
            if (remainingQueryLength <= 0) {
                node.searchItems.add(item)
            }
            remainingQueryLength--

            val key = text[index]
            node = node.children.getOrPut(key) {
                SearchTrie()
            }
        }
        // The loop adds to nodes before stepping down, so the deepest node, for the full text, is
        // handled here.
        if (remainingQueryLength <= 0) {
            node.searchItems.add(item)
        }
    }

    /**
     * @throws IllegalArgumentException If string is not already in this trie.
     */
    fun remove(item: T, text: String) {
        remove(item, text, 0)
    }

    /**
     * @throws IllegalArgumentException If string is not already in this trie.
     */
    private fun remove(item: T, text: String, index: Int) {
        // Removes one occurrence at each node on the path, mirroring add, which may not have added
        // it at shallower nodes; remove is then a no-op there.
        searchItems.remove(item)
        if (index == text.length) {
            return
        }
        val child = children[text[index]]
            ?: throw IllegalArgumentException("Text \"$text\" is not in this SearchTrie")
        child.remove(item, text, index + 1)
        // A child left with no items, and no children holding any, is pruned so unused branches
        // don't pile up.
        if (child.searchItems.isEmpty() && child.children.isEmpty()) {
            children.remove(text[index])
        }
    }

    fun search(word: String): Iterable<T> {
        var tree: SearchTrie<T> = this
        for (c in word) {
            // A missing child means no stored text has this prefix.
            val child = tree.children[c] ?: return emptySet()
            tree = child
        }
        return tree.searchItems
    }
}
