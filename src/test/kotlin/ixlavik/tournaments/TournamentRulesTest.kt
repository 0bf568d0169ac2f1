/*
 * Checks the tournament rules built from each TournamentDescriptor against TournamentTestData's
 * hulls. It covers ship prices, size and cost caps, legality, the AG7 repeat surcharge and
 * marginal costs, the defaults when no rules apply, and the AT XXI prize flagship limit. The last
 * test also writes a composition through StoredComposition.Serializer and reads it back. It then
 * checks, on the repository file, that a deleted newest composition id is not reused after
 * reopening.
 */
package ixlavik.tournaments

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.io.Buffer
import kotlinx.io.files.Path
import ixlavik.tournaments.impl.ag.angerGames6
import ixlavik.tournaments.impl.ag.angerGames7
import ixlavik.tournaments.impl.at.allianceTournamentXXI
import ixlavik.tournaments.impl.at.allianceTournamentXXII

class TournamentRulesTest {
    private val eveData = TournamentTestData.eveData
    private val caracal = eveData.shipType("Caracal")
    private val rifter = eveData.shipType("Rifter")
    private val thorax = eveData.shipType("Thorax")
    private val geri = eveData.shipType("Geri")
    private val avatar = eveData.shipType("Avatar")

    /**
     * The cast throws ClassCastException for a descriptor whose composition rules are not
     * PointsCompositionRules.
     */
    private fun pointsRules(descriptor: TournamentDescriptor) =
        descriptor.rulesFactory(eveData).compositionRules as PointsCompositionRules

    @Test
    fun `each tournament prices its ships from its table and refuses others`() {
        // Pins the set of registered tournament ids, so adding or removing a tournament means
        // updating this test.
        assertEquals(setOf("ag6", "atxx", "charitycup", "atxxi", "ag7", "atxxii"), tournamentDescriptorById.keys)
        val expectedCosts = mapOf(
            angerGames6 to listOf(9, 4, 8),
            angerGames7 to listOf(11, 5, 11),
            allianceTournamentXXI to listOf(8, 4, 9),
            allianceTournamentXXII to listOf(8, 4, 9),
        )
        for ((descriptor, costs) in expectedCosts) {
            val rules = pointsRules(descriptor)
            // shipsCost gives one cost per entry; the empty (null) entry costs 0, hence the
            // appended 0.
            assertEquals(costs + 0, rules.shipsCost(listOf(caracal, rifter, thorax, null)), descriptor.id)
            assertFalse(rules.isShipLegal(avatar), descriptor.id)
            assertTrue(rules.isShipLegal(caracal), descriptor.id)
        }
        assertEquals(7 to 150, pointsRules(angerGames6).let { it.maxCompositionSize to it.maxCompositionCost })
        assertEquals(7 to 200, pointsRules(angerGames7).let { it.maxCompositionSize to it.maxCompositionCost })
    }

    @Test
    fun `AG7 charges duplicates by size class`() {
        val rules = pointsRules(angerGames7)
        // A second cruiser pays 2 more, a second frigate nothing
        assertEquals(listOf(11, 5, 13, 5, 11), rules.shipsCost(listOf(caracal, rifter, caracal, rifter, thorax)))
        // Gives what each hull would add to a composition already holding one Caracal; null marks
        // a hull the rules refuse.
        val marginal = rules.marginalShipCostComputation(listOf(caracal))
        assertEquals(13, marginal.marginalCost(caracal))
        assertEquals(11, marginal.marginalCost(thorax))
        assertEquals(null, marginal.marginalCost(avatar))
        assertEquals(ShipSizeClass.CRUISER, with(eveData) { caracal.getSizeClass() })
        assertEquals(ShipSizeClass.OTHER, with(eveData) { avatar.getSizeClass() })
        // AG6 has no duplicate penalty
        assertEquals(listOf(9, 9), pointsRules(angerGames6).shipsCost(listOf(caracal, caracal)))
    }

    @Test
    fun `legality with and without active rules`() {
        val rules = angerGames7.rulesFactory(eveData)
        // Calls on a null TournamentRules allow everything, as when no tournament is active.
        val noRules: TournamentRules? = null
        assertTrue(noRules.isShipLegal(avatar))
        assertTrue(noRules.areBoostersLegal)
        assertTrue(noRules.hasEnvironments)
        assertFalse(rules.isShipLegal(avatar))
        assertFalse(rules.areBoostersLegal)
        assertFalse(rules.hasEnvironments)
        // Unlike the tournaments, the doctrines rules accept the titan.
        assertTrue(doctrinesDescriptor.rulesFactory(eveData).isShipLegal(avatar))
    }

    @Test
    fun `AT XXI allows one prize flagship, and compositions are stored and read back`() = runBlocking {
        val dir = Files.createTempDirectory("tournaments")
        val tournament = Tournament(
            descriptor = allianceTournamentXXI,
            tournamentRepository = TournamentRepository.create(allianceTournamentXXI, Path(dir.toString())),
            eveData = eveData,
        )
        val ships = listOf(geri, caracal, geri).map { StoredComposition.StoredCompositionShip(it.itemId, fitId = null, active = true) }
        val composition = tournament.addComposition(StoredComposition(name = "Prize", ships = ships, note = "n"))
        val rules = tournament.rules.compositionRules as PointsCompositionRules
        // One entry per ship: the first Geri passes and only the second is refused.
        assertEquals(listOf(null, null, "Only one prize flagship is allowed"), rules.compositionShipsIllegalityReason(eveData, composition))
        assertEquals(listOf(27, 8, 27), rules.shipsCost(composition))

        val buffer = Buffer()
        StoredComposition.Serializer.writeItem(buffer, composition.toStoredComposition())
        // Reading with the current itemFormatVersion makes this a round trip in the present
        // format.
        val read = StoredComposition.Serializer.readItem(buffer, StoredComposition.Serializer.itemFormatVersion)
        assertEquals(listOf(composition.id, composition.sortKey), listOf(read.id, read.sortKey))
        assertEquals("Prize" to "n", read.name to read.note)
        assertEquals(ships.map { it.shipTypeId }, read.ships.map { it?.shipTypeId })

        // The id of the newest composition, once deleted, is not given again after a reopen
        val repository = tournament.repository
        // Reads the int at offset 8 of the repository file, which this test takes as the number of
        // stored compositions.
        fun storedCount() = java.io.RandomAccessFile(dir.resolve("atxxi.dat").toFile(), "r").use { it.seek(8); it.readInt() }
        val newestId = repository.addComposition(StoredComposition(name = "Newest", ships = emptyList(), note = ""))
        while (storedCount() != 2) delay(10)  // the repository writes in the background
        repository.deleteCompositions(setOf(newestId))
        while (storedCount() != 1) delay(10)
        // Closed before reopening, so the new repository reads the file as the old one left it.
        repository.close()
        val reopened = TournamentRepository.create(allianceTournamentXXI, Path(dir.toString()))
        assertEquals(newestId + 1, reopened.addComposition(StoredComposition(name = "Later", ships = emptyList(), note = "")))
        reopened.close()
    }
}
