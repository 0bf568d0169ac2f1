/*
 * A skill requirement node linked to its parent; a null parent marks a root.
 */
package ixlavik.ui

import eve.data.SkillRequirement

data class SkillReqNode(
    val skillRequirement: SkillRequirement,
    val parent: SkillReqNode?,
) {

    /**
     * Walks up the parents from this node, returning true if the argument is this node or an
     * ancestor; data-class equality compares by value.
     */
    fun isRequiredFor(skillReqNode: SkillReqNode): Boolean {
        var node: SkillReqNode? = this

        while (node != null) {
            if (node == skillReqNode) {
                return true
            }

            node = node.parent
        }

        return false
    }
}
