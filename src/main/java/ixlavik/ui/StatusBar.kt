/*
 * Builds the bottom status bar: server status text on the left, a flexible gap, then tournament
 * menus and icon buttons that open windows through the window manager read from
 * LocalIxlavikWindowManager. The status comes from a produced state that runs
 * tranquilityStatusLoop on the IO dispatcher, and the bar recomposes as that state changes. Click
 * callbacks are remembered, keyed on the window manager and, where used, the tournament, so they
 * are rebuilt only when those keys change. The current-tournament button appears only while a
 * current tournament descriptor exists.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import compose.input.KeyShortcut
import compose.utils.EasyTooltipPlacement
import compose.utils.HSpacer
import compose.utils.OperatingSystem
import compose.utils.hostOs
import compose.widgets.IconButton

import eve.esi.models.GetStatusOk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.IxlavikTheme.sizes
import ixlavik.ui.IxlavikTheme.spacing
import ixlavik.ui.widgets.Checkmark
import ixlavik.ui.widgets.MenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuItemHeading
import ixlavik.ui.widgets.emptyIcon

// The Tranquility server status, retrieved on the IO dispatcher; null until it's available
@Composable
private fun tranquilityStatus() = produceState<Result<GetStatusOk>?>(initialValue = null) {
    // The explicit this@produceState label is needed because inside withContext the nearest
    // receiver is the new context's CoroutineScope, not the producer scope that holds the state.
    withContext(Dispatchers.IO) {
        this@produceState.tranquilityStatusLoop()
    }
}

@Composable
fun BottomStatusBar() {
    val tranquilityStatus by tranquilityStatus()
    // Picks one of three texts: null before the first result arrives, the exception message on
    // failure, or the player count on success, so a success with 25000 players reads "Tranquility
    // has 25000 players online". The !! operators are needed because a delegated property cannot
    // be smart-cast after the null check.
    val statusText = when {
        tranquilityStatus == null -> "Tranquility status: unknown"
        tranquilityStatus!!.isFailure -> {
            val e = tranquilityStatus!!.exceptionOrNull()
            "Failed to retrieve tranquility status: ${e!!.message}"
        }
        else -> "Tranquility has ${tranquilityStatus!!.getOrNull()!!.players} players online"
    }

    Row(
        Modifier
            .fillMaxWidth()
            .height(sizes.statusBarHeight)
            .padding(vertical = spacing.xsmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(statusText, modifier = Modifier.padding(start = spacing.horizontalEdgeMargin))

        // The weight pushes every following element to the right edge, while the minimum width
        // keeps at least an xsmall gap when the status text grows long.
        Spacer(Modifier.weight(1f).widthIn(min = spacing.xsmall))

        val currentTournament = IxlavikContext.tournaments.currentTournamentDescriptor
        if (currentTournament != null) {
            CurrentTournamentMenuButton(currentTournament)
            HSpacer(spacing.xsmall)
        }

        val windowManager = LocalIxlavikWindowManager.current
        AllTournamentMenuButton()

        // Each callback is remembered with windowManager as its key, so the same lambda is reused
        // until the window manager changes.
        StatusBarButton(
            onClick = remember(windowManager) { windowManager::showDoctrinesWindow },
            icon = { modifier -> DoctrineIcon(modifier) },
            tooltipText = "Doctrines",
            shortcut = FitWindowKeyShortcuts.showDoctrinesWindow,
        )

        StatusBarButton(
            onClick = remember(windowManager) { { windowManager.showGraphsWindow() } },
            icon = { modifier -> GraphIcon(modifier) },
            tooltipText = "Graphs",
            shortcut = FitWindowKeyShortcuts.showGraphsWindow,
        )

        StatusBarButton(
            onClick = remember(windowManager) { windowManager::showMarketTreeWindow },
            icon = { modifier -> TreeIcon(modifier) },
            tooltipText = "Market Tree",
            shortcut = FitWindowKeyShortcuts.showMarketWindow,
        )

        StatusBarButton(
            onClick = remember(windowManager) { { windowManager.showSettingsWindow() } },
            icon = { modifier -> SettingsIcon(modifier) },
            tooltipText = "Settings",
        )

        HSpacer(spacing.xsmall)
    }
}

/**
 * Draws a bar-height icon button with a tooltip centred above it, which also shows the shortcut
 * when one is given. Focus is disabled so these buttons are skipped by keyboard focus traversal.
 */
@Composable
fun StatusBarButton(
    onClick: () -> Unit,
    icon: @Composable (Modifier) -> Unit,
    tooltipText: String,
    shortcut: KeyShortcut? = null,
) {
    IconButton(
        onClick, Modifier
            .tooltip(tooltipText, shortcut, placement = EasyTooltipPlacement.elementTopCenter)
            .fillMaxHeight()
            .focusProperties { canFocus = false }
    ) {
        icon(Modifier.padding(horizontal = spacing.xsmall, vertical = spacing.xxsmall))
    }
}

@Composable
private fun CurrentTournamentMenuButton(tournament: TournamentDescriptor) {
    val windowManager = LocalIxlavikWindowManager.current

    MenuButton(
        Modifier
            .tooltip(tournament.name, placement = EasyTooltipPlacement.elementTopCenter)
            .fillMaxHeight(),
        content = { onClick ->
            IxlavikTheme.IntegratedButton(onClick = onClick) {
                // The tournament label is bold on Windows and semi-bold on other systems.
                ProvideTextStyle(TextStyle(fontWeight = if (hostOs == OperatingSystem.Windows) FontWeight.Bold else FontWeight.SemiBold)) {
                    // The checkmark shows whether this current tournament is also the active one,
                    // meaning its rules are in use.
                    val isTournamentActive =
                        IxlavikContext.tournaments.activeTournamentDescriptor == tournament
                    Checkmark(isTournamentActive)
                    SingleLineText(tournament.shortName)
                }
            }
        }
    ) { onCloseMenu ->
        @Composable
        fun menuItem(
            text: String, icon: @Composable () -> Unit = emptyIcon,
            keyShortcut: KeyShortcut? = null, action: () -> Unit,
        ) {
            // Every item reserves the same medium-width shortcut column, so item texts line up
            // even when an item has no shortcut.
            MenuItem(
                text,
                icon = icon,
                displayedKeyShortcut = keyShortcut,
                reserveSpaceForKeyShortcut = true,
                keyShortcutDescriptorWidth = sizes.menuItemKeyShortcutWidthMedium,
                onCloseMenu = onCloseMenu,
                action = action,
            )
        }

        // The checkmark compares the stored active tournament id with this tournament's id, and
        // choosing the item toggles whether the current tournament's rules are used.
        menuItem(
            "Use Tournament Rules",
            icon = { Checkmark(checked = IxlavikContext.settings.activeTournamentId == tournament.id) },
            keyShortcut = FitWindowKeyShortcuts.toggleUseTournamentRules,
            action = { IxlavikContext.tournaments.toggleUseCurrentTournamentRules() }
        )

        menuItem(
            text = "Show Compositions",
            action = remember(windowManager, tournament) { { windowManager.showTournamentWindow(tournament) } }
        )
    }
}

/**
 * Shows a trophy-icon menu listing every known tournament under a heading, and each entry opens
 * that tournament's window.
 */
@Composable
private fun AllTournamentMenuButton() {
    val windowManager = LocalIxlavikWindowManager.current
    MenuButton(buttonContent = {
        TrophyIcon(Modifier.padding(horizontal = spacing.xsmall, vertical = spacing.xxsmall))
    }) { onCloseMenu ->
        MenuItemHeading("Tournaments", false)
        // Adds one entry per descriptor in the map's iteration order. Each action is remembered
        // with the tournament as a key, so the entry keeps a callback for its own tournament.
        for (tournament in tournamentDescriptorById.values) {
            MenuItem(
                tournament.name,
                onCloseMenu = onCloseMenu,
                action = remember(windowManager, tournament) { { windowManager.showTournamentWindow(tournament) } }
            )
        }
    }
}
