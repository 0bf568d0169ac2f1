/*
 * Orders implants by skillLearningBonus, lowest first; compareValues puts null before any value.
 */
package ixlavik.ui.market

import eve.data.types.ImplantType

class SkillLearningBonusComparator : Comparator<ImplantType> {
    override fun compare(a: ImplantType, b: ImplantType): Int = compareValues(a.skillLearningBonus, b.skillLearningBonus)
}
