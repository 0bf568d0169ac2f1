package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalClipboard
import compose.widgets.LocalSnackbarHostState
import eve.data.EveData
import eve.data.types.ShipType
import ixlavik.CompositionExportOptionSettings
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.tournaments.Composition
import ixlavik.tournaments.DoctrineCompositionRules
import ixlavik.tournaments.DraftCompositionRules
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.isDoctrine
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.DialogInitiallyFocusedButton
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.swap
import ixlavik.utils.withAmount

@Composable
fun rememberCompositionExporter(): CompositionExporter {
	val clipboard = LocalClipboard.current
	val snackbarHostState = LocalSnackbarHostState.current
	val coroutineScope = rememberCoroutineScope()
	// The exporter is recreated only when the clipboard, snackbar host or scope changes, so it
	// survives recomposition.
	val exporter = remember(clipboard, snackbarHostState, coroutineScope) {
		CompositionExporter(clipboard, snackbarHostState, coroutineScope)
	}
	// The exporter's own UI is composed here on every call, so callers get its UI just by calling
	// this function.
	exporter.content()
	return exporter
}

//region Options
internal val ExportCompositionOnly = CompositionExportOptionSettings(
	includeNote = false,
	includeUtilities = false,
	includeInactiveShips = false,
	includeReplacementShips = false,
	useTemplates = false
)

@Composable
fun CompositionExportOptionsEditor(
	composition: Composition,
	exportOptionSettings: CompositionExportOptionSettings,
	onExportOptionsChanged: (CompositionExportOptionSettings) -> Unit
) {
	Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		val compRules = composition.tournament.rules.compositionRules

		// Doctrine and points compositions can hold inactive ships, and draft compositions can
		// hold replacement ships past the last position. Only the checkbox that fits the rules is
		// shown.
		if (composition.isDoctrine || compRules is PointsCompositionRules) {
			CheckboxedText(
				text = "Include Inactive Ships",
				checked = exportOptionSettings.includeInactiveShips,
				onCheckChanged = remember(exportOptionSettings, onExportOptionsChanged) { {
					onExportOptionsChanged(exportOptionSettings.copy(includeInactiveShips = it))
				} },
			)
		} else if (compRules is DraftCompositionRules) {
			CheckboxedText(
				text = "Include Replacement Ships",
				checked = exportOptionSettings.includeReplacementShips,
				onCheckChanged = remember(exportOptionSettings, onExportOptionsChanged) { {
					onExportOptionsChanged(exportOptionSettings.copy(includeReplacementShips = it))
				} },
			)
		}
		CheckboxedText(
			text = "Include Utilities",
			checked = exportOptionSettings.includeUtilities,
			onCheckChanged = remember(exportOptionSettings, onExportOptionsChanged) { {
				onExportOptionsChanged(exportOptionSettings.copy(includeUtilities = it))
			} },
		)
		CheckboxedText(
			text = "Include Notes",
			checked = exportOptionSettings.includeNote,
			onCheckChanged = remember(exportOptionSettings, onExportOptionsChanged) { {
				onExportOptionsChanged(exportOptionSettings.copy(includeNote = it))
			} },
		)
		CheckboxedText(
			text = "Use Templates",
			checked = exportOptionSettings.useTemplates,
			onCheckChanged = remember(exportOptionSettings, onExportOptionsChanged) { {
				onExportOptionsChanged(exportOptionSettings.copy(useTemplates = it))
			} },
		)
	}
}

@Composable
internal fun CompositionExportOptionsDialog(
	composition: Composition,
	exportOptionSettings: CompositionExportOptionSettings,
	onExportOptionsChanged: (CompositionExportOptionSettings) -> Unit,
	onDismiss: () -> Unit,
	confirmText: String,
	onConfirm: (CompositionExportOptionSettings) -> Unit,
) {
	InnerDialog(
		title = "Options:",
		confirmText = confirmText,
		onConfirm = remember(exportOptionSettings, onConfirm) { { onConfirm(exportOptionSettings) } },
		onDismiss = onDismiss,
		initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
		content = {
			CompositionExportOptionsEditor(
				composition = composition,
				exportOptionSettings = exportOptionSettings,
				onExportOptionsChanged = onExportOptionsChanged
			)
		}
	)
}
//endregion

//region Exporting
private const val EmptySlotClipboardText = "Empty Slot"
private fun emptySlotInPositionalTournamentClipboardText(position: DraftCompositionRules.ShipPosition) = "[${position.name}]"
/**
 * Matches a whole string of the form $eftFit(...)$ and captures the text inside the parentheses.
 */
internal val EftFitTokenRegex = """\${'$'}eftFit\((.*)\)\$""".toRegex()

internal suspend fun Composition.clipboardText(options: CompositionExportOptionSettings): String {
	return if (options.useTemplates) clipboardTextWithTemplates(options, IxlavikContext.settings.compositionExportTemplates)
	else clipboardTextStandard(options)
}

private suspend fun Composition.clipboardTextStandard(options: CompositionExportOptionSettings): String {
	return when (val rules = tournament.rules.compositionRules) {
		is PointsCompositionRules -> clipboardTextStandardForPointsBasedTournament(options, rules)
		is DraftCompositionRules -> clipboardTextStandardForPositionBasedTournament(options, rules)
		is DoctrineCompositionRules -> clipboardTextStandardForDoctrine(options)
	}
}

private suspend fun Composition.clipboardTextStandardForPointsBasedTournament(options: CompositionExportOptionSettings, rules: PointsCompositionRules): String {
	if (ships.isEmpty()) return "Empty Composition ($name)"

	val shipsCosts = rules.shipsCost(this)
	val shipCountText = "${ships.count { it?.active == true }} ships"
	val totalShipCostsText = shipsCosts.filterIndexed { i, _ -> ships[i]?.active == true }.sum().toString()
	val ships = ships
	// The +/- column is added only if some inactive ship would actually be printed.
	val showActiveColumn = options.includeInactiveShips && ships.any { it != null && !it.active }
	// Each column is one wider than its longest entry, so there is always at least one space of
	// padding. For example, if the longest name is 8 characters and the footer "12 ships" is also
	// 8, the column width is 9. The importer relies on this space when it looks for " ships ".
	val shipNameColLength = 1 + maxOf(
		ships.maxOf { it?.shipType?.name?.length ?: EmptySlotClipboardText.length },
		shipCountText.length
	)
	val shipCostColLength = 1 + maxOf(
		shipsCosts.maxOf { it.toString().length },
		totalShipCostsText.length
	)

	return buildString {
		append("# $name").append('\n')
		for ((i, ship) in ships.withIndex()) {
			if (ship == null) {
				// Two spaces keep empty slots lined up with the "+ " and "- " prefixes.
				if (showActiveColumn) append("  ")
				append(EmptySlotClipboardText).append('\n')
				continue
			}

			if (!ship.active && !options.includeInactiveShips) continue

			val shipName = ship.shipType.name
			val shipCostText = shipsCosts[i].toString()

			if (showActiveColumn) append(if (ship.active) "+ " else "- ")
			append(shipName.padEnd(shipNameColLength))
			// Inactive ships print no cost, since they do not count toward the total.
			if (ship.active) append(shipCostText.padStart(shipCostColLength))
			append('\n')
		}
		// The importer finds the end of the ship list by looking for a line of more than five
		// dashes. Because both columns are at least two wide, this line always has at least four.
		append("".padEnd((if (showActiveColumn) 2 else 0) + shipNameColLength + shipCostColLength, '-')).append('\n')
		if (showActiveColumn) append("  ")
		append(shipCountText.padEnd(shipNameColLength))
		append(totalShipCostsText.padStart(shipCostColLength))
		if (options.includeUtilities) {
			append("\n\n")
			append("## Utilities")
			val summaryLines = utilitiesSummaryLines(this@clipboardTextStandardForPointsBasedTournament)
			if (summaryLines.isNotEmpty()) {
				for (line in summaryLines) {
					append('\n')
					append("${line.count}x ${line.name}: ${line.plainTextSummary}")
				}
			} else {
				append('\n')
				append("None")
			}
		}
		if (options.includeNote && note.isNotEmpty()) {
			append("\n\n")
			append("## Notes").append('\n')
			append(note)
		}
	}
}

private suspend fun Composition.clipboardTextStandardForPositionBasedTournament(options: CompositionExportOptionSettings, rules: DraftCompositionRules): String {
	if (ships.isEmpty()) return "Empty Composition ($name)"

	val positions = rules.positions
	val ships = ships
	val prefixColLength = 1 + positions.maxOf { it.prefix.length }
	// This is a last index, not a count, because the loop below is inclusive. With replacement
	// ships, the output runs to whichever list is longer.
	val numShipsToOutput = if (options.includeReplacementShips) maxOf(ships.lastIndex, positions.lastIndex) else positions.lastIndex

	return buildString {
		append("# $name")
		for (i in 0..numShipsToOutput) {
			val position = positions.getOrNull(i)
			val ship = ships.getOrNull(i)

			// Past both lists there is nothing to print. Otherwise a missing ship is shown as the
			// position's placeholder, and a ship with no position gets the "*" prefix.
			if (ship == null && position == null) continue

			append('\n')
			append((position?.prefix ?: "*").padEnd(prefixColLength))
			// Here the position is non-null, because the case where both the ship and the position
			// are null was skipped above.
			append(ship?.shipType?.name ?: emptySlotInPositionalTournamentClipboardText(position!!))
		}
		if (options.includeUtilities) {
			append("\n\n")
			append("## Utilities")
			val summaryLines = utilitiesSummaryLines(this@clipboardTextStandardForPositionBasedTournament)
			if (summaryLines.isNotEmpty()) {
				for (line in summaryLines) {
					append('\n')
					append("${line.count}x ${line.name}: ${line.plainTextSummary}")
				}
			} else {
				append('\n')
				append("None")
			}
		}
		if (options.includeNote && note.isNotEmpty()) {
			append("\n\n")
			append("## Notes").append('\n')
			append(note)
		}
	}
}

private suspend fun Composition.clipboardTextStandardForDoctrine(options: CompositionExportOptionSettings): String {
	if (ships.isEmpty()) return "Empty Doctrine ($name)"

	return buildString {
		append("# $name").append('\n')
		for (ship in ships) {
			if (ship == null || !ship.active && !options.includeInactiveShips) continue
			append(shipText(ship)).append('\n')
		}
		// A doctrine entry can stand for several ships, so the amounts are summed. Inactive
		// entries add zero.
		val totalShips = ships.sumOf { if (it?.active == true) it.amountOrOne else 0 }
		append("$totalShips ships")
		if (options.includeUtilities) {
			append("\n\n")
			append("## Utilities")
			val summaryLines = utilitiesSummaryLines(this@clipboardTextStandardForDoctrine)
			if (summaryLines.isNotEmpty()) {
				for (line in summaryLines) {
					append('\n')
					append("- ${line.count}x ${line.name}: ${line.plainTextSummary}")
				}
			} else {
				append('\n')
				append("None")
			}
		}
		if (options.includeNote && note.isNotEmpty()) {
			append("\n\n")
			append("## Notes").append('\n')
			append(note)
		}
	}
}

internal fun String.replaceTemplateToken(token: String, replacement: String): String {
	// Tokens appear in templates as $token$.
	return replace("\$$token$", replacement)
}

private suspend fun Composition.clipboardTextWithTemplates(options: CompositionExportOptionSettings, templatesSettings: CompositionExportTemplatesSettings): String {
	val replacements = CompositionTemplateReplacements(this, templatesSettings)
	return buildString {
		append(replacements.title())

		val ships = ships.filterNotNull().toMutableList()
		while (ships.isNotEmpty()) {
			val firstShip = ships.first()
			if (!firstShip.active && !options.includeInactiveShips) {
				ships.removeFirst()
				continue
			}

			// Identical ships anywhere later in the list are merged into this one line with a
			// count. The line takes the position of the first occurrence, and active and inactive
			// copies stay separate.
			val shipsMatchingFirst = ships.filter { it.shipType == firstShip.shipType && it.fitId == firstShip.fitId && it.active == firstShip.active }
			append(replacements.ship(firstShip, shipsMatchingFirst.size))
			ships.removeAll(shipsMatchingFirst)
		}

		val utilitySummaryLine = utilitiesSummaryLines(this@clipboardTextWithTemplates)
		if (options.includeUtilities && utilitySummaryLine.isNotEmpty()) {
			append("\n")
			for (line in utilitySummaryLine) {
				append(replacements.utilityLine(line))
			}
		}
		if (options.includeNote && note.isNotEmpty()) {
			append("\n")
			append(replacements.note())
		}
	}
}
//endregion

//region Importing
context(eveData: EveData)
fun compositionFromClipboardText(text: String, tournament: Tournament): StoredComposition? {
	// Leading blank lines are dropped, so the first remaining line can be read as the title.
	val lines = text.lines().dropWhile { it.isBlank() }
	if (lines.isEmpty()) return null

	return when (val rules = tournament.rules.compositionRules) {
		is PointsCompositionRules -> compositionFromClipboardTextForPointsBasedTournament(eveData, lines)
		is DraftCompositionRules -> compositionFromClipboardTextForPositionBasedTournament(eveData, lines, rules)
		is DoctrineCompositionRules -> compositionFromClipboardTextForDoctrine(eveData, lines)
	}
}

private fun compositionFromClipboardTextForPointsBasedTournament(eveData: EveData, lines: List<String>): StoredComposition? {
	// The text counts as this app's points format only if it has a dash separator followed by the
	// padded "N ships " footer.
	val shipsEndLineIndex = lines.indexOfFirst { it.length > 5 && it.all { c -> c == '-' } }
	val isIxlavikFormat = shipsEndLineIndex != -1 &&
			lines.getOrNull(shipsEndLineIndex + 1)?.contains(" ships ") == true

	val linesIterator = lines.iterator()
	// In other formats there is no title line, so the first line is parsed as a ship.
	val name = if (isIxlavikFormat) linesIterator.next().removePrefix("# ") else "Pasted Composition"

	val ships = mutableListOf<StoredComposition.StoredCompositionShip?>()
	while (linesIterator.hasNext()) {
		val line = linesIterator.next()
		if (line.isBlank()) continue
		if (isIxlavikFormat && line.all { it == '-' }) break

		if (line.trim() == EmptySlotClipboardText) {
			ships.add(null)
			continue
		}

		var unparsedText = line
		var active = true
		if (isIxlavikFormat) {
			val present = unparsedText.startsWith("+ ")
			val missing = unparsedText.startsWith("- ")
			if (present || missing) unparsedText = unparsedText.substring(2)
			active = !missing
		}
		// This strips the cost column and padding. For example, "Rifter      12" becomes "Rifter".
		unparsedText = unparsedText.trimEnd { it.isDigit() || it.isWhitespace() }
		var shipType: ShipType?
		// Drop trailing words until the remaining text names a ship
		do {
			shipType = eveData.shipTypeOrNull(unparsedText)
			unparsedText = unparsedText.trimEnd { !it.isWhitespace() }.trimEnd()
		} while (shipType == null && unparsedText.isNotEmpty())
		shipType?.apply {
			ships.add(StoredComposition.StoredCompositionShip(shipTypeId = itemId, fitId = null, active = active))
		}
	}

	// The iterator resumes after the separator, so the footer and utilities are skipped until the
	// notes heading.
	val note = linesIterator.asSequence().dropWhile { it != "## Notes" }.drop(1).joinToString("\n")
	return if (ships.isEmpty()) null else StoredComposition(name = name, ships = ships, note = note)
}

private fun compositionFromClipboardTextForPositionBasedTournament(eveData: EveData, lines: List<String>, rules: DraftCompositionRules): StoredComposition? {
	val positions = rules.positions

	// Every line after the title must start with its position's prefix, or with "*" for lines past
	// the last position. At least one line per position is needed for the text to count as this
	// app's format.
	val shipLines = lines.drop(1).withIndex().takeWhile { (i, line) ->
		line.startsWith(positions.getOrNull(i)?.prefix ?: "*")
	}
	val isIxlavikFormat = shipLines.size >= positions.size

	val linesIterator = lines.iterator()
	val name = if (isIxlavikFormat) linesIterator.next().removePrefix("# ") else "Pasted Composition"
	val positionsIterator = positions.iterator()
	var nextPosition: DraftCompositionRules.ShipPosition? = positionsIterator.next()
	val ships = mutableListOf<StoredComposition.StoredCompositionShip?>()
	var firstNonShipLine: String? = null
	whileLoop@ while (linesIterator.hasNext()) {
		val line = linesIterator.next()
		if (line.isBlank()) continue

		var unparsedText = line
		if (isIxlavikFormat) {
			val linePrefix = nextPosition?.prefix ?: "*"
			unparsedText = unparsedText.removePrefix(linePrefix).trim()
		}
		var shipType: ShipType? = null
		if (!isIxlavikFormat) {
			do {
				shipType = eveData.shipTypeOrNull(unparsedText)
				unparsedText = unparsedText.trimEnd { !it.isWhitespace() }.trimEnd()
			} while (shipType == null && unparsedText.isNotEmpty())
		} else if (nextPosition != null && unparsedText == emptySlotInPositionalTournamentClipboardText(nextPosition)) {
			ships.add(null)
		} else {
			shipType = eveData.shipTypeOrNull(unparsedText)
			if (shipType == null) {
				// The line has already been taken from the iterator, so it is kept here to check
				// whether it was the notes heading.
				firstNonShipLine = line
				break@whileLoop
			}
		}
		shipType?.apply {
			// Ships past the last position are replacements and are stored as inactive.
			ships.add(StoredComposition.StoredCompositionShip(shipTypeId = itemId, fitId = null, active = nextPosition != null))
		}
		// In free-form text, lines that name no ship do not use up a position.
		if (isIxlavikFormat || shipType != null) {
			nextPosition = if (positionsIterator.hasNext()) positionsIterator.next() else null
		}
	}

	// Free-form text has no position order. For each position, the first later ship that is legal
	// there is swapped in. If no such ship exists, the slot is left as it is.
	if (!isIxlavikFormat) {
		for ((i, position) in positions.withIndex()) {
			val ship = ships.getOrElse(i) { null }
			if (position.legalShipTypes.contains(ship?.let { eveData.shipType(it.shipTypeId) })) continue
			val correctShipIndex = (i + 1..ships.lastIndex).firstOrNull {
				ships[it]?.let { shipToCheck ->
					position.legalShipTypes.contains(eveData.shipType(shipToCheck.shipTypeId))
				} == true
			}
			correctShipIndex?.let {
				ships.swap(i, correctShipIndex)
			}
		}
	}

	val notesLine = "## Notes"
	// If the loop stopped at the notes heading, everything remaining is the note.
	val note = if (firstNonShipLine == notesLine) {
		linesIterator.asSequence().joinToString("\n")
	} else {
		linesIterator.asSequence().dropWhile { it != notesLine }.drop(1).joinToString("\n")
	}
	return if (ships.isEmpty()) null else StoredComposition(name = name, ships = ships, note = note)
}

private fun compositionFromClipboardTextForDoctrine(eveData: EveData, lines: List<String>): StoredComposition? {
	// In doctrine format, ship lines start with "- " and are followed directly by the "N ships"
	// total line.
	val shipLines = lines.drop(1).takeWhile { it.startsWith("- ") }
	val isIxlavikFormat = lines.first().startsWith("# ") && shipLines.isNotEmpty() &&
			lines.getOrNull(1 + shipLines.size)?.contains(" ships") == true

	val linesIterator = lines.iterator()
	val name = if (isIxlavikFormat) linesIterator.next().removePrefix("# ") else "Pasted Composition"
	val ships = mutableListOf<StoredComposition.StoredCompositionShip?>()
	while (linesIterator.hasNext()) {
		val line = linesIterator.next()

		if (line.isBlank()) continue
		if (isIxlavikFormat && line.contains(" ships")) break

		var unparsedText = line.removePrefix("- ")
		// Inactive ships are exported in parentheses, so a ship wrapped in parentheses is read
		// back as inactive.
		val shipActive = if (isIxlavikFormat) !unparsedText.startsWith("(") || !unparsedText.endsWith(")") else true
		unparsedText = unparsedText.removePrefix("(").removeSuffix(")")
		// This reads a leading count such as "3x Rifter". If the text before the first 'x' is not
		// a number, the count is null and the whole text is treated as the name, with an amount of
		// 1.
		val shipCount = unparsedText.substringBefore('x').trim().toIntOrNull()
		if (shipCount != null) {
			unparsedText = unparsedText.substringAfter('x').trim()
		}
		val shipType = eveData.shipTypeOrNull(unparsedText)
		shipType?.apply {
			ships.add(StoredComposition.StoredCompositionShip(shipTypeId = itemId, amount = shipCount ?: 1, fitId = null, active = shipActive))
		}
	}

	val note = linesIterator.asSequence().dropWhile { it != "## Notes" }.drop(1).joinToString("\n")
	return if (ships.isEmpty()) null else StoredComposition(name = name, ships = ships, note = note)
}
//endregion

//region Util
private fun shipText(ship: Composition.Ship): String {
	return buildString {
		append("- ")

		// Parentheses mark an inactive ship, and the doctrine importer reads them back.
		if (!ship.active) append("(")
		append(ship.shipType.name.withAmount(ship.amountOrOne))
		if (!ship.active) append(")")
	}
}
//endregion
