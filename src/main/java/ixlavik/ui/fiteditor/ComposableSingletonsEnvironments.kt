/*
 * Shared composable lambdas for environment rows: a placeholder for an empty slot and a suggestion
 * row.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import eve.data.types.EnvironmentType

internal val emptyEnvironmentRowContent: @Composable GridScope.GridRowScope.() -> Unit = {
  EmptyRowContent(text = "Empty environment slot")
}

/**
 * The String argument is ignored, so the row shows only the type's icon and name.
 */
internal val suggestedEnvironmentContent: @Composable RowScope.(EnvironmentType, String) -> Unit = { envType, _ ->
  DefaultSuggestedEveItemTypeIcon(envType)
  Text(envType.name)
}
