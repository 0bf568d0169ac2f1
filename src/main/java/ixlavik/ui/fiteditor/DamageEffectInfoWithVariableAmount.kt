/*
 * Adds an adjustable count to a damage effect; withAmount gives the info for another count.
 */
package ixlavik.ui.fiteditor

abstract class DamageEffectInfoWithVariableAmount(
    index: Int,
    isEnabled: Boolean
) : DamageEffectInfo(index, isEnabled) {

    abstract val amount: Int
    abstract fun withAmount(amount: Int): DamageEffectInfoWithVariableAmount
}
