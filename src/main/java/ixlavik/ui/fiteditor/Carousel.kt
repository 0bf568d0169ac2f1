package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import eve.data.EveItemType
import eve.data.types.DroneType
import eve.data.types.ImplantType
import eve.data.types.ShipType
import eve.data.types.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.isImplantLegal
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.undoRedoTogether

/**
 * The alternatives of an item for the same slot (e.g. the meta variants of a module), which the
 * left and right arrow keys step through.
 */
class Carousel<T>(val items: List<T>) {
    /**
     * indexOf gives -1 for an item not in the list, so next then returns the first item. Both
     * return null past the ends. For example, with [A, B, C], next(C) and previous(A) are null.
     */
    fun next(current: T): T? = items.getOrNull(items.indexOf(current) + 1)
    fun previous(current: T): T? = items.indexOf(current).takeIf { it > 0 }?.let { items[it - 1] }
}

/**
 * A drone type in a drone slot's carousel.
 */
data class CarouselDroneType(val droneType: DroneType)

/**
 * The types among [candidates] that are variations of the same item as [itemType] (itself
 * included), by meta level.
 */
fun <T : EveItemType> variationsCarousel(itemType: T, candidates: Iterable<T>): Carousel<T> {
    /**
     * An item with no variation parent is its own parent, so a base type groups with its variants.
     */
    val parentId = itemType.variationParentTypeId ?: itemType.itemId
    /**
     * Mutated items are never offered as variations.
     */
    val variations = candidates.filter { (it.variationParentTypeId ?: it.itemId) == parentId && (it.mutation == null) }
        .sortedWith(compareBy({ it.metaLevel ?: 0 }, { it.name }))
    /**
     * When the current type is not among the candidates, it is put first. That keeps it in the
     * carousel, so next() steps to the first variation.
     */
    return Carousel(if (itemType in variations) variations else listOf(itemType) + variations)
}

@Composable
fun rememberImplantCarousel(implantType: ImplantType, tournamentRules: TournamentRules?): Carousel<ImplantType> {
    val eveData = IxlavikContext.eveData
    return remember(implantType, tournamentRules) {
        val sameSlot = eveData.implantTypes.filter { it.slotIndex == implantType.slotIndex }
        // The current implant stays, even when the rules would not allow it, so the slot can still
        // show and leave it.
        val legal = with(eveData) { sameSlot.filter { (it == implantType) || tournamentRules.isImplantLegal(it) } }
        variationsCarousel(implantType, legal)
    }
}

@Composable
fun rememberSubsystemCarousel(shipType: ShipType, kind: SubsystemType.Kind): Carousel<SubsystemType> {
    val eveData = IxlavikContext.eveData
    return remember(shipType, kind) {
        // The carousel lists every subsystem of this kind for the hull, in name order.
        Carousel(eveData.subsystemsOf(shipType)[kind].sortedBy { it.name })
    }
}

/**
 * Left and right arrows select the previous and next item of [carousel].
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, current: T, onSelect: (T) -> Unit): Modifier =
    onKeyEvent { event ->
        val target = when (event.key) {
            Key.DirectionLeft -> carousel.previous(current)
            Key.DirectionRight -> carousel.next(current)
            else -> return@onKeyEvent false
        }
        // Arrow keys are consumed on key down and key up, even at either end. Only key down
        // changes the item.
        if ((event.type == KeyEventType.KeyDown) && (target != null))
            onSelect(target)
        true
    }

/**
 * The text of each column of a slot showing an item: [options] gives the text of column `index`,
 * null past the last column.
 */
fun <T> singleTextOption(text: (T) -> String = { (it as? EveItemType)?.name ?: it.toString() }): (T, Int) -> String? =
    { item, index -> if (index == 0) text(item) else null }

/**
 * Whether the next change of a slot's item, made by a carousel key, slides in.
 */
var shouldRunCarouselAnimation = false

/**
 * An undoable step that makes the next change of a slot's item slide in.
 */
val triggerDesktopCarouselAnimation: UndoRedoAction<FitEditorUndoRedoContext> =
    object : UndoRedoAction<FitEditorUndoRedoContext> {
        // perform and revert both set the flag, so undo and redo of a carousel change slide in as
        // well.
        override suspend fun perform(ctx: FitEditorUndoRedoContext) {
            shouldRunCarouselAnimation = true
        }

        override suspend fun revert(ctx: FitEditorUndoRedoContext) {
            shouldRunCarouselAnimation = true
        }
    }

/**
 * With trigger, the flag step and the action are joined, so they undo and redo as one step.
 */
fun withDesktopCarouselAnimation(
    action: UndoRedoAction<FitEditorUndoRedoContext>,
    trigger: Boolean
): UndoRedoAction<FitEditorUndoRedoContext> =
    if (trigger) undoRedoTogether(triggerDesktopCarouselAnimation, action) else action

/**
 * The item of a slot, as the texts [options] gives; a change made with the carousel slides in.
 */
@Composable
fun <T> CarouselSlotContent(
    carousel: Carousel<T>,
    itemType: T,
    modifier: Modifier = Modifier,
    options: (T, Int) -> String?,
) {
    CarouselAnimationDisposable()
    AnimatedContent(
        targetState = itemType,
        modifier = modifier,
        transitionSpec = {
            val forward = carousel.items.indexOf(targetState) >= carousel.items.indexOf(initialState)
            if (shouldRunCarouselAnimation) {
                // Cleared on first use, so only the change made with the carousel slides; later
                // changes switch at once.
                shouldRunCarouselAnimation = false
                // Moving forward, the new item comes in from the right while the old one leaves to
                // the left; moving back reverses this. An item outside the carousel has index -1.
                slideInHorizontally { if (forward) it else -it } togetherWith
                        slideOutHorizontally { if (forward) -it else it }
            } else {
                EnterTransition.None togetherWith
                        ExitTransition.None
            }
        },
    ) { item ->
        Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            // Columns are asked for by growing index until options returns null. singleTextOption
            // gives one column.
            var index = 0
            while (true) {
                val text = options(item, index++) ?: break
                Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
