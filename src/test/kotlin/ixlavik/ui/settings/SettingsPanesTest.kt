/*
 * Exercises the skill set, prices, appearance and software update panes against a real shared
 * context. Each test turns on test settings and initializes the context on fits.dat in this
 * instance's temp directory. initContext can be called again in the middle of a test to reopen the
 * same file and show that changes were stored. Before any test runs, the companion moves user.home
 * to a temp directory and points the release feed at this machine. It also lazily loads the
 * bundled EVE data that other test classes reuse. Some tests prepare state with suspending context
 * calls inside runBlocking before composing a pane.
 */
package ixlavik.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import eve.esi.sso.EveSso
import java.nio.file.Files
import java.util.Locale
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import ixlavik.BuiltInSkillSets
import ixlavik.IxlavikContext
import ixlavik.IxlavikPaths
import ixlavik.ReleaseType
import ixlavik.fitting.Fit
import ixlavik.isCharacterSkillSet
import ixlavik.ui.fiteditor.rememberUpdatedTempFittingScopeProvider
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.ProvideBaseColors

@OptIn(ExperimentalTestApi::class)
class SettingsPanesTest {
    private val dir = Files.createTempDirectory("settings-test")
    private val fitsFile = Path(dir.resolve("fits.dat").toString())

    /**
     * Closes any open context first, so a second call reloads everything from the files on disk.
     * The trailing lambda is left empty.
     */
    private fun initContext() = runBlocking {
        IxlavikContext.close()
        IxlavikContext.initialize(
            fitsFile = fitsFile,
            tournamentsDirectory = Path(dir.resolve("tournaments").toString()),
            eveData = eveData,
            isRunningTest = true,
        ) {}
    }

    @BeforeTest
    fun setUp() {
        IxlavikContext.useTestSettings()
        initContext()
    }

    /**
     * Composes the given pane inside the light-scheme theme colours.
     */
    private fun ComposeUiTest.show(content: @Composable () -> Unit) = setContent {
        IxlavikTheme.ProvideBaseColors(isDarkScheme = false, content = content)
    }

    @Test
    fun customSkillSetAddedLevelledAndMadeDefaultIsStored() = runComposeUiTest {
        show { SkillSetsPane() }
        onNodeWithText("Add Custom Skill Set").performClick()
        onNode(hasSetTextAction() and hasText("Name")).performTextInput("Mine")
        onNodeWithText("Add").performClick()
        // The new set appears in userHandles only after it has been added, so the test waits for
        // it.
        waitUntil { IxlavikContext.skillSets.userHandles.any { it.name == "Mine" } }

        // The new set copies the default (all skills V) and is selected; set its first skill to 3
        val firstSkill = eveData.skillTypes.minBy { it.name }
        onAllNodesWithText("5").onFirst().performClick()
        // Clicking the level offers the other levels; picking 3 sets that skill to 3.
        onNodeWithText("3").performClick()
        onNodeWithText("Make Default").performClick()
        waitForIdle()
        val mine = IxlavikContext.skillSets.userHandles.single { it.name == "Mine" }
        // The default id in settings changes some time after the click. Waiting for it makes sure
        // the value is written before the reload below.
        waitUntil { IxlavikContext.settings.defaultSkillSetId == mine.skillSetId }
        assertEquals(3, mine.levelOfSkill(firstSkill))
        onNodeWithText("Mine (default)").assertExists()

        // Stored: a fresh context on the same file has it, and the settings point to it
        initContext()
        val reloaded = IxlavikContext.skillSets.handleById(IxlavikContext.settings.defaultSkillSetId)
        assertEquals("Mine", reloaded.name)
        assertEquals(3, reloaded.levelOfSkill(firstSkill))
        // The alphabetically last skill was not touched, so it keeps the level 5 copied from the
        // default.
        assertEquals(5, reloaded.levelOfSkill(eveData.skillTypes.maxBy { it.name }))
        assertEquals(reloaded, IxlavikContext.skillSets.default)
    }

    @Test
    fun deletingTheDefaultSkillSetFallsBackToTheBuiltInDefault() = runComposeUiTest {
        runBlocking {
            // The new set is made the default both in the skill sets and in settings, so deleting
            // it has to reset both.
            val mine = addSkillSet("Mine", BuiltInSkillSets.allLevel0)
            IxlavikContext.skillSets.setDefaultSkillSet(mine)
            IxlavikContext.settings.defaultSkillSetId = mine.skillSetId
        }
        show { SkillSetsPane() }
        onNodeWithText("Delete").performClick()
        // The confirmation dialog's own "Delete"
        onAllNodesWithText("Delete").onLast().performClick()
        // Deletion completes asynchronously.
        waitUntil { IxlavikContext.skillSets.userHandles.isEmpty() }
        // Both the in-memory default and the stored setting fall back to the built-in default.
        assertEquals(BuiltInSkillSets.default, IxlavikContext.skillSets.default)
        assertEquals(BuiltInSkillSets.default.skillSetId, IxlavikContext.settings.defaultSkillSetId)
    }

    @Test
    fun deletingTheSelectedSkillSetOfTheEditedFitLeavesItAndTheEditorsScratchFitWithNoSkillSet() = runComposeUiTest {
        // The set is attached to a stored Caracal fit. The fit's engine form is kept so its skill
        // set can be checked after the deletion.
        val (temp, fit) = runBlocking {
            val temp = addSkillSet("Temp", BuiltInSkillSets.allLevel0)
            val handle = IxlavikContext.fits.addNew(eveData.shipType("Caracal"), "Fit")
            IxlavikContext.fits.setSkillSet(handle, temp)
            temp to IxlavikContext.fits.engineFitOf(handle)
        }
        // Assigned while the content composes, and read only after the pane has been shown.
        lateinit var scratchFit: Fit
        show {
            // This is the editor's scratch copy of the fit, which must also lose the deleted set.
            scratchFit = rememberUpdatedTempFittingScopeProvider(fit).tempFittingScope.fit
            SkillSetsPane()
        }
        // Selects Temp so that Delete acts on it.
        onNodeWithText("Temp").performClick()
        onNodeWithText("Delete").performClick()
        onAllNodesWithText("Delete").onLast().performClick()
        waitUntil { IxlavikContext.skillSets.userHandles.isEmpty() }
        // Lets any remaining work from the removal finish before the fits are checked.
        waitForIdle()
        assertTrue(temp.isDeleted)
        // The last built-in set is selected instead
        assertEquals(2, onAllNodesWithText(BuiltInSkillSets.allLevel0.name).fetchSemanticsNodes().size)
        // This is the context's skill set for no selection. assertSame checks identity, so both
        // fits must hold this very instance.
        val noSkillSet = runBlocking { IxlavikContext.skillSets.engineSkillSetOf(null) }
        assertSame(noSkillSet, fit.skillSet)
        assertSame(noSkillSet, scratchFit.skillSet)
    }

    @Test
    fun characterAddedThroughSignInGetsItsSkillLevels() = runComposeUiTest {
        show { SkillSetsPane() }
        onNodeWithText("Add Character").performClick()
        // The character is added in the background, so a timeout longer than the default is given.
        waitUntil(timeoutMillis = 5_000) { IxlavikContext.skillSets.userHandles.any { it.isCharacterSkillSet } }
        // single() fails unless the sign-in added exactly one user set.
        val character = IxlavikContext.skillSets.userHandles.single()
        assertEquals(EveSso.CHARACTER_NAME, character.name)
        // The web-API stand-in's levels; untrained skills are at 0
        for (skill in eveData.skillTypes)
            // The expected level is the item id modulo 6, which is always in 0..5. For example, an
            // id of 20 expects level 2.
            assertEquals(skill.itemId % 6, character.levelOfSkill(skill))
        onNodeWithText("The skills of ${EveSso.CHARACTER_NAME} have been added").assertExists()

        // Updating keeps the same character: the message changes to updated, and there is still
        // only one user set.
        onNodeWithText("Update from Game").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("The skills of ${EveSso.CHARACTER_NAME} have been updated").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, IxlavikContext.skillSets.userHandles.size)
    }

    @Test
    fun overridePriceEnteredIsStoredAndShown() = runComposeUiTest {
        // The user directories are created under the temp user.home set by the companion, so the
        // overrides file can be written there.
        IxlavikPaths.createUserDirs()
        // A damaged overrides file (an interrupted write) counts as no overrides
        val overridesFile = java.io.File(IxlavikPaths.USER_FILES_DIR.toString(), "price_overrides.dat")
        overridesFile.writeBytes(byteArrayOf(0, 0, 0, 5, 0, 0))
        val systemLocale = Locale.getDefault()
        // The German locale writes decimals with a comma. The second half of the test relies on
        // this to check that a shown price parses back to the same value.
        Locale.setDefault(Locale.GERMANY)
        // Price updates run on a separate scope that is cancelled in finally, so the updater does
        // not outlive the test.
        val pricesScope = CoroutineScope(Dispatchers.Default)
        // Prices another test published stay until this scope publishes its own
        val earlierPrices = IxlavikContext.eveItemPrices
        pricesScope.launch { IxlavikContext.keepEveItemPricesUpdated(this) }
        try {
            // Waits for a new prices object, not just any non-null one, so the asserts read this
            // run's load of the damaged file.
            waitUntil(timeoutMillis = 5_000) { IxlavikContext.eveItemPrices.let { it != null && it !== earlierPrices } }
            assertEquals(emptyMap(), IxlavikContext.eveItemPrices!!.overrides)
            show { PricesPane() }
            val module = eveData.itemTypes.first { it.marketGroup != null && it.name.startsWith("Shield Extension") }
            onNodeWithText("Add Override").performClick()
            // Typing the name without its last character makes the suggestions offer the full
            // name, which is clicked next.
            onNode(hasSetTextAction() and hasText("Item")).performTextInput(module.name.dropLast(1))
            onNodeWithText(module.name).performClick()
            // The market price is filled in; replace it
            onNode(hasSetTextAction() and hasText("Price")).performTextReplacement("1")
            onNodeWithText("Save").performClick()
            // Overrides are saved asynchronously.
            waitUntil { IxlavikContext.eveItemPrices!!.overrides[module.itemId] == 1.0 }
            // Looking the item up now returns the override instead of the market price.
            assertEquals(1.0, IxlavikContext.eveItemPrices!![module])
            onNodeWithText(module.name).assertExists()
            onNodeWithText("1 ISK").assertExists()
            // Waits for the overrides file to reach its written length, which shows the save
            // reached the disk and replaced the damaged content.
            waitUntil { overridesFile.length() == 16L }

            // The filled-in market price, retyped as shown, reads back as that price whatever the
            // system locale
            val otherModule = eveData.moduleType("Large Shield Extender II")
            // This is the market price before any override. The !! requires this module to have
            // one.
            val marketPrice = IxlavikContext.eveItemPrices!![otherModule]!!
            onNodeWithText("Add Override").performClick()
            onNode(hasSetTextAction() and hasText("Item")).performTextInput(otherModule.name.dropLast(1))
            onNodeWithText(otherModule.name).performClick()
            val priceField = onNode(hasSetTextAction() and hasText("Price"))
            // Reads the field's text exactly as displayed in the German locale, without its ISK
            // suffix.
            val shownPrice = priceField.fetchSemanticsNode().config[SemanticsProperties.EditableText].text.removeSuffix(" ISK")
            priceField.performTextClearance()
            priceField.performTextInput(shownPrice)
            onNodeWithText("Save").performClick()
            waitUntil { IxlavikContext.eveItemPrices!!.overrides[otherModule.itemId] != null }
            // The saved override must match the market price to within 0.005 after being formatted
            // and parsed back in this locale.
            assertEquals(marketPrice, IxlavikContext.eveItemPrices!!.overrides[otherModule.itemId]!!, 0.005)
        } finally {
            // Restores the locale and stops the updater even when an assertion has failed.
            Locale.setDefault(systemLocale)
            pricesScope.cancel()
        }
    }

    @Test
    fun uiScaleOutOfRangeIsInvalidAndNotApplied() = runComposeUiTest {
        val initialScale = IxlavikContext.settings.uiScaleFactorPct
        show { AppearanceSettingsPane() }
        val scaleField = onNode(hasSetTextAction())
        // 3.5 is not accepted, so the field reports an error.
        scaleField.performTextReplacement("3.5")
        scaleField.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        // Apply is disabled, so clicking it anyway must leave the setting unchanged.
        onNodeWithText("Apply").assertIsNotEnabled().performClick()
        assertEquals(initialScale, IxlavikContext.settings.uiScaleFactorPct)

        // The field takes a factor and settings store it as a percent, so 1.25 becomes 125.
        scaleField.performTextReplacement("1.25")
        onNodeWithText("Apply").performClick()
        assertEquals(125, IxlavikContext.settings.uiScaleFactorPct)
    }

    @Test
    fun switchingUpdateLaneResetsSkippedVersion() = runComposeUiTest {
        val releases = IxlavikContext.settings.ixlavikReleases
        // A non-zero skipped version, so the reset can be observed.
        releases.latestSkippedVersionCode = 40
        show { SoftwareUpdatesPane() }
        // On the starting lane, no Autoupdates option is shown.
        onAllNodesWithText("Autoupdates", substring = true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        // Clicking the shown Stable lane and then Beta switches to the Beta lane.
        onNodeWithText(ReleaseType.Stable.displayName).performClick()
        onNodeWithText(ReleaseType.Beta.displayName).performClick()
        waitForIdle()
        assertEquals(ReleaseType.Beta, releases.upgradeLane)
        // Switching lanes clears the skipped version code to 0.
        assertEquals(0, releases.latestSkippedVersionCode)
        // Beta features are on for a lane past Stable
        onNodeWithText("Autoupdates", substring = true).assertExists()
    }

    companion object {
        init {
            // The user files (price overrides) and the release feed stay on this machine
            System.setProperty("user.home", Files.createTempDirectory("settings-test-home").toString())
            System.setProperty("ixlavik.releasesUrl", "http://localhost:9/releases.json")
        }

        /**
         * Loaded once on first use and shared by every test here and in
         * ExportAndTournamentsPanesTest.
         */
        val eveData: EveData by lazy { EveData.loadBundled() }
    }
}
