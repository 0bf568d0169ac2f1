package ixlavik.optimizer

/**
 * The change the optimizer may make to a module slot. A slot without one keeps its module.
 */
enum class AllowedSlotChange(val displayName: String) {

    /**
     * The slot's module may be replaced by another module of the same group (e.g. a better armor
     * plate); an empty slot stays empty.
     */
    SameGroup("Same group"),

    /**
     * The slot may hold any module the goal can use, or be left empty.
     */
    AnyModule("Any module");

    /**
     * Dropdowns show this name, so it is what the user sees.
     */
    override fun toString() = displayName
}
