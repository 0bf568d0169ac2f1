/*
 * Builds the fixed catalogue of effects an implant can have on its own fit and turns it into the
 * text and tooltip shown in the fit editor's effect column. Each entry pairs a description, a way
 * to read a property from the affected modules or charges, a value formatter and, for most
 * entries, a message for when no matching item is fitted. Most entries come from shared factory
 * helpers, and the rest are built directly with AppliedEffectSource.fromOptionalProperty. The
 * composable at the end passes every entry, in list order, to SelfFitAffectingItemInfo for the
 * given implant inside a remembered derivedStateOf, so the result is recomputed when the state it
 * reads changes and rebuilt when a different implant is passed.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import eve.data.EveData
import eve.data.asDistance
import eve.data.asIntNumber
import eve.data.asPercentage
import eve.data.asSpeed
import eve.data.typeid.isArmorCommandBurst
import eve.data.typeid.isDataMiner
import eve.data.typeid.isInformationCommandBurst
import eve.data.typeid.isSalvager
import eve.data.typeid.isShieldCommandBurst
import eve.data.typeid.isSkirmishCommandBurst
import eve.data.typeid.isSmartbomb
import eve.data.types.ModuleType
import ixlavik.fitting.items.Implant
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Private, so these entries can only be reached from this file; Kotlin creates the object and all
 * its properties on the object's first access.
 */
private object ImplantEffectSources {
    // ── Electronic warfare modules ────────────────────────────────────────────

    val PROPULSION_JAMMING_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
        "capacitor need of propulsion jamming modules", "No propulsion jamming modules fitted",
    ) { it.isSkillRequired(itemTypeIds.propulsionJammingSkill) }

    /**
     * Like the other capacitor-need entries, the lambda keeps only modules whose type requires the
     * named skill; the first string describes the value and the second is shown when no module
     * passes the filter.
     */
    val SENSOR_LINKING_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
        "capacitor need of sensor linking modules", "No sensor linking modules fitted",
    ) { it.isSkillRequired(itemTypeIds.sensorLinkingSkill) }

    /**
     * Same shape as the entry above, with only the skill and texts changed.
     */
    val TARGET_PAINTING_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
        "capacitor need of target painting modules", "No target painting modules fitted",
    ) { it.isSkillRequired(itemTypeIds.targetPaintingSkill) }

    /**
     * Adding a new skill-filtered entry of this kind needs only a new skill id and two strings,
     * and then a place in ALL.
     */
    val WEAPON_DISRUPTION_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
        "capacitor need of weapon disruption modules", "No weapon disruption modules fitted",
    ) { it.isSkillRequired(itemTypeIds.weaponDisruptionSkill) }

    // ── Energy grid upgrades ──────────────────────────────────────────────────

    val ENERGY_GRID_UPGRADES_CPU_NEED = CommonEffectSources.cpuNeed(
        "cpu need of energy grid upgrades modules", "No energy grid upgrades modules fitted",
    )

    // ── Smartbombs ────────────────────────────────────────────────────────────

    val SMARTBOMB_DURATION = CommonEffectSources.filteredModuleDuration(
        "smartbomb duration", missingText = "No smartbombs fitted",
    ) { isSmartbomb(it) }

    // ── Turret weapons ────────────────────────────────────────────────────────

    val SMALL_PROJECTILE_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("small projectile weapon")
    /**
     * Turret entries pass only a name and no missing text, unlike the missile entries below;
     * whatever text they need beyond that comes from turretDamage.
     */
    val SMALL_ENERGY_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("small energy weapon")
    val SMALL_HYBRID_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("small hybrid weapon")
    val MEDIUM_PROJECTILE_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("medium projectile weapon")
    val MEDIUM_ENERGY_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("medium energy weapon")
    val MEDIUM_HYBRID_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("medium hybrid weapon")
    val LARGE_PROJECTILE_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("large projectile weapon")
    val LARGE_ENERGY_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("large energy weapon")
    /**
     * Nine turret entries cover every pairing of the three sizes with the three weapon kinds, in
     * the same order as in ALL.
     */
    val LARGE_HYBRID_WEAPONS_DAMAGE = CommonEffectSources.turretDamage("large hybrid weapon")

    // ── Missile launchers ─────────────────────────────────────────────────────

    val XL_TORPEDO_DAMAGE = CommonEffectSources.missileDamage("XL torpedo volley damage", "No XL torpedoes fitted")
    /**
     * The missile descriptions already include the words "volley damage", so missileDamage
     * receives the full label rather than a short name.
     */
    val CRUISE_MISSILE_DAMAGE = CommonEffectSources.missileDamage("cruise missile volley damage", "No cruise missiles fitted")
    val TORPEDO_DAMAGE = CommonEffectSources.missileDamage("torpedo volley damage", "No torpedoes fitted")
    val HEAVY_ASSAULT_MISSILE_DAMAGE = CommonEffectSources.missileDamage("heavy assault missile volley damage", "No heavy assault missiles fitted")
    val HEAVY_MISSILE_DAMAGE = CommonEffectSources.missileDamage("heavy missile volley damage", "No heavy missiles fitted")
    val LIGHT_MISSILE_DAMAGE = CommonEffectSources.missileDamage("light missile volley damage", "No light missiles fitted")
    val ROCKET_DAMAGE = CommonEffectSources.missileDamage("rocket volley damage", "No rockets fitted")

    // ── Missile charge special properties ─────────────────────────────────────

    val DEFENDER_MISSILE_VELOCITY = AppliedEffectSource.fromOptionalProperty(
        { fit, affected -> CommonEffectSources.anyAffectedChargeProperty(fit, affected) { it.maxVelocity } },
        description = "defender missile velocity",
        valueToText = { value, withSign -> value.asSpeed(withSign = withSign) },
        missingText = "No defender missiles fitted",
    )

    /**
     * No module filter is passed here, as with defender velocity, so which charges count is left
     * to the affected set the call receives; explosionRadius is formatted as a distance.
     */
    val AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS = AppliedEffectSource.fromOptionalProperty(
        { fit, affected -> CommonEffectSources.anyAffectedChargeProperty(fit, affected) { it.explosionRadius } },
        description = "auto-targeting missile explosion radius",
        valueToText = { value, withSign -> value.asDistance(withSign = withSign) },
        missingText = "No auto-targeting missiles fitted",
    )

    // ── Propulsion modules ────────────────────────────────────────────────────

    val PROPMOD_SPEED_FACTOR_BONUS = AppliedEffectSource.fromOptionalProperty(
        { fit, affected -> CommonEffectSources.anyAffectedModuleProperty(fit, affected) { it.speedFactor } },
        description = "propulsion module speed factor",
        valueToText = { value, withSign -> value.asPercentage(1, withSign) },
        missingText = "No propulsion modules fitted",
    )

    /**
     * The afterburner duration and capacitor-need entries use the same skill filter and missing
     * text, so both rows agree on which modules count as afterburners.
     */
    val AFTERBURNER_DURATION = CommonEffectSources.filteredModuleDuration(
        "afterburner duration", missingText = "No afterburner fitted",
    ) { it.isSkillRequired(itemTypeIds.afterburnerSkill) }

    /**
     * Shares its filter with the afterburner duration entry above; if one filter changes, the
     * other should be checked as well.
     */
    val AFTERBURNER_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
        "capacitor need of afterburners", "No afterburner fitted",
    ) { it.isSkillRequired(itemTypeIds.afterburnerSkill) }

    // ── Salvagers & data/relic analyzers ──────────────────────────────────────

    val SALVAGER_CYCLE_DURATION = CommonEffectSources.filteredModuleDuration(
        "cycle time of salvagers", missingText = "No salvagers fitted",
    ) { isSalvager(it) }

    /**
     * The isDataMiner filter is used again by the virus-coherence entry below, so all data/relic
     * analyzer rows look at the same modules.
     */
    val DATA_AND_RELIC_ANALYZER_CYCLE_DURATION = CommonEffectSources.filteredModuleDuration(
        "cycle time of data/relic analyzers", missingText = "No data/relic analyzers fitted",
    ) { isDataMiner(it) }

    /**
     * The filter and missing text match the cycle-duration source above.
     */
    val DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE = AppliedEffectSource.fromOptionalProperty(
        { fit, affected ->
            CommonEffectSources.anyAffectedModuleProperty(fit, affected, { isDataMiner(it) }) { it.virusCoherence }
        },
        description = "data/relic analyzer virus coherence",
        valueToText = { value, withSign -> asIntNumber(value, withSign) },
        missingText = "No data/relic analyzers fitted",
    )

    // ── Remote shield boosting ────────────────────────────────────────────────

    val SHIELD_EMISSION_CAPACITOR_NEED = CommonEffectSources.filteredCapacitorNeed(
        "capacitor need of remote shield boosters", "No remote shield boosters fitted",
    ) {
        // A module counts if its type requires either the regular or the capital emission skill;
        // because both checks sit in one predicate, a module that requires both skills still
        // passes only once.
        it.isSkillRequired(itemTypeIds.shieldEmissionSystemsSkill) ||
            it.isSkillRequired(itemTypeIds.capitalShieldEmissionSystemsSkill)
    }

    // ── Command bursts ────────────────────────────────────────────────────────

    private fun mindlinkBonus(name: String, moduleFilter: EveData.(ModuleType) -> Boolean): AppliedEffectSource =
        AppliedEffectSource.fromOptionalProperty(
            { fit, affected ->
                CommonEffectSources.anyAffectedModuleProperty(fit, affected, moduleFilter) { it.warfareBuff1Value }
            },
            description = "$name burst effect strength & duration",
            valueToText = { value, withSign -> value.asPercentage(1, withSign) },
            missingText = "No $name command bursts fitted",
        )

    /**
     * For example, "shield" gives the description "shield burst effect strength & duration" and
     * the missing text "No shield command bursts fitted", and the value read is warfareBuff1Value,
     * shown as a percentage with one decimal.
     */
    val MINDLINK_SHIELD_BONUS = mindlinkBonus("shield") { isShieldCommandBurst(it) }
    /**
     * Only the name and the burst-type check change between these four entries; the property read
     * and the formatting come from mindlinkBonus.
     */
    val MINDLINK_ARMOR_BONUS = mindlinkBonus("armor") { isArmorCommandBurst(it) }
    val MINDLINK_SKIRMISH_BONUS = mindlinkBonus("skirmish") { isSkirmishCommandBurst(it) }
    val MINDLINK_INFORMATION_BONUS = mindlinkBonus("information") { isInformationCommandBurst(it) }

    /** Every source above, in the order of their rows. */
    val ALL: List<AppliedEffectSource> = listOf(
        PROPULSION_JAMMING_CAPACITOR_NEED,
        SENSOR_LINKING_CAPACITOR_NEED,
        TARGET_PAINTING_CAPACITOR_NEED,
        WEAPON_DISRUPTION_CAPACITOR_NEED,
        ENERGY_GRID_UPGRADES_CPU_NEED,
        SMARTBOMB_DURATION,
        SMALL_PROJECTILE_WEAPONS_DAMAGE,
        SMALL_ENERGY_WEAPONS_DAMAGE,
        SMALL_HYBRID_WEAPONS_DAMAGE,
        MEDIUM_PROJECTILE_WEAPONS_DAMAGE,
        MEDIUM_ENERGY_WEAPONS_DAMAGE,
        MEDIUM_HYBRID_WEAPONS_DAMAGE,
        LARGE_PROJECTILE_WEAPONS_DAMAGE,
        LARGE_ENERGY_WEAPONS_DAMAGE,
        LARGE_HYBRID_WEAPONS_DAMAGE,
        XL_TORPEDO_DAMAGE,
        CRUISE_MISSILE_DAMAGE,
        TORPEDO_DAMAGE,
        HEAVY_ASSAULT_MISSILE_DAMAGE,
        HEAVY_MISSILE_DAMAGE,
        LIGHT_MISSILE_DAMAGE,
        ROCKET_DAMAGE,
        DEFENDER_MISSILE_VELOCITY,
        AUTO_TARGETING_MISSILES_EXPLOSION_RADIUS,
        PROPMOD_SPEED_FACTOR_BONUS,
        AFTERBURNER_DURATION,
        AFTERBURNER_CAPACITOR_NEED,
        SALVAGER_CYCLE_DURATION,
        DATA_AND_RELIC_ANALYZER_CYCLE_DURATION,
        DATA_AND_RELIC_ANALYZER_VIRUS_COHERENCE,
        SHIELD_EMISSION_CAPACITOR_NEED,
        MINDLINK_SHIELD_BONUS,
        MINDLINK_ARMOR_BONUS,
        MINDLINK_SKIRMISH_BONUS,
        MINDLINK_INFORMATION_BONUS,
    )
}

/**
 * Gives the implant's effect on its fit for the effect column: the value of the one effect it has
 * on the fitted items (or their count), with each value in the tooltip; null when it has none.
 */
@Composable
fun rememberDisplayedImplantEffect(implant: Implant): TextAndTooltip? = remember(implant) {
    // derivedStateOf wraps the work so that, while the same implant is kept by remember, it reruns
    // only when the state read inside it changes; .value then reads the current result during
    // composition.
    derivedStateOf {
        // toTypedArray lets the list be spread into the vararg, so the sources reach
        // withoutMainSource in the same order as they appear in ALL.
        SelfFitAffectingItemInfo(implant).withoutMainSource(null, true, *ImplantEffectSources.ALL.toTypedArray())
    }
}.value
