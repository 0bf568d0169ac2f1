/*
 * Prices EVE items and whole fits through an EveItemPrices lookup given as a context parameter,
 * and keeps that lookup refreshed from the market API. Each priceInfo extension returns an
 * ItemsPriceInfo holding a price plus flags for unknown and overridden prices, and fit totals
 * combine the parts with +. keepEveItemPricesUpdated first publishes prices from a local cache
 * file, waits out the rest of the update period, then loops: fetch, publish, write cache. The
 * overrides and cache files share one binary layout, an Int count followed by that many Int item
 * id and Double price pairs.
 */
package ixlavik

import eve.data.EveItemType
import eve.data.ModuleSlotType
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.io.buffered
import kotlinx.io.readDouble
import kotlinx.io.writeDouble
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import ixlavik.esi.getAllItemPrices
import ixlavik.esi.marketApi
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.maxLoadedChargeAmount
import ixlavik.fitting.utils.mapEach
import ixlavik.utils.currentTimeMillis
import ixlavik.utils.exists
import ixlavik.utils.lastModified
import ixlavik.utils.printlnErr
import ixlavik.utils.sendRequestWithRetry
import ixlavik.utils.sink
import ixlavik.utils.source
import ixlavik.utils.timeAction

const val PriceUnknownSymbol = "*"
const val PriceOverrideSymbol = "†"

/**
 * Time between fetches, and also the cache age past which startup fetches at once.
 */
private val PriceUpdatePeriod: Duration = 6.hours

context(prices: EveItemPrices)
val EveItemType.price: Double?
    get() = prices[this]

context(prices: EveItemPrices)
/**
 * An unknown price counts as 0.0 with priceIsUnknown set, so sums stay numeric but carry the flag.
 */
fun EveItemType.priceInfo(): ItemsPriceInfo {
    val price = prices[this]
    return ItemsPriceInfo(
        price = price ?: 0.0,
        priceIsUnknown = price == null,
        priceIsOverride = prices.isOverriden(this),
    )
}

context(prices: EveItemPrices)
fun EveItem<*>.priceInfo(): ItemsPriceInfo =
    type.priceInfo()

context(prices: EveItemPrices)
/**
 * Empty slots become null types, which are passed on to priceInfoOf.
 */
fun Iterable<EveItem<*>?>.priceInfo(): ItemsPriceInfo =
    prices.priceInfoOf(mapEach { it?.type })

context(prices: EveItemPrices)
/**
 * Flags are ORed across every rack, so one unknown or overridden module marks the whole total.
 */
fun Fit.Modules.priceInfo(): ItemsPriceInfo {
    var sum = 0.0
    var priceIsUnknown = false
    var priceIsOverride = false
    for (slotType in ModuleSlotType.entries) {
        val info = slotsInRack(slotType).priceInfo()
        sum += info.price
        priceIsUnknown = priceIsUnknown || info.priceIsUnknown
        priceIsOverride = priceIsOverride || info.priceIsOverride
    }
    return ItemsPriceInfo(sum, priceIsUnknown, priceIsOverride)
}

context(prices: EveItemPrices)
/**
 * Each loaded charge is priced as a full load, e.g. price 10 with a capacity of 40 gives 400.
 * Modules with no charge, or where maxLoadedChargeAmount returns null, are skipped without setting
 * the unknown flag.
 */
fun Fit.Modules.chargesPrice(): ItemsPriceInfo {
    var sum = 0.0
    var priceIsUnknown = false
    var priceIsOverride = false
    for (slotType in ModuleSlotType.entries) {
        for (module in slotsInRack(slotType)) {
            val charge = module?.loadedCharge ?: continue
            val maxLoaded = maxLoadedChargeAmount(module.type, charge.type) ?: continue
            val info = charge.type.priceInfo()
            sum += info.price * maxLoaded
            priceIsUnknown = priceIsUnknown || info.priceIsUnknown
            priceIsOverride = priceIsOverride || info.priceIsOverride
        }
    }
    return ItemsPriceInfo(sum, priceIsUnknown, priceIsOverride)
}

context(prices: EveItemPrices)
/**
 * Null when the fit has no subsystemByKind map.
 */
fun Fit.subsystemsPrice(): ItemsPriceInfo? =
    subsystemByKind?.values?.priceInfo()

/** The price of [amount] items of this item's type. */
context(prices: EveItemPrices)
/**
 * Only the price is scaled and the flags are kept, e.g. 5 items at 2000 give 10000.
 */
private fun EveItem<*>.priceInfo(amount: Int): ItemsPriceInfo =
    priceInfo().let { it.copy(price = it.price * amount) }

context(prices: EveItemPrices)
/**
 * Each drone group is priced as its size times one drone's price.
 */
fun Fit.Drones.priceInfo(): ItemsPriceInfo =
    all.fold(ItemsPriceInfo(0.0, priceIsUnknown = false, priceIsOverride = false)) { sum, droneGroup -> sum + droneGroup.priceInfo(droneGroup.size) }

context(prices: EveItemPrices)
fun Fit.Implants.priceInfo(): ItemsPriceInfo =
    slots.priceInfo()

context(prices: EveItemPrices)
fun Fit.Boosters.priceInfo(): ItemsPriceInfo =
    slots.priceInfo()

context(prices: EveItemPrices)
fun Fit.Cargohold.priceInfo(): ItemsPriceInfo =
    contents.fold(ItemsPriceInfo(0.0, priceIsUnknown = false, priceIsOverride = false)) { sum, cargoItem -> sum + cargoItem.priceInfo(cargoItem.amount) }

context(prices: EveItemPrices)
/**
 * When includeCharges is false, takeIf yields null and chargesPrice is never called.
 */
fun Fit.priceInfo(includeCharges: Boolean): ItemsPriceInfo =
    ship.type.priceInfo() +
            subsystemsPrice() +
            modules.priceInfo() +
            modules.takeIf { includeCharges }?.chargesPrice() +
            drones.priceInfo() +
            implants.priceInfo() +
            boosters.priceInfo() +
            cargohold.priceInfo()

context(prices: EveItemPrices)
fun Fit.price(includeCharges: Boolean): Double =
    priceInfo(includeCharges).price

/**
 * Calls setLivePrices with a new EveItemPrices each time prices are loaded or fetched, and runs
 * until the scope is cancelled.
 */
suspend fun CoroutineScope.keepEveItemPricesUpdated(setLivePrices: (EveItemPrices) -> Unit) {
    var priceOverrides = readPriceOverrides()

    // Updates the captured overrides so lookups built later in the loop carry them, and saves them
    // in a coroutine launched in this scope.
    fun onOverridesChanged(overrides: Map<Int, Double>) {
        priceOverrides = overrides
        launch { writePriceOverrides(overrides) }
    }

    // With no usable cache, lastUpdateTime is 0, so the wait below clamps to zero.
    val (cachedPrices, lastUpdateTime) = readCachedPricesAndLastUpdateTime()

    val now = currentTimeMillis()
    val updatePeriodMillis = PriceUpdatePeriod.inWholeMilliseconds

    if (cachedPrices != null) {
        println("Using cached item prices")
        setLivePrices(EveItemPrices(cachedPrices, priceOverrides, ::onOverridesChanged))
    }

    // The remaining part of the update period, counted from the cache file's modification time
    val timeUntilNextUpdate = (updatePeriodMillis - (now - lastUpdateTime))
        .coerceIn(0L..updatePeriodMillis)
        .milliseconds
    // E.g. a cache written 2 hours ago gives 6h - 2h = 4h. A cache older than the period gives 0,
    // and a modification time in the future clamps to the full period.
    println("Time until next prices update: $timeUntilNextUpdate")
    // Without a cache nothing has been published yet, so the first fetch runs at once.
    if (cachedPrices != null) {
        delay(timeUntilNextUpdate)
    }

    // A failed fetch only logs, keeps the previously published prices, and waits a full period
    // before trying again.
    while (isActive) {
        println("Updating item prices")

        val result = fetchPrices()

        if (result.isSuccess) {
            val newPrices = result.getOrThrow()
            setLivePrices(EveItemPrices(newPrices, priceOverrides, ::onOverridesChanged))
            // Written after publishing. The file's modification time becomes the next startup's
            // lastUpdateTime.
            writePricesCache(newPrices)
        }

        result.exceptionOrNull()?.let { e ->
            val errorText = "Error retrieving prices:\n${e::class.simpleName} ${e.message}"
            println(errorText)
        }

        delay(PriceUpdatePeriod)
    }
}

/**
 * Keeps only ids for which pricedItemTypeOrNull returns a type, so overrides for types missing
 * from the current data are dropped.
 */
private fun readPriceOverrides(): Map<Int, Double> {
    val file = Path(IxlavikPaths.USER_FILES_DIR, "price_overrides.dat")
    if (!file.exists()) return emptyMap()

    return timeAction("Loading price overrides") {
        val eveData = IxlavikContext.eveData
        try {
            buildMap {
                file.source().buffered().use { input ->
                    val size = input.readInt()
                    for (i in 0 until size) {
                        val itemId = input.readInt()
                        val price = input.readDouble()

                        if (eveData.pricedItemTypeOrNull(itemId) != null) {
                            put(itemId, price)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // A damaged file (e.g. an interrupted write) counts as no overrides
            printlnErr("Prices", "Error reading price overrides")
            e.printStackTrace()
            emptyMap()
        }
    }
}

/**
 * Rewrites the whole file on every change, with the count first so the reader knows how many pairs
 * follow.
 */
private fun writePriceOverrides(overrides: Map<Int, Double>) {
    val file = Path(IxlavikPaths.USER_FILES_DIR, "price_overrides.dat")
    file.sink().buffered().use { output ->
        output.writeInt(overrides.size)
        for ((itemId, price) in overrides) {
            output.writeInt(itemId)
            output.writeDouble(price)
        }
    }
}

private fun readCachedPricesAndLastUpdateTime(): Pair<Map<Int, Double>?, Long> {
    val file = Path(IxlavikPaths.USER_FILES_DIR, "prices.dat")
    // A missing file yields update time 0, which makes startup fetch immediately.
    if (!file.exists()) return Pair(null, 0L)

    val lastUpdateTime = file.lastModified()

    // A zero modification time is treated the same as no cache.
    if (lastUpdateTime == 0L) return Pair(null, 0L)

    val cachedPrices = timeAction("Loading cached prices") {
        try {
            buildMap<Int, Double> {
                file.source().buffered().use { input ->
                    val size = input.readInt()
                    for (i in 0 until size) {
                        val itemId = input.readInt()
                        val price = input.readDouble()
                        put(itemId, price)
                    }
                }
            }
        } catch (e: IOException) {
            printlnErr("Prices", "Error reading cached prices")
            e.printStackTrace()
            // This return leaves the whole function, not just the lambda (allowed only because
            // timeAction is inline). A damaged cache therefore also resets the time to 0 and
            // forces an immediate fetch.
            return Pair(null, 0L)
        }
    }

    return Pair(cachedPrices, lastUpdateTime)
}

private fun writePricesCache(prices: Map<Int, Double>) {
    val file = Path(IxlavikPaths.USER_FILES_DIR, "prices.dat")
    SystemFileSystem.sink(file).buffered().use { output ->
        output.writeInt(prices.size)
        for ((itemId, price) in prices) {
            output.writeInt(itemId)
            output.writeDouble(price)
        }
    }
}

/**
 * sendRequestWithRetry handles the retries, and only the first exception is logged here. Items
 * whose averagePrice is null are left out of the map, so they later count as unknown prices.
 */
private suspend fun fetchPrices(): Result<Map<Int, Double>> {
    val pricesResult = sendRequestWithRetry(
        onFirstException = { e ->
            printlnErr("Prices", "Failed to retrieve prices.\n${e::class.simpleName} ${e.message}")
        }
    ) {
        marketApi.getAllItemPrices()
    }

    return if (pricesResult.isSuccess) {
        val prices = pricesResult.getOrThrow()
        val newPrices = buildMap {
            for (marketPrice in prices)
                marketPrice.averagePrice?.let { price -> put(marketPrice.typeId, price) }
        }
        Result.success(newPrices)
    } else {
        // Passes on the original exception, which a failed Result always holds.
        Result.failure(pricesResult.exceptionOrNull()!!)
    }
}
