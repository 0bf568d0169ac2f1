/*
 * Reads a pyfa SQLite database without writing to it and turns each row of its fits table into a
 * StoredFit, along with the command and projected links between those fits. loadFitsFromPyfa opens
 * the connection on the IO dispatcher and hands it to PyfaReader. Its read first builds every fit,
 * each from its own queries over modules, drones, cargo, implants and boosters, and keeps them in
 * fitByPyfaId. Only then does it resolve the links through that map. All SQL goes through query,
 * which binds integer parameters and walks the rows.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.sqlite.SQLiteConfig
import ixlavik.fits.defaultStoredTacticalMode
import ixlavik.fitting.items.Module
import ixlavik.storage.StoredFit
import ixlavik.tournaments.isRemoteRepairer

/**
 * Reads the fits stored in a pyfa database file (its "saveddata.db"), with the command and
 * projected effects between them. A projected fit counts as friendly if it has remote repair
 * modules, and as hostile otherwise.
 */
suspend fun loadFitsFromPyfa(eveData: EveData, file: File): FitsImportResult = withContext(Dispatchers.IO) {
    // Read-only mode means that importing cannot change the user's pyfa file.
    val config = SQLiteConfig().apply { setReadOnly(true) }
    // use closes the connection once read returns or throws, so no reader state outlives this
    // call.
    DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}", config.toProperties()).use { connection ->
        PyfaReader(eveData, connection).read()
    }
}

private class PyfaReader(private val eveData: EveData, private val connection: Connection) {

    /**
     * Keyed by pyfa's fit ID, which is how the link tables refer to fits. mutableMapOf keeps
     * insertion order, so the imported fits come out in ID order.
     */
    private val fitByPyfaId = mutableMapOf<Int, StoredFit>()
    private val unparsed = mutableListOf<String>()
    /**
     * Counts every row of the fits table, so each counted fit lands either in fitByPyfaId or in
     * unparsed.
     */
    private var fitCount = 0

    fun read(): FitsImportResult {
        // This must run before the link queries below, because remoteEffect can only resolve IDs
        // of fits that are already in fitByPyfaId.
        query("SELECT ID, shipID, name, timestamp, modeID FROM fits ORDER BY ID") { row ->
            fitCount += 1
            // A null name becomes "", so an unreadable fit is still listed in unparsed.
            val name = row.getString("name") ?: ""
            val fit = readFit(
                pyfaFitId = row.getInt("ID"),
                shipTypeId = row.getInt("shipID"),
                name = name,
                timestampSeconds = row.getLong("timestamp").takeUnless { row.wasNull() || it <= 0 },
                modeId = row.getInt("modeID").takeUnless { row.wasNull() },
            )
            if (fit == null)
                unparsed += name
        }

        // Links whose booster or boosted fit could not be read are dropped, because remoteEffect
        // returns null for them.
        val commandFitEffects = mutableListOf<ImportedRemoteFitEffect>()
        query("SELECT boosterID, boostedID, active FROM commandFits") { row ->
            remoteEffect(row.getInt("boosterID"), row.getInt("boostedID"), row.getBoolean("active"))
                ?.let(commandFitEffects::add)
        }
        val friendlyFitEffects = mutableListOf<ImportedRemoteFitEffect>()
        val hostileFitEffects = mutableListOf<ImportedRemoteFitEffect>()
        // Friendly or hostile is decided by the source fit alone. For example, a source fit with
        // one remote repairer in any of its high, medium or low racks counts as friendly.
        query("SELECT sourceID, victimID, active FROM projectedFits") { row ->
            val effect = remoteEffect(row.getInt("sourceID"), row.getInt("victimID"), row.getBoolean("active")) ?: return@query
            if (isFriendly(effect.affectingFit)) friendlyFitEffects += effect else hostileFitEffects += effect
        }

        return FitsImportResult(
            readFitsCount = fitCount,
            fits = fitByPyfaId.values.toList(),
            unparsed = unparsed,
            commandFitEffects = commandFitEffects,
            friendlyFitEffects = friendlyFitEffects,
            hostileFitEffects = hostileFitEffects,
        )
    }

    /**
     * Returns null when either side is missing from fitByPyfaId, for instance because that fit's
     * ship type is unknown.
     */
    private fun remoteEffect(affectingPyfaId: Int, affectedPyfaId: Int, enabled: Boolean): ImportedRemoteFitEffect? {
        val affecting = fitByPyfaId[affectingPyfaId] ?: return null
        val affected = fitByPyfaId[affectedPyfaId] ?: return null
        return ImportedRemoteFitEffect(affecting, affected, enabled)
    }

    private fun isFriendly(fit: StoredFit): Boolean =
        (fit.highSlotRack + fit.medSlotRack + fit.lowSlotRack).any { module ->
            module != null && eveData.isRemoteRepairer(eveData.moduleType(module.itemId))
        }

    /**
     * Returns null, and records nothing, when the ship type is unknown or a subsystem ship lacks a
     * subsystem of some kind. Otherwise it stores the fit under pyfaFitId. Items whose types the
     * game data does not know are skipped rather than failing the fit.
     */
    private fun readFit(pyfaFitId: Int, shipTypeId: Int, name: String, timestampSeconds: Long?, modeId: Int?): StoredFit? {
        val shipType = eveData.shipTypeOrNull(shipTypeId) ?: return null
        // One list per slot type, filled in pyfa's position order. Empty slots are null entries,
        // so slot positions are kept.
        val racks = ModuleSlotType.entries.associateWith { mutableListOf<StoredFit.StoredModule?>() }
        val subsystemByKind = mutableMapOf<SubsystemType.Kind, StoredFit.StoredSubsystem>()
        query(
            "SELECT ID, itemID, baseItemID, mutaplasmidID, dummySlot, chargeID, state FROM modules " +
                    "WHERE fitID = ? AND projected = 0 ORDER BY position",
            pyfaFitId
        ) { row ->
            val itemId = row.getInt("itemID").takeUnless { row.wasNull() }
            // A row without an item is an empty slot. Its dummySlot picks the rack, and unknown
            // values are dropped.
            if (itemId == null) {
                pyfaSlotType(row.getInt("dummySlot"))?.let { racks.getValue(it) += null }
                return@query
            }
            // Subsystems are checked before modules and go to their own map. A later subsystem of
            // the same kind replaces an earlier one.
            val subsystemType = eveData.subsystemTypeOrNull(itemId)
            if (subsystemType != null) {
                subsystemByKind[subsystemType.kind] = StoredFit.StoredSubsystem(subsystemType)
                return@query
            }
            val baseItemId = row.getInt("baseItemID").takeUnless { row.wasNull() }
            // When baseItemID is set, it rather than itemID chooses the module type, and the
            // stored itemId is that type's id. Rows that match no module type are skipped.
            val moduleType = eveData.moduleTypeOrNull(baseItemId ?: itemId) ?: return@query
            val state = pyfaModuleState(row.getInt("state"))
            val mutation = row.getInt("mutaplasmidID").takeUnless { row.wasNull() }?.let { mutaplasmidId ->
                StoredFit.StoredMutation(mutaplasmidId, mutatedAttributes("mutators", "moduleID", row.getInt("ID")))
            }
            // Only rigs can be disabled, and only when their pyfa state is offline. Every other
            // module is stored enabled whatever its state.
            racks.getValue(moduleType.slotType) += StoredFit.StoredModule(
                itemId = moduleType.itemId,
                enabled = !moduleType.isRig || (state != Module.State.OFFLINE),
                state = state,
                chargeId = row.getInt("chargeID").takeUnless { row.wasNull() }?.let(eveData::chargeTypeOrNull)?.itemId,
                mutation = mutation,
                extraAttributes = eveData.importedExtraAttributes(moduleType),
            )
        }

        val subsystems = if (shipType.usesSubsystems) {
            // A ship that uses subsystems needs one of every kind. With any kind missing, the
            // whole fit is treated as unreadable.
            if (subsystemByKind.size != SubsystemType.Kind.entries.size) return null
            ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>(
                SubsystemType.Kind.entries.map { subsystemByKind.getValue(it) }.toTypedArray()
            )
        } else null

        val droneGroups = mutableListOf<StoredFit.StoredDroneGroup>()
        query(
            "SELECT groupID, itemID, baseItemID, mutaplasmidID, amount, amountActive FROM drones WHERE fitID = ? AND projected = 0",
            pyfaFitId
        ) { row ->
            val itemId = row.getInt("baseItemID").takeUnless { row.wasNull() } ?: row.getInt("itemID")
            val droneType = eveData.droneTypeOrNull(itemId) ?: return@query
            val mutation = row.getInt("mutaplasmidID").takeUnless { row.wasNull() }?.let { mutaplasmidId ->
                StoredFit.StoredMutation(mutaplasmidId, mutatedAttributes("mutatorsDrones", "groupID", row.getInt("groupID")))
            }
            // A group counts as active when any of its drones is active. For example, amount 5
            // with amountActive 2 gives an active group of 5.
            droneGroups += StoredFit.StoredDroneGroup(droneType.itemId, row.getInt("amount"), row.getInt("amountActive") > 0, mutation)
        }

        val cargoItems = mutableListOf<StoredFit.StoredCargoItem>()
        query("SELECT itemID, amount FROM cargo WHERE fitID = ?", pyfaFitId) { row ->
            val itemType = eveData.cargoItemTypeOrNull(row.getInt("itemID")) ?: return@query
            cargoItems += StoredFit.StoredCargoItem(itemType.itemId, row.getInt("amount"))
        }

        val implants = mutableListOf<StoredFit.StoredImplant>()
        // Implants are linked to fits through fitImplants, so the join is needed to reach their
        // item IDs.
        query(
            "SELECT implants.itemID, implants.active FROM fitImplants JOIN implants ON implants.ID = fitImplants.implantID " +
                    "WHERE fitImplants.fitID = ?",
            pyfaFitId
        ) { row ->
            val implantType = eveData.implantTypes.getOrNull(row.getInt("itemID")) ?: return@query
            implants += StoredFit.StoredImplant(implantType.itemId, row.getBoolean("active"))
        }

        val boosters = mutableListOf<StoredFit.StoredBooster>()
        query("SELECT itemID, active FROM boosters WHERE fitID = ?", pyfaFitId) { row ->
            val boosterType = eveData.boosterTypeOrNull(row.getInt("itemID")) ?: return@query
            boosters += StoredFit.StoredBooster(boosterType.itemId, row.getBoolean("active"), emptyList())
        }

        // pyfa's timestamp is in seconds and creationTime is in milliseconds, so 1700 becomes
        // 1700000. A missing or non-positive timestamp leaves creationTime null. An unknown or
        // missing mode falls back to the ship's default tactical mode.
        val fit = StoredFit.new(
            creationTime = timestampSeconds?.let { it * 1000 },
            name = name,
            shipType = shipType,
            tacticalMode = modeId?.let(eveData::tacticalModeTypeOrNull)?.let(StoredFit::StoredTacticalMode)
                ?: eveData.defaultStoredTacticalMode(shipType),
            subsystems = subsystems,
            highSlotRack = racks.getValue(ModuleSlotType.HIGH),
            medSlotRack = racks.getValue(ModuleSlotType.MEDIUM),
            lowSlotRack = racks.getValue(ModuleSlotType.LOW),
            rigs = racks.getValue(ModuleSlotType.RIG),
            droneGroups = droneGroups,
            cargoItems = cargoItems,
            implants = implants,
            boosters = boosters,
        )
        fitByPyfaId[pyfaFitId] = fit
        return fit
    }

    /**
     * The mutated attribute values of a module or drone group, from the given table.
     */
    private fun mutatedAttributes(table: String, idColumn: String, id: Int): List<Pair<Int, Double>> = buildList {
        // Files of older pyfa versions may lack the table
        if (!connection.metaData.getTables(null, null, table, null).use { it.next() }) return@buildList
        // Only fixed table and column names are put into the text; the id is a parameter.
        query("SELECT attrID, value FROM $table WHERE $idColumn = ?", id) { row ->
            add(row.getInt("attrID") to row.getDouble("value"))
        }
    }

    /**
     * Each vararg value is bound in order to the ?-placeholders, starting at index 1. Statement
     * and result set are closed when the loop ends or onRow throws. Because the function is
     * inline, return@query in a caller skips just the current row.
     */
    private inline fun query(sql: String, vararg params: Int, onRow: (ResultSet) -> Unit) {
        connection.prepareStatement(sql).use { statement ->
            params.forEachIndexed { index, value -> statement.setInt(index + 1, value) }
            statement.executeQuery().use { resultSet ->
                while (resultSet.next())
                    onRow(resultSet)
            }
        }
    }
}

/**
 * The rack of pyfa's empty ("dummy") slot kinds.
 */
private fun pyfaSlotType(dummySlot: Int): ModuleSlotType? = when (dummySlot) {
    // Other dummySlot values make pyfaSlotType return null, and such empty slots are not kept.
    1 -> ModuleSlotType.LOW
    2 -> ModuleSlotType.MEDIUM
    3 -> ModuleSlotType.HIGH
    4 -> ModuleSlotType.RIG
    else -> null
}

/**
 * For example, a stored state of -1 gives OFFLINE and 2 gives OVERLOADED.
 */
private fun pyfaModuleState(state: Int): Module.State = when {
    state < 0 -> Module.State.OFFLINE
    state == 0 -> Module.State.ONLINE
    state == 1 -> Module.State.ACTIVE
    else -> Module.State.OVERLOADED
}
