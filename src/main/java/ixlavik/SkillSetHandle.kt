package ixlavik

import eve.data.types.SkillType

/**
 * Sealed, so a when over handles needs no else branch.
 */
sealed interface SkillSetHandle {
    val skillSetId: Int
    val name: String
    val isDeleted: Boolean

    /**
     * Returns the level of the [skillType] from this [SkillSetHandle].
     */
    fun levelOfSkill(skillType: SkillType): Int
}
