/*
 * Checks reading and writing fits in EFT text, in XML for fits and for tournament compositions,
 * and from a pyfa SQLite database. The EFT and XML tests share one StoredFit: two neutralizers
 * (one offline), a charged cap booster, a damage control and a cargo stack. assertSameModules
 * compares two fits by ship, name, rack item ids and the cap booster's charge. The pyfa test
 * builds a small database over JDBC, then checks slots, states, timestamps, cargo, an unknown hull
 * and a command link.
 */
package ixlavik.formats

import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer
import kotlinx.io.files.Path
import ixlavik.createFittingEngine
import ixlavik.fits.FitsContext
import ixlavik.fitting.items.Module
import ixlavik.storage.FittingRepository
import ixlavik.storage.StoredFit
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.TournamentRepository
import ixlavik.tournaments.TournamentTestData
import ixlavik.tournaments.doctrinesDescriptor

class FitFormatsTest {
    private val eveData = TournamentTestData.eveData
    private val caracal = eveData.shipType("Caracal")
    private val neut = eveData.moduleType("Small Energy Neutralizer I")
    private val capBooster = eveData.moduleType("Small Capacitor Booster I")
    private val damageControl = eveData.moduleType("Damage Control I")
    private val capBoosterCharge = eveData.chargeType("Cap Booster 100")

    /**
     * Modules are ACTIVE by default and carry no mutation.
     */
    private fun module(itemId: Int, chargeId: Int? = null, state: Module.State = Module.State.ACTIVE) =
        StoredFit.StoredModule(itemId = itemId, state = state, chargeId = chargeId, mutation = null)

    /**
     * Each rack lists every slot, with null marking an empty one.
     */
    private val fit = StoredFit.new(
        creationTime = 1_700_000_000_000,
        name = "Cap war",
        shipType = caracal,
        tacticalMode = null,
        subsystems = null,
        highSlotRack = listOf(module(neut.itemId), module(neut.itemId, state = Module.State.OFFLINE), null, null, null),
        medSlotRack = listOf(module(capBooster.itemId, capBoosterCharge.itemId), null, null, null, null),
        lowSlotRack = listOf(module(damageControl.itemId), null, null),
        rigs = listOf(null, null, null),
        droneGroups = emptyList(),
        cargoItems = listOf(StoredFit.StoredCargoItem(capBoosterCharge.itemId, 10)),
        implants = emptyList(),
        boosters = emptyList(),
    )

    private fun eft(fit: StoredFit) = with(eveData) { fit.toEft() }

    /**
     * Trailing empty slots are dropped, so fits whose racks differ only in trailing nulls still
     * compare equal.
     */
    private fun List<StoredFit.StoredModule?>.ids() = map { it?.itemId }.dropLastWhile { it == null }

    private fun assertSameModules(expected: StoredFit, actual: StoredFit) {
        assertEquals(expected.shipTypeId, actual.shipTypeId)
        assertEquals(expected.name, actual.name)
        for ((a, b) in listOf(expected.highSlotRack to actual.highSlotRack, expected.medSlotRack to actual.medSlotRack, expected.lowSlotRack to actual.lowSlotRack))
            assertEquals(a.ids(), b.ids())
        // Only the cap booster in medium slot 0 carries a charge.
        assertEquals(expected.medSlotRack[0]!!.chargeId, actual.medSlotRack[0]!!.chargeId)
    }

    @Test
    fun `EFT round trip and malformed text`() {
        val text = eft(fit)
        val read = fitFromEft(eveData, text)!!
        // Writing out what was read gives the same text, so the round trip loses nothing that EFT
        // holds.
        assertEquals(text, eft(read))
        assertEquals(Module.State.OFFLINE, read.highSlotRack[1]!!.state)
        assertEquals(listOf(capBoosterCharge.itemId to 10), read.cargoItems.map { it.itemId to it.amount })

        // Plain text gives null, and so does this bracketed header.
        assertNull(fitFromEft(eveData, "Not a fit at all"))
        assertNull(fitFromEft(eveData, "[Avatar II, Doomsday]"))

        val mutation = EftMutationDescriptor("Damage Control I", "Gravid Damage Control Mutaplasmid", listOf("cpu" to 25.5, "hp" to 40.0))
        // A mutation descriptor parses back from its own text, also when the lines end in "\r\n".
        assertEquals(mutation, mutation.toString().toEftMutationDescriptor())
        assertEquals(mutation, mutation.toString().replace("\n", "\r\n").toEftMutationDescriptor())
    }

    @Test
    fun `XML fits and composition round trip`() = runBlocking {
        val buffer = Buffer()
        writeFitsToXml(eveData, listOf(fit), buffer)
        // Reads back from the same buffer the fits were just written to.
        val imported = loadFitsFromXml(eveData, buffer)
        assertEquals(1, imported.readFitsCount)
        assertSameModules(fit, imported.fits.single())
        assertEquals(fit.creationTime, imported.fits.single().creationTime)

        val dir = Files.createTempDirectory("xml")
        // The fit is stored in a FitsContext so that the composition can link to it by fitId.
        val fits = FitsContext(FittingRepository.create(Path(dir.toString(), "fits.dat")), createFittingEngine(eveData))
        val fitHandle = fits.add(fit)
        val tournament = Tournament(doctrinesDescriptor, TournamentRepository.create(doctrinesDescriptor, Path(dir.toString())), eveData)
        // Three entries: three active Caracals, an empty position (null), and one inactive Caracal
        // with the default amount.
        val ships = listOf(StoredComposition.StoredCompositionShip(caracal.itemId, amount = 3, fitId = null, active = true), null,
            StoredComposition.StoredCompositionShip(caracal.itemId, fitId = null, active = false))
        val composition = tournament.addComposition(StoredComposition(name = "Caracals", ships = ships, note = "Kite & <burn>"))
        // Links the first ship to the stored fit after the composition is added.
        composition[0]!!.fitId = fitHandle.fitId

        writeCompositionToXml(eveData, composition, fits, buffer)
        val read = loadCompositionFromXml(eveData, buffer)
        assertEquals("Caracals" to "Kite & <burn>", read.compositionName to read.note)
        // The null position is not read back. The first ship's fit is referenced as "1", while the
        // inactive ship has no amount and no fit.
        assertEquals(listOf(Triple(3, true, "1"), Triple(null, false, null)), read.ships.map { Triple(it.amount, it.active, it.fitId) })
        // The composition's fits are keyed by that id string.
        assertSameModules(fit, read.fits.getValue("1"))
        tournament.repository.close()
    }

    @Test
    fun `pyfa database import`() = runBlocking {
        // A bare SQLite file that the tables below are created in.
        val file = Files.createTempFile("saveddata", ".db").toFile()
        DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").use { db ->
            db.createStatement().use { statement ->
                for (table in listOf(
                    "fits (ID INTEGER PRIMARY KEY, shipID INTEGER, name TEXT, timestamp INTEGER, modeID INTEGER)",
                    "modules (ID INTEGER PRIMARY KEY, fitID INTEGER, itemID INTEGER, baseItemID INTEGER, mutaplasmidID INTEGER, " +
                        "dummySlot INTEGER, chargeID INTEGER, state INTEGER, projected INTEGER, position INTEGER)",
                    "mutators (moduleID INTEGER, attrID INTEGER, value REAL)",
                    "drones (groupID INTEGER PRIMARY KEY, fitID INTEGER, itemID INTEGER, baseItemID INTEGER, mutaplasmidID INTEGER, " +
                        "amount INTEGER, amountActive INTEGER, projected INTEGER)",
                    "cargo (ID INTEGER PRIMARY KEY, fitID INTEGER, itemID INTEGER, amount INTEGER)",
                    "implants (ID INTEGER PRIMARY KEY, itemID INTEGER, active INTEGER)",
                    "fitImplants (fitID INTEGER, implantID INTEGER)",
                    "boosters (ID INTEGER PRIMARY KEY, itemID INTEGER, fitID INTEGER, active INTEGER)",
                    "commandFits (boosterID INTEGER, boostedID INTEGER, active INTEGER)",
                    "projectedFits (sourceID INTEGER, victimID INTEGER, active INTEGER)",
                ))
                    statement.executeUpdate("CREATE TABLE $table")
            }
            // Binds the values by position, starting at 1 as JDBC requires.
            fun insert(sql: String, vararg values: Any?) = db.prepareStatement(sql).use { statement ->
                values.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
                statement.executeUpdate()
            }
            // The timestamp is in seconds; the import turns it into milliseconds.
            insert("INSERT INTO fits VALUES (?, ?, ?, ?, ?)", 1, caracal.itemId, "Neuts", 1_700_000_000, null)
            insert("INSERT INTO fits VALUES (?, ?, ?, ?, ?)", 2, caracal.itemId, "Tank", null, null)
            // Ship id 123456 matches no ship in the data, so this fit is reported by name as
            // unparsed.
            insert("INSERT INTO fits VALUES (?, ?, ?, ?, ?)", 3, 123456, "Unknown hull", null, null)
            // Each row holds the fit id, item id, charge id (or the slot value for an empty row),
            // state and position.
            val moduleRows = listOf(
                listOf(1, neut.itemId, null, 1, 0), listOf(1, null, 3, 0, 1), listOf(1, capBooster.itemId, capBoosterCharge.itemId, -1, 2),
                listOf(2, damageControl.itemId, null, 0, 0),
            )
            for ((index, row) in moduleRows.withIndex()) {
                val (fitId, itemId, chargeOrSlot, state, position) = row
                val isEmpty = itemId == null
                // For an empty row the third value goes into dummySlot, and otherwise into
                // chargeID. baseItemID and mutaplasmidID stay NULL, and projected is 0.
                insert("INSERT INTO modules VALUES (?, ?, ?, NULL, NULL, ?, ?, ?, 0, ?)",
                    index + 1, fitId, itemId, if (isEmpty) chargeOrSlot else null, if (isEmpty) null else chargeOrSlot, state, position)
            }
            insert("INSERT INTO cargo VALUES (?, ?, ?, ?)", 1, 1, capBoosterCharge.itemId, 5)
            // Fit 2 commands fit 1, and the link is active.
            insert("INSERT INTO commandFits VALUES (?, ?, ?)", 2, 1, 1)
        }

        val result = loadFitsFromPyfa(eveData, file)
        // All three fits are counted as read, but only two are converted.
        assertEquals(3, result.readFitsCount)
        assertEquals(listOf("Unknown hull"), result.unparsed)
        val (neuts, tank) = result.fits
        // The empty module row becomes a null high slot after the neutralizer.
        assertEquals(listOf(neut.itemId, null), neuts.highSlotRack.map { it?.itemId })
        // The cap booster's state of -1 is read as OFFLINE.
        assertEquals(Module.State.OFFLINE, neuts.medSlotRack.single()!!.state)
        assertEquals(capBoosterCharge.itemId, neuts.medSlotRack.single()!!.chargeId)
        // 1_700_000_000 seconds times 1000.
        assertEquals(1_700_000_000_000, neuts.creationTime)
        assertEquals(listOf(5), neuts.cargoItems.map { it.amount })
        assertEquals(listOf(damageControl.itemId), tank.lowSlotRack.map { it?.itemId })
        val effect = result.commandFitEffects.single()
        // The commanding fit is the affecting one and the commanded fit the affected one, enabled
        // because active is 1.
        assertEquals(listOf(tank, neuts, true), listOf(effect.affectingFit, effect.affectedFit, effect.enabled))
    }
}
