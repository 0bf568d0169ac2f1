/*
 * Holds the app-wide services and settings as a single shared object that must be set up before
 * use. Settings come first, through loadSettings or useTestSettings; initialize then builds the
 * fitting engine, loads the stored fits file, builds the fit and skill-set contexts, indexes fits
 * for search and prepares the tournaments directory. All of these are published together in one
 * Data holder, and the public accessors read from it. A stored fits file that cannot be read leads
 * to dialogs offering a backup, a fresh start or quitting, and close releases the repository and
 * clears the holder.
 */
package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import eve.data.EveData

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.DateFormat
import java.util.concurrent.CancellationException

import javax.swing.JOptionPane

import kotlin.system.exitProcess
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

import ixlavik.fits.FitsContext
import ixlavik.fitting.Fit
import ixlavik.storage.FittingRepository
import ixlavik.storage.PossibleAppDowngradeException
import ixlavik.tournaments.TournamentContext
import ixlavik.ui.EveAutoSuggest
import ixlavik.ui.fiteditor.FitEditorFitSavedState
import ixlavik.utils.AutoSuggest
import ixlavik.utils.isDirectory
import ixlavik.utils.mkdirs
import ixlavik.utils.toFile

object IxlavikContext {
    private val implHelper = IxlavikContextImplHelper()

    /**
     * Compose state, so UI that reads eveItemPrices recomposes whenever the updater stores new
     * prices; stays null until the first update arrives.
     */
    private var _eveItemPrices by mutableStateOf<EveItemPrices?>(null)
    private var _data: Data? = null

    /**
     * Every service accessor goes through here and throws IllegalArgumentException before
     * initialize has finished or after close.
     */
    private val data get() = requireNotNull(_data) { "IxlavikContext has not been initialized" }
    val eveData get() = data.eveData
    val fits get() = data.fitsContext
    val skillSets get() = data.skillContext
    val autoSuggest get() = data.autoSuggest
    val fitSearch get() = data.fitSearch
    val tournaments get() = data.tournamentContext
    val eveItemPrices get() = _eveItemPrices
    /**
     * Each price update that the scope-based updater produces is stored into the observable state.
     */
    suspend fun keepEveItemPricesUpdated(scope: CoroutineScope) {
        scope.keepEveItemPricesUpdated { _eveItemPrices = it }
    }

    val fitsAutoSuggest = AutoSuggest { text -> queryFits(text) }

    private var _settings: IxlavikSettings? = null
    /**
     * Throws unless loadSettings or useTestSettings ran first.
     */
    val settings
        get() = requireNotNull(_settings)

    private val fittingRepository get() = data.fittingRepository
    
    internal fun loadSettings() {
        // A second call fails, while useTestSettings below overwrites without any check.
        require(_settings == null) { "Settings already loaded" }
        _settings = Settings.load()
    }
    
    internal fun useTestSettings() {
        _settings = IxlavikSettings.forTest()
    }

    /**
     * Requires settings to be loaded already, since the final step reads the default skill-set id
     * from them.
     */
    suspend fun initialize(
        fitsFile: Path = Path(IxlavikPaths.USER_FILES_DIR, "fits.dat"),
        tournamentsDirectory: Path = Path(IxlavikPaths.USER_FILES_DIR, "tournaments"),
        eveData: EveData,
        isRunningTest: Boolean = false,
        onProgress: (String) -> Unit
    ) {
        // Reads these market and speculation properties on a background thread and discards the
        // values, so whatever work their getters do runs alongside the rest of initialization.
        GlobalScope.launch(Dispatchers.Default) {
            eveData.eveMarketData.pricePoints
            eveData.eveMarketData.priceHistory
            eveData.eveMarketData.speculationWeekGraphs
            eveData.hullSpeculationWeek
        }
        onProgress("Creating fitting engine")
        // Timings are printed to standard output in whole milliseconds.
        val (fittingEngine, fittingEngineTime) = measureTimedValue { createFittingEngine(eveData) }
        println("Creating fitting engine took " + fittingEngineTime.toString(DurationUnit.MILLISECONDS, decimals = 0))

        onProgress("Loading stored fits")
        val (fittingRepository, fittingRepoTime) = measureTimedValue {
            withContext(Dispatchers.IO) {
                loadFittingRepository(fitsFile, isRunningTest)
            }
        }
        println("Loading stored fits took " + fittingRepoTime.toString(DurationUnit.MILLISECONDS, decimals = 0))
        
        val fits = implHelper.createFitsContext(fittingRepository, fittingEngine)
        val skillSets = SkillSetsContext(fittingRepository, fittingEngine)

        onProgress("Indexing stored fits")
        val (fitSearch, fitSearchTime) = measureTimedValue {
            createFitSearch(eveData, fits)
        }
        println("Creating fit search took " + fitSearchTime.toString(DurationUnit.MILLISECONDS, decimals = 0))

        // mkdirs is tried only when the path is not already a directory; if it fails,
        // initialization aborts before anything is published.
        if (!tournamentsDirectory.isDirectory() && !tournamentsDirectory.mkdirs()) {
            throw IOException("Unable to create directory $tournamentsDirectory")
        }
        val tournaments = TournamentContext(eveData, tournamentsDirectory)

        // Assigned only after every part is built, so an exception in any earlier step leaves the
        // context uninitialized.
        _data = Data(
            eveData = eveData,
            fittingRepository = fittingRepository,
            autoSuggest = EveAutoSuggest(eveData),
            fitSearch = fitSearch,
            fitsContext = fits,
            skillContext = skillSets,
            tournamentContext = tournaments
        )

        // Must come after _data is set, because skillSets reads through it; whatever the lookup by
        // the saved id returns is passed on as the default.
        IxlavikContext.skillSets.setDefaultSkillSet(
            IxlavikContext.skillSets.handleByIdOrNull(
                settings.defaultSkillSetId
            )
        )
    }

    private fun loadFittingRepository(path: Path, isRunningTest: Boolean = false): FittingRepository {
        // Under test, failures propagate directly, with no dialogs, backup or corrupt copies.
        if (isRunningTest) return FittingRepository.create(path)
        val res = try {
            Result.success(FittingRepository.create(path))
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation is not turned into a corrupt-file failure.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        val ex = res.exceptionOrNull()
        // Whichever button the user picks, or if the dialog is closed, the process exits with
        // status 1.
        if (ex is PossibleAppDowngradeException) {
            JOptionPane.showOptionDialog(
                null,
                """It appears you have downgraded Ixlavik after running 
                    |a newer version; this is not supported.
                    |
                    |The running version is 1.9.14.""".trimMargin(),
                "App Downgrade Detected",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                arrayOf("Quit"),
                "Quit"
            )
            exitProcess(1)
        }

        val repo = res.getOrNull()
        val file = path.toFile()
        val backupFile = File(file.parentFile, "${path.name}.backup")
        // Each successful load overwrites the backup, so the backup always reflects the most
        // recent file that loaded.
        if (repo != null) {
            // Keep a copy of the last file that loaded successfully
            Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return repo
        }
        res.exceptionOrNull()?.printStackTrace()

        // Preserve the unreadable file before offering to replace or delete it
        val corruptFile = File(file.parentFile, "${file.name}.corrupt").toPath()
        Files.copy(file.toPath(), corruptFile, StandardCopyOption.REPLACE_EXISTING)
        // The offered backup's date comes from the file's last-modified time.
        if (backupFile.exists()) {
            val backupTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                .format(backupFile.lastModified())
            val response = JOptionPane.showOptionDialog(
                null,
                """The fits data file seems to be corrupt, but luckily you have a backup from ${backupTime}.
                |Would you like to load the backup or start anew?
                |   
                |(The corrupt file has been preserved; please send it to fits-support@mail.example for analysis)
                """.trimMargin(),
                "Corrupt Fits File",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                arrayOf("Load fits from backup", "Start from scratch"),
                "Load fits from backup"
            )
            // showOptionDialog returns the chosen button's index, or -1 if closed: 0 restores the
            // backup, 1 deletes the file, and -1 quits. Both retries recurse without the test
            // flag, so a backup that also fails to load brings up these dialogs again.
            when (response) {
                0 -> {
                    Files.copy(backupFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    return loadFittingRepository(path)
                }
                1 -> {
                    file.delete()
                    return loadFittingRepository(path)
                }
                else -> exitProcess(1)
            }
        }
        val response = JOptionPane.showOptionDialog(
            null,
            """The fits data file seems to be corrupt and there is no backup file.
            |We'll have to start from scratch.   """.trimMargin(),
            "Corrupt Fits File",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            arrayOf("Start from scratch", "Quit Ixlavik"),
            "Start from scratch"
        )
        // Only 0, "Start from scratch", continues; picking "Quit Ixlavik" (1) or closing the
        // dialog (-1) exits.
        if (response == 0) {
            file.delete()
            return loadFittingRepository(path)
        } else {
            exitProcess(1)
        }
    }

    /**
     * Safe to call repeatedly or before initialize; afterwards the accessors throw until
     * initialize runs again.
     */
    fun close() {
        if (_data != null) {
            fittingRepository.close()
            _data = null
        }
    }

    fun fitEditorSavedFitStateFor(fit: Fit): FitEditorFitSavedState = implHelper.fitEditorSavedFitStateFor(fit)

    /**
     * Bundles every service so they appear and disappear together behind one nullable reference.
     */
    private class Data(
        val eveData: EveData,
        val fittingRepository: FittingRepository,
        val autoSuggest: EveAutoSuggest,
        val fitSearch: FitSearch,
        val fitsContext: FitsContext,
        val skillContext: SkillSetsContext,
        val tournamentContext: TournamentContext,
    )
}
