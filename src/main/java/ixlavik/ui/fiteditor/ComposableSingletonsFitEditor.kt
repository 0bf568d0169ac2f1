/*
 * Holds the fit editor's fixed composable lambdas as shared values: icons for menu entries, a
 * wrapper that puts caller content inside a "Fit Actions" menu button, row content for suggestion
 * lists, and the grid's header row. Each value is built by passing its block through
 * composableLambdaInstance, which hands it back unchanged. It is then cast to its declared type: a
 * plain cast for lambdas without parameters, and asComposable for those with a receiver or
 * parameters. Callers read these values instead of writing new lambdas, so every read of a given
 * val returns the same instance.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.widgets.DefaultTextItemContent
import compose.widgets.HeaderRowScope
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.ui.ActionsMenuButton
import ixlavik.ui.ActionsMenuScope
import ixlavik.ui.Icons
import ixlavik.ui.widgets.TextCell

/**
 * The lambda as [T]: a composable lambda passes every arity, which a plain cast to a lambda type with
 * parameters would not see.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> Any.asComposable(): T = this as T

/**
 * The [block] itself: the compiler already keeps each of these lambdas as one composable lambda.
 */
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

/**
 * Because this is a Kotlin object, all its properties are initialized together the first time any
 * one is read, in declaration order, and never again afterwards.
 */
internal object ComposableSingletonsFitEditor {
  /**
   * Shows the editor's keyboard-shortcut tooltip. Only block reaches the result of
   * composableLambdaInstance, so neither the key nor the tracked flag changes what this val holds.
   */
  internal val keyShortcutsTooltip: @Composable () -> Unit = composableLambdaInstance(
    key = -1809155470,
    tracked = false,
    block = @Composable { ->
      FitEditorKeyShortcutsTooltip()
    },
  ) as @Composable () -> Unit

  /**
   * Takes menu content with an ActionsMenuScope receiver and places it inside an ActionsMenuButton
   * labelled "Fit Actions". The parameter type carries that receiver, so the result goes through
   * asComposable rather than the plain cast used by the icon vals.
   */
  internal val fitActionsButton: @Composable (@Composable ActionsMenuScope.() -> Unit) -> Unit = composableLambdaInstance(
    key = -1865206493,
    tracked = false,
    block = @Composable { content: @Composable ActionsMenuScope.() -> Unit ->
      ActionsMenuButton("Fit Actions") {
        // content needs an ActionsMenuScope receiver, so this call compiles only because the
        // button's trailing lambda supplies one.
        content()
      }
    },
  ).asComposable<@Composable (@Composable ActionsMenuScope.() -> Unit) -> Unit>()

  /**
   * Ship info icon. itemInfoIcon draws the same Icons.EveItemInfo but is a separate val, so the
   * two can differ without touching each other.
   */
  internal val shipInfoIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 1298311696,
    tracked = false,
    block = @Composable { ->
      Icons.EveItemInfo()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for copying the whole fit; copyItemIcon reuses Icons.Copy for single items.
   */
  internal val copyFitIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -1071827129,
    tracked = false,
    block = @Composable { ->
      Icons.Copy()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for the copy variant that offers options.
   */
  internal val copyFitWithOptionsIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 418741576,
    tracked = false,
    block = @Composable { ->
      Icons.CopyWithOptions()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for renaming the fit.
   */
  internal val renameFitIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 1909310281,
    tracked = false,
    block = @Composable { ->
      Icons.Edit()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for editing the fit's tags.
   */
  internal val editTagsIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -895088310,
    tracked = false,
    block = @Composable { ->
      Icons.Hashtag()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for overriding the ship's price; itemPriceOverrideIcon shows the same Icons.Prices for
   * items.
   */
  internal val shipPriceOverrideIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 595480395,
    tracked = false,
    block = @Composable { ->
      Icons.Prices()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for the pack-for-battle action.
   */
  internal val packForBattleIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 2086049100,
    tracked = false,
    block = @Composable { ->
      Icons.PackForBattle()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for loading charges.
   */
  internal val loadChargesIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -718349491,
    tracked = false,
    block = @Composable { ->
      Icons.LoadCharges()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for the fit optimizer.
   */
  internal val optimizeFitIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 772219214,
    tracked = false,
    block = @Composable { ->
      Icons.OptimizeFit()
    },
  ) as @Composable () -> Unit

  /**
   * Row content for item-type suggestions. The RowScope receiver arrives as the block's first
   * parameter, scope, which Kotlin accepts in place of a receiver.
   * DefaultSuggestedEveItemTypeContent is then called on scope with the item and the query string.
   */
  internal val suggestedItemTypeContent: @Composable RowScope.(EveItemType, String) -> Unit = composableLambdaInstance(
    key = 1334342860,
    tracked = false,
    block = @Composable { scope: RowScope, item: EveItemType, query: String ->
      scope.DefaultSuggestedEveItemTypeContent(item, query)
    },
  ).asComposable<@Composable RowScope.(EveItemType, String) -> Unit>()

  /**
   * Same body as suggestedItemTypeContent, kept as its own instance for a second suggestion list.
   */
  internal val secondSuggestedItemTypeContent: @Composable RowScope.(EveItemType, String) -> Unit = composableLambdaInstance(
    key = 1363330928,
    tracked = false,
    block = @Composable { scope: RowScope, item: EveItemType, query: String ->
      scope.DefaultSuggestedEveItemTypeContent(item, query)
    },
  ).asComposable<@Composable RowScope.(EveItemType, String) -> Unit>()

  /**
   * Discards both the scope and the suggested value and shows only the query through
   * DefaultTextItemContent, so every row rendered with this lambda for one query looks the same.
   */
  internal val suggestedTextContent: @Composable RowScope.(Any?, String) -> Unit = composableLambdaInstance(
    key = -1869972288,
    tracked = false,
    block = @Composable { _: RowScope, _: Any?, query: String ->
      DefaultTextItemContent(query)
    },
  ).asComposable<@Composable RowScope.(Any?, String) -> Unit>()

  /**
   * Icon for deleting the selected item.
   */
  internal val deleteIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -1727800848,
    tracked = false,
    block = @Composable { ->
      Icons.Delete()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for raising an amount by one.
   */
  internal val plusOneIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -779979557,
    tracked = false,
    block = @Composable { ->
      Icons.PlusOne()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for lowering an amount by one.
   */
  internal val minusOneIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 72207269,
    tracked = false,
    block = @Composable { ->
      Icons.MinusOne()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for moving an entry up.
   */
  internal val moveUpIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 539927513,
    tracked = false,
    block = @Composable { ->
      Icons.MoveUp()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for moving an entry down.
   */
  internal val moveDownIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -2124543566,
    tracked = false,
    block = @Composable { ->
      Icons.MoveDown()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for cutting an item.
   */
  internal val cutIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -1869489360,
    tracked = false,
    block = @Composable { ->
      Icons.Cut()
    },
  ) as @Composable () -> Unit

  /**
   * Single-item copy icon, separate from copyFitIcon even though both draw Icons.Copy.
   */
  internal val copyItemIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -534466188,
    tracked = false,
    block = @Composable { ->
      Icons.Copy()
    },
  ) as @Composable () -> Unit

  /**
   * Paste icon; secondPasteIcon draws the same picture as a distinct instance.
   */
  internal val pasteIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 541556941,
    tracked = false,
    block = @Composable { ->
      Icons.Paste()
    },
  ) as @Composable () -> Unit

  internal val secondPasteIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -2030546419,
    tracked = false,
    block = @Composable { ->
      Icons.Paste()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for adding an item to cargo.
   */
  internal val addToCargoIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 1441754775,
    tracked = false,
    block = @Composable { ->
      Icons.AddToCargo()
    },
  ) as @Composable () -> Unit

  /**
   * Mutation editing icon; secondEditMutationIcon is a second instance of it.
   */
  internal val editMutationIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 1375507985,
    tracked = false,
    block = @Composable { ->
      Icons.EditMutation()
    },
  ) as @Composable () -> Unit

  internal val secondEditMutationIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -1351529545,
    tracked = false,
    block = @Composable { ->
      Icons.EditMutation()
    },
  ) as @Composable () -> Unit

  /**
   * Icon for reverting a mutation.
   */
  internal val revertMutationIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -1871742918,
    tracked = false,
    block = @Composable { ->
      Icons.RevertMutation()
    },
  ) as @Composable () -> Unit

  internal val itemInfoIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -2041688064,
    tracked = false,
    block = @Composable { ->
      Icons.EveItemInfo()
    },
  ) as @Composable () -> Unit

  /**
   * Price override icon for single items.
   */
  internal val itemPriceOverrideIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -60082381,
    tracked = false,
    block = @Composable { ->
      Icons.Prices()
    },
  ) as @Composable () -> Unit

  /**
   * Open-in-new icon; secondOpenInNewIcon is a separate instance of the same icon.
   */
  internal val openInNewIcon: @Composable () -> Unit = composableLambdaInstance(
    key = 153310817,
    tracked = false,
    block = @Composable { ->
      Icons.OpenInNew()
    },
  ) as @Composable () -> Unit

  internal val secondOpenInNewIcon: @Composable () -> Unit = composableLambdaInstance(
    key = -1497294874,
    tracked = false,
    block = @Composable { ->
      Icons.OpenInNew()
    },
  ) as @Composable () -> Unit

  /**
   * Header row for the fit grid, one call per GridCols column. The first three columns get
   * EmptyCell, so they have no title.
   */
  internal val headerRowContent: @Composable HeaderRowScope.() -> Unit = composableLambdaInstance(
    key = -715149623,
    tracked = false,
    block = @Composable { headerRow: HeaderRowScope ->
      headerRow.EmptyCell(GridCols.STATE_ICON)
      headerRow.EmptyCell(GridCols.TYPE_ICON)
      headerRow.EmptyCell(GridCols.NAME)
      // The power, CPU, range and effect columns get text titles.
      headerRow.TextCell(GridCols.POWER, "Power")
      headerRow.TextCell(GridCols.CPU, "CPU")
      headerRow.TextCell(GridCols.RANGE, "Range")
      headerRow.TextCell(GridCols.EFFECT, "Effect")
      // The price header appears only while the showInFitEditor price setting is true, animating
      // in and out. The setting is read from IxlavikContext each time this lambda composes.
      headerRow.AnimatedVisibility(visible = IxlavikContext.settings.prices.showInFitEditor) {
        // TextCell is called on headerRow explicitly, because inside this block the nearest
        // receiver is the AnimatedVisibility content scope, not the header row.
        headerRow.TextCell(GridCols.PRICE, "Price")
      }
    },
  ).asComposable<@Composable HeaderRowScope.() -> Unit>()

  /**
   * Row content that renders nothing, for callers that require a row body but have nothing to
   * show.
   */
  internal val emptyRowContent: @Composable RowScope.() -> Unit = composableLambdaInstance(
    key = -1571795070,
    tracked = false,
    block = @Composable { _: RowScope ->
    },
  ).asComposable<@Composable RowScope.() -> Unit>()
}
