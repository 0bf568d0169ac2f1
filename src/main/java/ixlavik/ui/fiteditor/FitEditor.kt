/*
 * Provides shared helpers for the fit editor. It defines composition locals for the current Fit
 * and its temporary fitting scope provider, and it registers an undo/redo context on the saved
 * state for as long as the context stays in composition. It builds undoable actions that change a
 * rack's slot groups and update the selection model, where each action undoes itself by running
 * the opposite operation. It also formats resource usage as text with a validity flag, lays out
 * item-type icons, and computes how much of a resource is left without a given item.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import eve.data.EveItemType
import eve.data.ModuleSlotType

import ixlavik.IxlavikContext
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.localContentAlpha
import ixlavik.utils.UndoRedoAction

/**
 * A slot type's position in this list is the rackIndex used by the grouping actions and by
 * moduleSlotGroupsState.
 */
val MODULE_RACK_ORDER = listOf(
    ModuleSlotType.HIGH,
    ModuleSlotType.MEDIUM,
    ModuleSlotType.LOW,
    ModuleSlotType.RIG,
)

/**
 * Reading this local without a provider above it throws, so every reader must sit inside a
 * provider of a Fit.
 */
val LocalFit = compositionLocalOf<Fit> { error("Missing local Fit") }

val LocalTempFittingScopeProvider =
    compositionLocalOf<TempFittingScopeProvider> { error("Missing local TempFittingScope") }

@Composable
fun ProvideContextToUndoRedoQueue(
    savedState: FitEditorFitSavedState,
    context: FitEditorUndoRedoContext
) {
    // Keyed on both arguments, so if either changes, the old registration's onDispose runs before
    // the new context is stored.
    DisposableEffect(savedState, context) {
        savedState.undoRedoQueueContext.set(context)
        onDispose {
            // The stored context is cleared only if it is still this one, so a context registered
            // by another caller is left in place.
            if (savedState.undoRedoQueueContext.get() == context)
                savedState.undoRedoQueueContext.set(null)
        }
    }
}


// Invokes the action's own edit, with the modification scope as its receiver
context(ctx: FitEditorUndoRedoContext, scope: FittingEngine.ModificationScope)
fun FitEditingAction.performEditWithContext() {
    scope.performEditWithContext()
}

/**
 * This is the undo counterpart of performEditWithContext, with both receivers taken from the
 * caller's context parameters.
 */
context(ctx: FitEditorUndoRedoContext, scope: FittingEngine.ModificationScope)
fun FitEditingAction.revertEditWithContext() {
    scope.revertEditWithContext()
}

/**
 * Performs the actions in list order; an empty list performs and reverts nothing.
 */
fun compositeFitEditingAction(actions: List<FitEditingAction>) = object : FitEditingAction() {
    context(ctx: FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEditWithContext() {
        for (it in actions)
            it.performEditWithContext()
    }

    // Reverted in the opposite order of performing
    context(ctx: FitEditorUndoRedoContext)
    // For actions [a, b, c], the revert order is c, b, a, so each revert sees the state its own
    // perform left behind.
    override fun FittingEngine.ModificationScope.revertEditWithContext() {
        for (it in actions.asReversed())
            it.revertEditWithContext()
    }
}


/**
 * indexOf returns -1 for a slot type that is not in MODULE_RACK_ORDER.
 */
@Composable
fun rememberRackSlotGroupingActions(fit: Fit, slotType: ModuleSlotType): RackSlotGroupingActions =
    rememberRackSlotGroupingActions(
        fit = fit,
        slotType = slotType,
        rackIndex = MODULE_RACK_ORDER.indexOf(slotType)
    )

/**
 * Indexing throws for a rackIndex outside 0..3, the four entries of MODULE_RACK_ORDER.
 */
@Composable
fun rememberRackSlotGroupingActions(fit: Fit, rackIndex: Int): RackSlotGroupingActions =
    rememberRackSlotGroupingActions(
        fit = fit,
        slotType = MODULE_RACK_ORDER[rackIndex],
        rackIndex = rackIndex
    )

/**
 * Only fit and rackIndex are remember keys, so slotType must match rackIndex, as both overloads
 * above ensure.
 */
@Composable
fun rememberRackSlotGroupingActions(
    fit: Fit,
    slotType: ModuleSlotType,
    rackIndex: Int
): RackSlotGroupingActions = remember(fit, rackIndex) {

    // Inside with, assembleGroup resolves to the groups state's two-argument member, not to this
    // local function. The rack's new group list replaces the old one before the selection model,
    // if any, is told.
    fun assembleGroup(ctx: FitEditorUndoRedoContext, group: MultiModuleSlot) {
        with(ctx.moduleSlotGroupsState) {
            set(rackIndex, assembleGroup(get(rackIndex), group))
        }
        ctx.selectionModel?.onGroupAssembled(group)
    }

    // Disbanding also needs the fit and slot type, which the state's disbandGroup receives along
    // with the rack's current groups.
    fun disbandGroup(ctx: FitEditorUndoRedoContext, group: MultiModuleSlot) {
        with(ctx.moduleSlotGroupsState) {
            set(rackIndex, disbandGroup(fit, slotType, get(rackIndex), group))
        }
        ctx.selectionModel?.onGroupDisbanded(group)
    }

    fun addSlot(ctx: FitEditorUndoRedoContext, group: MultiModuleSlot, slotIndex: Int) {
        with(ctx.moduleSlotGroupsState) {
            set(rackIndex, addSlot(group, slotIndex, get(rackIndex)))
        }
        ctx.selectionModel?.onSlotAddedToGroup(group, slotIndex)
    }

    fun removeSlot(ctx: FitEditorUndoRedoContext, group: MultiModuleSlot, slotIndex: Int) {
        with(ctx.moduleSlotGroupsState) {
            set(rackIndex, removeSlot(group, slotIndex, get(rackIndex), fit, slotType))
        }
        ctx.selectionModel?.onSlotRemovedFromGroup(group, slotIndex)
    }


    // Assemble and disband mirror each other, as do addSlot and removeSlot. Each revert runs the
    // inverse helper with the same group and slotIndex.
    object : RackSlotGroupingActions {
        override fun assembleGroupAction(group: MultiModuleSlot) =
            object : UndoRedoAction<FitEditorUndoRedoContext> {
                override suspend fun perform(ctx: FitEditorUndoRedoContext) {
                    assembleGroup(ctx, group)
                }

                override suspend fun revert(ctx: FitEditorUndoRedoContext) {
                    disbandGroup(ctx, group)
                }
            }

        override fun disbandGroupAction(group: MultiModuleSlot) =
            object : UndoRedoAction<FitEditorUndoRedoContext> {
                override suspend fun perform(ctx: FitEditorUndoRedoContext) {
                    disbandGroup(ctx, group)
                }

                override suspend fun revert(ctx: FitEditorUndoRedoContext) {
                    assembleGroup(ctx, group)
                }
            }

        override fun addSlotAction(
            group: MultiModuleSlot, slotIndex: Int
        ) = object : UndoRedoAction<FitEditorUndoRedoContext> {
            override suspend fun perform(ctx: FitEditorUndoRedoContext) {
                addSlot(ctx, group, slotIndex)
            }

            override suspend fun revert(ctx: FitEditorUndoRedoContext) {
                removeSlot(ctx, group, slotIndex)
            }
        }

        override fun removeSlotAction(
            group: MultiModuleSlot, slotIndex: Int
        ) = object : UndoRedoAction<FitEditorUndoRedoContext> {
            override suspend fun perform(ctx: FitEditorUndoRedoContext) {
                removeSlot(ctx, group, slotIndex)
            }

            override suspend fun revert(ctx: FitEditorUndoRedoContext) {
                addSlot(ctx, group, slotIndex)
            }
        }
    }
}


/**
 * A single SlotActionContext lives for the whole time this call stays in composition. The actions
 * block runs again only when keys change, and it reuses that context.
 */
@Composable
fun <T> rememberSlotActions(
    vararg keys: Any?,
    actions: SlotActionContext.() -> T
): T {
    val setup = remember { SlotActionContext() }

    // Reset the context on every recomposition
    SideEffect {
        setup.reset()
    }

    // With no keys, the actions are computed once and kept for the whole time this call stays in
    // composition.
    return remember(*keys) { setup.actions() }
}

@Composable
fun rememberUpdatedTempFittingScopeProvider(fit: Fit): TempFittingScopeProvider {
    val backingTempFittingScope = IxlavikContext.fits.rememberTempFittingScope(
        key = fit,
        shipType = fit.ship.type
    )

    // A new provider is created only when the fit or the backing scope changes.
    val provider = remember(fit, backingTempFittingScope) {
        TempFittingScopeProvider(
            fit = fit,
            backingTempFittingScope = backingTempFittingScope
        )
    }

    // update runs on every recomposition of this call, including the one that created the
    // provider.
    provider.update()

    return provider
}


@Composable
inline fun AnnotatedString.Builder.appendSectionTitleExtraInfo(block: AnnotatedString.Builder.() -> Unit) {
    // The two leading spaces are appended inside the styled span, so they share the extra-info
    // style with whatever block appends.
    withStyle(
        style = IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo.toSpanStyle()
    ) {
        append("  ")
        block()
    }
}

/**
 * Color.Unspecified lets the text keep its inherited color, so only invalid usage gets errorColor.
 */
fun String.withValidUsageStyle(
    isValid: Boolean,
    errorColor: Color
) = AnnotatedString(
    text = this,
    spanStyle = SpanStyle(
        color = if (isValid) Color.Unspecified else errorColor
    )
)

/**
 * Returns the text and whether usage fits within the total. For total 10 and used 4, remaining is
 * 6, giving "6/10" as formatted by valueToText and the flag true. For used 12, remaining is -2 and
 * the flag is false.
 */
fun <Value : Number> resourceUseText(
    resource: Fit.Resource<Value>,
    valueToText: (Value, positiveValSign: Boolean) -> String
): Pair<String, Boolean> {
    val total = resource.total
    val used = resource.used
    // The generic Number type has no arithmetic, so the subtraction goes through the resource's
    // own minus.
    val remaining = resource.minus(total, used)
    return when {
        // When nothing is used, only the total is shown and the usage counts as valid.
        used.toDouble() == 0.0 -> valueToText(total, true) to true

        else -> buildString {
            append(valueToText(remaining, false))
            append("/")
            append(valueToText(total, true))
        } to (remaining.toDouble() >= 0.0)
    }
}

@Composable
fun TypeIconCellContent(item: EveItem<*>?) = TypeIconCellContent(item?.type)

@Composable
fun TypeIconCellContent(itemType: EveItemType?) {
    // A null type renders nothing at all.
    if (itemType != null) {
        // Icons with isIconRendering get an inset of IconRenderingPadding on every side; other
        // icons are drawn edge to edge.
        fun Modifier.withPaddingIfRendered(): Modifier =
            if (itemType.isIconRendering)
                padding(IconRenderingPadding)
            else
                this

        IconCellLayout {
            Icons.EveItemType(itemType, it.withPaddingIfRendered())
        }
    }
}

@Composable
fun IconCellLayout(
    icon: @Composable (Modifier) -> Unit
) {
    // With unbounded wrapContentSize, the icon keeps the small icon size even when the cell offers
    // less room, and it is centered.
    icon(
        Modifier
            .wrapContentSize(unbounded = true)
            .size(IxlavikTheme.sizes.eveTypeIconSmall)
            .alpha(localContentAlpha())
    )
}


/**
 * This value is used both as the inset for rendered icons and as extra space in the suggested-icon
 * container.
 */
val IconRenderingPadding = 3.dp

@Composable
fun DefaultSuggestedEveItemTypeIcon(itemType: EveItemType) {
    DefaultSuggestedIconContainer {
        Icons.EveItemType(
            type = itemType,
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (itemType.isIconRendering)
                        Modifier.padding(IconRenderingPadding)
                    else
                        Modifier
                )
        )
    }
}

@Composable
fun DefaultSuggestedIconContainer(
    content: @Composable () -> Unit
) {
    // The padding comes before size, so the medium icon size plus IconRenderingPadding applies to
    // the content area inside the padding.
    Box(
        modifier = Modifier
            .padding(vertical = IxlavikTheme.spacing.xxxsmall)
            .padding(end = IxlavikTheme.spacing.xxsmall)
            .size(IxlavikTheme.sizes.eveTypeIconMedium + IconRenderingPadding),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * For total 100, used 70 and currentItemNeed 20, usedWithoutItem is 50 and the result is 50. With
 * a null need, the result is 30.
 */
fun <Value : Number> Fit.Resource<Value>.availableWithout(
    currentItemNeed: Value?
): Value {
    val usedWithoutItem = if (currentItemNeed == null)
        used
    else
        minus(used, currentItemNeed)

    return minus(total, usedWithoutItem)
}
