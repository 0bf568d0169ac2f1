package ixlavik.fitting

import eve.data.Attribute
import eve.data.DamageType
import ixlavik.fitting.items.Module
import ixlavik.fitting.items.attributeName

/** The cycles simulated for a fully adapted module; the result averages the last of them, as it may alternate. */
private const val SETTLING_CYCLES = 60
/**
 * With the Maximum setting, cycles 49 through 60 are averaged.
 */
private const val AVERAGED_CYCLES = 12

/**
 * The value of an adaptive resistance module's resistance bonus (in %, negative) after its
 * adaptation cycles, or null for other attributes and modules. Each cycle, the two damage types
 * the ship's armor took the least of (under the incoming pattern, uniform when none) each give up
 * the shift amount of their resistance, or what they have left, and the other two share it (only
 * those of them that took damage, if any did).
 */
internal fun Module.adaptedResistanceBonus(attribute: Attribute<*>): Double? {
    // Null cycles means the module does not adapt.
    val cycles = adaptationCycles ?: return null
    // For example, the attribute named by the type's attributeName plus "DamageResistanceBonus".
    val damageType = DamageType.entries.firstOrNull { attribute.name == it.attributeName + "DamageResistanceBonus" } ?: return null
    val data = engine.data
    // The percent shift becomes a fraction, so 6 becomes 0.06.
    val shift = data.attribute("resistanceShiftAmount")?.let { type.attributeValueAsDouble(it) }?.div(100) ?: return null
    // Base bonuses are negative percents made into positive fractions, so -15 becomes 0.15. A
    // missing bonus counts as 0.
    val resists = DamageType.entries.associateWithTo(mutableMapOf()) { type ->
        -(data.attribute(type.attributeName + "DamageResistanceBonus")?.let { this.type.attributeValueAsDouble(it) } ?: 0.0) / 100
    }
    val pattern = fit.incomingDamage.fractions()
    val hullResonances = DamageType.entries.associateWith { type ->
        val name = "armor" + type.attributeName.replaceFirstChar { it.uppercase() } + "DamageResonance"
        // A missing hull resonance counts as 1.0, meaning no hull resistance.
        data.attribute(name)?.let { fit.ship.type.attributeValueAsDouble(it) } ?: 1.0
    }
    val cycleCount = when (cycles) {
        is AdaptationCycles.Number -> cycles.cycleCount
        AdaptationCycles.Maximum -> SETTLING_CYCLES
    }
    var averaged = 0.0
    for (cycle in 1..cycleCount) {
        // Damage taken is the pattern fraction times the hull resonance times (1 - module resist).
        val damageTaken = DamageType.entries.associateWith { pattern.getValue(it) * hullResonances.getValue(it) * (1 - resists.getValue(it)) }
        val byDamageTaken = DamageType.entries.sortedBy { damageTaken.getValue(it) }
        val donors = byDamageTaken.take(2)
        // When neither of the top two took damage, both still receive the share.
        val recipients = byDamageTaken.drop(2).filter { damageTaken.getValue(it) > 0 }.ifEmpty { byDamageTaken.drop(2) }
        // A donor gives at most what it has, so a resist never goes negative. With uniform damage
        // and four resists of 0.15 and a 0.06 shift, the first two in order give 0.06 each.
        val given = donors.sumOf { donor -> minOf(shift, resists.getValue(donor)).also { resists[donor] = resists.getValue(donor) - it } }
        // The total is conserved, so the example becomes 0.09, 0.09, 0.21, 0.21.
        for (recipient in recipients) resists[recipient] = resists.getValue(recipient) + given / recipients.size
        if (cycles == AdaptationCycles.Maximum && cycle > SETTLING_CYCLES - AVERAGED_CYCLES) averaged += resists.getValue(damageType)
    }
    val resist = if (cycles == AdaptationCycles.Maximum) averaged / AVERAGED_CYCLES else resists.getValue(damageType)
    // Back to a negative percent, so 0.21 becomes -21.0.
    return -resist * 100
}
