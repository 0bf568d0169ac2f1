/*
 * Shows one tournament in its own window, with a compositions list on the left and the selected
 * composition's editor in the middle, and runs composition actions from a menu or key shortcuts.
 * TournamentWindow composes only while the window manager's state is Open, and keys its content by
 * tournament id. TournamentWindowContent loads the tournament in the background and holds the
 * selected composition, which the scaffold's key shortcuts, the actions menu and the editor all
 * read. applyCrossShipAssistiveEffects brings the command and friendly remote effects between the
 * active ships' fits in line with their modules inside one modifyAndSave call, then reports counts
 * in a snackbar.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.window.WindowPosition
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.PhysicalKey
import compose.input.onKeyShortcut
import compose.utils.OperatingSystem
import compose.utils.hostOs
import compose.widgets.LocalSnackbarHostState
import compose.widgets.ProvideLocalSnackbarHostState
import compose.widgets.SnackbarHostState
import eve.data.EveData
import eve.data.typeid.isCommandBurst
import java.util.Locale
import kotlinx.coroutines.launch
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.fitting.Fit
import ixlavik.fitting.items.Module
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.isDoctrines
import ixlavik.tournaments.isRemoteRepairer
import ixlavik.ui.tournaments.ComposableSingletons.copyIcon
import ixlavik.ui.tournaments.ComposableSingletons.copyWithOptionsIcon
import ixlavik.ui.tournaments.ComposableSingletons.crossFitEffectsIcon as applyEffectsIcon
import ixlavik.ui.tournaments.ComposableSingletons.graphsIcon as damageGraphIcon
import ixlavik.ui.tournaments.ComposableSingletons.shareIcon as exportIcon
import ixlavik.ui.ActionsMenuButton
import ixlavik.ui.FitWindowKeyShortcuts
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TitledPanel
import ixlavik.ui.fiteditor.KeyShortcutsIcon
import ixlavik.ui.widgets.DisplayedKeyShortcut
import ixlavik.ui.widgets.KeyShortcutDescription
import ixlavik.ui.widgets.KeyShortcutsTooltip
import ixlavik.ui.widgets.ThreePanelScaffold
import ixlavik.ui.widgets.lowercaseTextShiftMultiplier
import ixlavik.ui.widgets.uppercaseTextShiftMultiplier

@Composable
fun TournamentWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val windowState = windowManager.tournamentWindowState
    // Nothing is composed while the window is closed; the Open state carries the descriptor and
    // window settings used below.
    if (windowState !is TournamentWindowState.Open) {
        return
    }
    val tournamentDescriptor = windowState.tournamentDescriptor
    val compositionWindowSettings = windowState.windowSettings

    // Window position and size are tied to compositionWindowSettings, with the platform default
    // position and the theme's default size passed as fallbacks.
    val tournamentWindowState = rememberWindowStateAndUpdateSettings(
        compositionWindowSettings,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { IxlavikTheme.sizes.tournamentWindowDefaultSize },
    )
    IxlavikWindow(
        onCloseRequest = windowManager::closeTournamentWindow,
        state = tournamentWindowState,
        title = tournamentDescriptor.name,
    ) {
        // Keying by id drops all remembered state of the content, including the loaded tournament
        // and the selected composition, when another tournament is opened in the same window.
        key(tournamentDescriptor.id) {
            TournamentWindowContent(tournamentDescriptor)
        }

        // Stores the native window into the Open state so holders of that state can reach it; the
        // effect reruns if either the state or the window changes.
        LaunchedEffect(windowState, window) {
            windowState.window = window
        }

        // Bring the window to the front when another tournament is opened in it
        LaunchedEffect(tournamentDescriptor) { window.toFront() }
    }
}

@Composable
fun TournamentWindowContent(tournamentDescriptor: TournamentDescriptor) {
    // Starts as null and reloads whenever the descriptor changes; until loading finishes the
    // compositions panel stays empty.
    val tournament by produceState<Tournament?>(null, tournamentDescriptor) {
        value = IxlavikContext.tournaments.loadTournament(tournamentDescriptor)
    }
    // Gives this window one snackbar host, which both the key-shortcut modifier and the actions
    // button read through LocalSnackbarHostState.
    ProvideLocalSnackbarHostState {
        // The selected composition; null leaves the middle panel empty. The setter is handed to
        // CompositionsPanel so selecting in the list updates it.
        val (composition, setComposition) = remember { mutableStateOf<Composition?>(null) }
        // Deselect the composition when it gets deleted
        LaunchedEffect(composition?.deleted) {
            if (composition?.deleted == true) {
                setComposition(null)
            }
        }
        // Shared between the list, which calls requestFocus, and the editor, which attaches it, so
        // a choice in the list can move keyboard focus into the editor.
        val compositionEditorFocusRequester = remember { FocusRequester() }

        // The shortcut modifier sits on the whole scaffold, so the shortcuts act on the current
        // selection wherever focus is inside the window.
        ThreePanelScaffold(
            Modifier.fillMaxSize().compositionActionKeyShortcuts(composition),
            left = {
                TitledPanel(tournamentDescriptor.compositionsWindowTitle, modifier = Modifier.width(IxlavikTheme.sizes.compositionListWidth)) {
                    tournament?.let { tournament ->
                        CompositionsPanel(tournament, setComposition, compositionEditorFocusRequester::requestFocus)
                    }
                }
            },
            middle = {
                composition?.let { composition ->
                    key(composition) {
                        // Inside key(composition), so switching the selection recreates this panel
                        // and resets the editor's remembered state.
                        TitledPanel(
                            title = composition.name,
                            actionsContent = { CompositionActionButton(composition) },
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                                CompositionEditor(composition, Modifier.fillMaxSize().focusRequester(compositionEditorFocusRequester))
                                KeyShortcutsIcon(
                                    Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(end = IxlavikTheme.spacing.horizontalEdgeMargin, bottom = IxlavikTheme.spacing.verticalEdgeMargin),
                                ) {
                                    // Lists the shortcuts from
                                    // COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS below.
                                    KeyShortcutsTooltip(COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
                                }
                            }
                        }
                    }
                }
            },
            snackbarHostState = LocalSnackbarHostState.current,
        )
    }
}

/**
 * The key shortcuts listed in the tooltip of the composition editor.
 */
internal val COMPOSITION_KEY_SHORTCUTS_TOOLTIP_CONTENTS = listOf(
    KeyShortcutDescription(
        "Edit ship",
        DisplayedKeyShortcut("enter", lowercaseTextShiftMultiplier),
        DisplayedKeyShortcut("F2", uppercaseTextShiftMultiplier),
    ),
    KeyShortcutDescription(
        "Edit fit",
        DisplayedKeyShortcut(
            listOf(
                if (hostOs == OperatingSystem.MacOS) "⌥" to 0f else "alt" to 0.1f,
                "enter" to lowercaseTextShiftMultiplier,
            )
        ),
    ),
    KeyShortcutDescription(
        "Clear slot",
        DisplayedKeyShortcut("del", 0.1f),
        DisplayedKeyShortcut("⌫", 0.05f),
    ),
    KeyShortcutDescription(
        "Toggle active state",
        DisplayedKeyShortcut("space", lowercaseTextShiftMultiplier),
        DisplayedKeyShortcut("T", uppercaseTextShiftMultiplier),
    ),
)

/**
 * Runs the actions of the selected composition whose key shortcuts its actions menu shows.
 */
@Composable
private fun Modifier.compositionActionKeyShortcuts(composition: Composition?): Modifier {
    val snackbarState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    val compositionExporter = rememberCompositionExporter()
    // The local reads and remembers above run before this check, so the same composable calls
    // happen whether or not a composition is selected.
    if (composition == null) return this
    return this
        .onKeyShortcut(CopyCompositionToClipboardKeyShortcut) { compositionExporter.copyToClipboard(composition) }
        .onKeyShortcut(ApplyCrossFitFriendlyEffectsKeyShortcut) {
            // Runs only when some ship has a fit, the same rule as the enabled flag of the
            // matching menu item; it is launched in a coroutine because applying suspends while
            // the snackbar shows.
            if (composition.ships.any { it?.fitId != null }) coroutineScope.launch {
                applyCrossShipAssistiveEffects(IxlavikContext.eveData, composition, snackbarState)
            }
        }
}

@Composable
private fun CompositionActionButton(composition: Composition) {
    val snackbarState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    val compositionExporter = rememberCompositionExporter()
    // Yields "Doctrine" or "Composition", depending on the tournament.
    val compLabel = composition.tournament.compositionLabel(capitalized = true)

    ActionsMenuButton("$compLabel Actions") {
        menuItem(
            text = "Copy $compLabel",
            keyShortcut = CopyCompositionToClipboardKeyShortcut,
            icon = { copyIcon() },
        ) {
            compositionExporter.copyToClipboard(composition)
        }

        menuItem(
            text = "Copy $compLabel with Options…",
            keyShortcut = null,
            icon = { copyWithOptionsIcon() },
        ) {
            compositionExporter.copyToClipboardWithOptions(composition)
        }

        menuItem(
            text = "Export $compLabel to XML File…",
            keyShortcut = null,
            icon = { exportIcon() },
        ) {
            compositionExporter.exportToXml(composition)
        }

        separator()

        val windowManager = LocalIxlavikWindowManager.current
        menuItem(
            "$compLabel Damage Graph",
            keyShortcut = null,
            icon = { damageGraphIcon() },
            enabled = composition.ships.any { it?.active == true && it.fitId != null },
        ) {
            windowManager.showCompositionDamageGraphWindow(composition)
        }

        separator()

        menuItem(
            text = "Apply Command and Repair Effects",
            keyShortcut = ApplyCrossFitFriendlyEffectsKeyShortcut,
            icon = { applyEffectsIcon() },
            enabled = composition.ships.any { it?.fitId != null },
        ) {
            coroutineScope.launch {
                applyCrossShipAssistiveEffects(IxlavikContext.eveData, composition, snackbarState)
            }
        }
    }
}

/**
 * Makes the command bursts and remote repairers of the active ships in the composition affect the other ships, and
 * removes command and friendly effects that are not needed.
 */
internal suspend fun applyCrossShipAssistiveEffects(data: EveData, composition: Composition, snackbarState: SnackbarHostState) {
    // Pairs a composition entry with its engine fit; as a data class, two instances are equal only
    // when both ship and fit are equal.
    data class ShipAndFit(val ship: Composition.Ship, val fit: Fit)

    val fitContext = IxlavikContext.fits

    // Empty slots, inactive ships, ships without a fitId and ids with no handle are all skipped.
    // Several entries may resolve to the same fit.
    val shipAndFits = composition.ships
        .mapNotNull {
            val activeShip = it?.takeIf(Composition.Ship::active) ?: return@mapNotNull null
            val fitId = activeShip.fitId ?: return@mapNotNull null
            val fitHandle = fitContext.handleById(fitId) ?: return@mapNotNull null
            val fit = fitContext.engineFitOf(fitHandle)
            ShipAndFit(activeShip, fit)
        }
    // Keeps the first entry for each fit, so every fit appears once as a target even when several
    // entries share it.
    val uniqueShipsAndFits = shipAndFits.distinctBy(ShipAndFit::fit)
    // A source with any command burst module targets every unique fit except its own entry. The
    // check compares ship entries, not fits: if entries A and B share fit F and A is kept as F's
    // target, then B pairs with A, giving an F-to-F pair.
    val neededCommandEffects = buildSet {
        for (sourceShipAndFit in shipAndFits) {
            val moduleTypes = sourceShipAndFit.fit.modules.all.map(Module::type)
            val isCommandShip = moduleTypes.any { data.isCommandBurst(it) }
            for (targetShipAndFit in uniqueShipsAndFits) {
                if (targetShipAndFit.ship === sourceShipAndFit.ship) {
                    continue
                }
                if (isCommandShip) {
                    add(sourceShipAndFit to targetShipAndFit)
                }
            }
        }
    }
    // Unlike the command pairs, a repairing source is also paired with its own fit here; the count
    // fold below takes one effect off for those pairs.
    val neededRepairEffects = buildList {
        for (sourceShipAndFit in shipAndFits) {
            val moduleTypes = sourceShipAndFit.fit.modules.all.map(Module::type)
            val hasRemoteRepairEffects = moduleTypes.any { data.isRemoteRepairer(it) }
            for (targetShipAndFit in uniqueShipsAndFits) {
                if (hasRemoteRepairEffects) {
                    add(sourceShipAndFit to targetShipAndFit)
                }
            }
        }
    }

    // These counters only feed the snackbar text at the end.
    var removedEffectCount = 0

    var addedCommandEffectCount = 0
    var addedRepairEffectCount = 0

    // All removals and additions happen inside this one modifyAndSave block.
    fitContext.modifyAndSave {
        // A ship doesn't repair itself, so each ship with a shared fit contributes one less effect onto its own fit
        val neededRepairEffectCountBySourceAndTargetFit = neededRepairEffects
            .groupingBy { it.first.fit to it.second.fit }
            .fold(0) { acc, (source, target) ->
                if (source == target) {
                    // Example: entries A (amount 2) and B (amount 1) share fit F and both repair;
                    // fit G is a second target. F to F gets (2 − 1) + (1 − 1) = 1, and F to G gets
                    // 2 + 1 = 3.
                    acc + source.ship.amountOrOne - 1
                } else {
                    acc + source.ship.amountOrOne
                }
            }

        // Walks every entry, so a fit shared by several entries is checked once per entry; toList
        // iterates a copy of the effects, so removing effects does not change the list being
        // walked.
        for (targetShipAndFit in shipAndFits) {
            for (commandEffect in targetShipAndFit.fit.remoteEffects.command.allExcludingAuxiliary.toList()) {
                // A command effect survives only if some needed pair has exactly its source and
                // target fits; any other command effect on the fit is removed.
                val isCommandEffectNeeded = neededCommandEffects.any { (source, target) ->
                    commandEffect.source == source.fit && commandEffect.target == target.fit
                }
                if (!isCommandEffectNeeded) {
                    removeCommandEffect(targetShipAndFit.fit, commandEffect)
                    removedEffectCount += 1
                }
            }
            // Counts this target's friendly effects per source and lowers the count on each
            // removal, so the loop removes only the surplus. Example: 5 effects from one source
            // with 3 needed removes 2.
            val currentCountBySource = targetShipAndFit.fit.remoteEffects.friendly.allExcludingAuxiliary
                .groupingBy { it.source }
                .eachCount()
                .toMutableMap()
            for (friendlyEffect in targetShipAndFit.fit.remoteEffects.friendly.allExcludingAuxiliary.toList()) {
                val neededCount = neededRepairEffectCountBySourceAndTargetFit[friendlyEffect.source to friendlyEffect.target] ?: 0
                val currentCount = currentCountBySource[friendlyEffect.source] ?: 0
                if (currentCount > neededCount) {
                    removeFriendlyEffect(targetShipAndFit.fit, friendlyEffect)
                    currentCountBySource[friendlyEffect.source] = currentCount - 1
                    removedEffectCount += 1
                }
            }
        }

        // Adds at most one command effect per source fit on each target: once one exists, the none
        // check skips later pairs with the same fits.
        for ((source, target) in neededCommandEffects) {
            if (target.fit.remoteEffects.command.allExcludingAuxiliary.none { it.source == source.fit }) {
                addCommandEffect(target.fit, source.fit)
                addedCommandEffectCount += 1
            }
        }
        // The same fit pair can occur several times in the list; the first pass tops up to
        // neededCount, and later passes find currentCount equal to it, so repeat runs zero times.
        // A negative difference also adds nothing.
        for ((source, target) in neededRepairEffects) {
            val neededCount = neededRepairEffectCountBySourceAndTargetFit[source.fit to target.fit] ?: 0
            if (neededCount == 0) {
                continue
            }
            val currentCount = target.fit.remoteEffects.friendly.allExcludingAuxiliary.count { it.source == source.fit }
            repeat(neededCount - currentCount) {
                addFriendlyEffect(target.fit, source.fit)
                addedRepairEffectCount++
            }
        }
    }

    // Shows the three counts when anything changed; otherwise it shows a single line saying
    // nothing was applied or removed.
    if (addedCommandEffectCount + addedRepairEffectCount + removedEffectCount != 0) {
        snackbarState.showSnackbar(
            """
                $addedCommandEffectCount command effects were applied
                $addedRepairEffectCount repair effects were applied
                $removedEffectCount existing effects were removed
            """.trimIndent(),
        )
    } else {
        snackbarState.showSnackbar("No new effects were applied or removed")
    }
}

/**
 * The key shortcut to copy a composition to the clipboard.
 */
val CopyCompositionToClipboardKeyShortcut = FitWindowKeyShortcuts.CopyFitToClipboard

/**
 * The key shortcut to apply the command and repair effects of the composition's ships onto each other.
 */
val ApplyCrossFitFriendlyEffectsKeyShortcut = KeyShortcut(KeyboardModifierMatcher.Command, PhysicalKey.E)

/**
 * Builds "doctrine" or "composition", then optionally capitalizes it, pluralizes it and shortens
 * it. Only words longer than 8 characters are shortened: "Doctrines" (9) becomes "Doct.",
 * "composition" becomes "comp.", and "doctrine" (8) is kept as it is.
 */
fun Tournament.compositionLabel(capitalized: Boolean = false, plural: Boolean = false, shortened: Boolean = false): String {
    var base = buildString {
        if (this@compositionLabel.isDoctrines) {
            append("doctrine")
        } else {
            append("composition")
        }
    }
    if (capitalized) {
        base = base.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
    if (plural) {
        base += "s"
    }
    if (shortened && base.length > 8) {
        base = "${base.take(4)}."
    }
    return base
}
