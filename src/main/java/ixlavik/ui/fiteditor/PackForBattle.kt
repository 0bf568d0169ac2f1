package ixlavik.ui.fiteditor

import eve.data.EveData
import eve.data.EveItemType
import eve.data.types.BoosterType
import eve.data.types.ChargeType
import eve.data.types.ImplantType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.items.Module
import ixlavik.fitting.maxLoadedChargeAmount
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.time.Duration

/**
 * The items to pack into the fit's cargo for a battle of the given duration, from the categories
 * whose [filters] are given (see [ItemCategory]):
 * - each charge its modules can load, as many as those modules fire in the battle, including
 *   their reloads (scripts, which are not used up, one per module);
 * - its boosters, enough doses to last the battle;
 * - its implants, one of each (a spare set).
 */
fun packForBattleItems(
    fit: Fit,
    battleDuration: Duration,
    filters: List<(EveData, EveItemType) -> Boolean>
): List<Pair<EveItemType, Int>> {
    val eveData = fit.engine.eveData
    // An item is packed if any filter accepts it; with no filters nothing is packed.
    val isSelected = { item: EveItemType -> filters.any { it(eveData, item) } }
    // Insertion order is kept: charges in module order, then boosters, then implants.
    val amounts = linkedMapOf<EveItemType, Int>()
    fun add(item: EveItemType, amount: Int) {
        if (isSelected(item))
            // Amounts add up when several modules load the same charge.
            amounts[item] = (amounts[item] ?: 0) + amount
    }

    for (module in fit.modules.all) {
        for (charge in eveData.chargesForModule(module.type))
            add(charge, if (isScript(charge)) 1 else module.chargesUsed(charge, battleDuration))
    }
    for (booster in fit.boosters.fitted)
        add(booster.type, booster.type.dosesFor(eveData, battleDuration))
    for (implant in fit.implants.fitted)
        add(implant.type, 1)
    // Items whose amount comes to zero, such as charges of a module that never cycles, are
    // dropped.
    return amounts.filterValues { it > 0 }.toList()
}

/**
 * The module's value of the attribute, if its type has the attribute.
 */
private fun Module.valueOf(attributeName: String): Double? {
    val attribute = engine.data.attribute(attributeName)?.takeIf { type.attributeValues.has(it) } ?: return null
    return doubleProperty(attribute).doubleValue
}

/**
 * The number of charges the module uses in the given time if it cycles without pause, reloading
 * whenever its magazine runs out.
 */
private fun Module.chargesUsed(charge: ChargeType, duration: Duration): Int {
    // A missing or non-positive cycle time means the module uses no charges.
    val cycleTime = (valueOf("speed") ?: activationDuration.doubleValue).takeIf { it > 0 } ?: return 0
    val chargesPerCycle = valueOf("chargeRate")?.toInt()?.coerceAtLeast(1) ?: 1
    // Integer division: a magazine too small for one cycle gives 0, and the module then uses no
    // charges.
    val cyclesPerLoad = (maxLoadedChargeAmount(type, charge) ?: return 0) / chargesPerCycle
    if (cyclesPerLoad == 0)
        return 0
    val loadTime = cyclesPerLoad * cycleTime + (valueOf("reloadTime") ?: 0.0)
    val time = duration.inWholeMilliseconds.toDouble()
    val fullLoads = floor(time / loadTime)
    // A started cycle counts as a whole one. The count is capped at a full magazine because the
    // remaining time may run into the reload. For example, with a 40-charge magazine, 1 charge per
    // cycle, 2000 ms cycles and a 10000 ms reload, one load takes 90000 ms. A 200000 ms battle
    // then gives 2 full loads plus ceil(20000 / 2000) = 10 cycles, so 90 charges.
    val lastLoadCycles = min(cyclesPerLoad.toDouble(), ceil((time - fullLoads * loadTime) / cycleTime))
    return ((fullLoads * cyclesPerLoad + lastLoadCycles) * chargesPerCycle).toInt()
}

/**
 * The number of doses of the booster that last the given time.
 */
private fun BoosterType.dosesFor(eveData: EveData, duration: Duration): Int {
    val attribute = eveData.attributes["boosterDuration"] ?: return 1
    // A missing or non-positive dose duration counts as a single dose.
    val doseDuration = attributeValues.getDoubleValueOrNull(attribute)?.takeIf { it > 0 } ?: return 1
    // For example, a 3600000 ms battle with 1800000 ms doses needs 2 doses. A zero-length battle
    // still gets 1.
    return ceil(duration.inWholeMilliseconds / doseDuration).toInt().coerceAtLeast(1)
}

/**
 * Packing items into the fit's cargo as one edit: each item's amount in the cargo is raised to the
 * packed amount, and items not yet there are added at the end. [revert] restores the cargo.
 */
class CargoPacking(private val fit: Fit, items: List<Pair<EveItemType, Int>>) {

    /**
     * Taken when this object is built, so revert restores the cargo as it was then, not as it was
     * at perform.
     */
    private val before = fit.cargohold.contents.map { it.type to it.amount }

    private val after: List<Pair<EveItemType, Int>> = run {
        val amounts = LinkedHashMap(before.toMap())
        for ((item, amount) in items)
            // Never lowers an amount already in the cargo. An item already there keeps its place,
            // and new items go last.
            amounts[item] = maxOf(amounts[item] ?: 0, amount)
        amounts.toList()
    }

    /** Whether packing leaves the cargo as it is. */
    val isEmpty: Boolean
        get() = before == after

    fun perform(scope: FittingEngine.ModificationScope) = scope.setCargo(after)

    fun revert(scope: FittingEngine.ModificationScope) = scope.setCargo(before)

    private fun FittingEngine.ModificationScope.setCargo(contents: List<Pair<EveItemType, Int>>) {
        // Iterates a copy, since items are removed from the contents being walked.
        for (item in fit.cargohold.contents.toList())
            fit.removeCargoItem(item)
        for ((item, amount) in contents)
            fit.addCargoItem(item, amount)
    }
}
