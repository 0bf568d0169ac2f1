/*
 * Builds the appearance settings pane, which holds a color theme dropdown and a UI scale spinner
 * with an Apply button. Picking a theme writes it to IxlavikContext.settings at once. The scale is
 * edited as text and is saved as an integer percentage only when Apply is pressed with valid text.
 * The spinner model steps in percent but shows and parses decimal factors. The text field and the
 * button share one remembered text state, which flags invalid input and gates the button.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.dp

import compose.widgets.DropdownField

import eve.data.toDecimalWithPrecisionAtMost

import kotlin.math.roundToInt

import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.edgeMargins
import ixlavik.ui.widgets.DiscreteRangeSpinnerModel
import ixlavik.ui.widgets.Spinner
import ixlavik.ui.widgets.SpinnerTextFieldProvider

/**
 * The order of this list is the order the dropdown shows.
 */
private val ColorThemeStyles = listOf(
    ColorThemeStyle.System,
    ColorThemeStyle.Light,
    ColorThemeStyle.Dark,
)

@Composable
fun AppearanceSettingsPane() {
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xlarge),
        horizontalAlignment = Alignment.Start,
    ) {
        ColorThemeStyleSelector()
        UiScaleSelector()
    }
}

@Composable
private fun ColorThemeStyleSelector() {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Color Theme", style = IxlavikTheme.textStyles.caption)
        // The selected item is read from the stored setting, and picking an item writes that
        // setting directly, with no confirm step.
        DropdownField(
            list = ColorThemeStyles,
            selectedItem = IxlavikContext.settings.colorThemeStyle,
            onItemSelected = { _, style ->
                IxlavikContext.settings.colorThemeStyle = style
            },
            toString = {
                when (it) {
                    // This when is an expression with no else branch, so it must cover every
                    // ColorThemeStyle, and a new style needs a label here before the code
                    // compiles.
                    ColorThemeStyle.System -> "System Style"
                    ColorThemeStyle.Light -> "Light"
                    ColorThemeStyle.Dark -> "Dark"
                }
            },
            modifier = Modifier.width(200.dp),
        )
    }
}

@Composable
private fun UiScaleSelector() {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // remember has no key, so the text is taken from the stored percentage only once, for
            // example 150 shows as 1.5, and later changes to the setting do not reset it.
            val scaleFactorText = remember {
                mutableStateOf(IxlavikContext.settings.uiScaleFactorPct.toDisplayedScaleFactor())
            }
            // Spinner values are the scale factor in percent
            val model = remember {
                // The parser multiplies by 100 and rounds, so "1.25" becomes 125, and text that is
                // not a number gives null. Values are turned back into text by
                // toDisplayedScaleFactor.
                DiscreteRangeSpinnerModel(
                    50..300,
                    10,
                    Int::plus,
                    Int::minus,
                    { toFloatOrNull()?.let { (it * 100).roundToInt() } },
                    Int::toDisplayedScaleFactor,
                )
            }
            Spinner(
                text = scaleFactorText.value,
                onTextChanged = { scaleFactorText.value = it },
                textFieldProvider = object : SpinnerTextFieldProvider {
                    @Composable
                    override fun TextField(
                        value: String,
                        onValueChange: (String) -> Unit,
                        modifier: Modifier,
                    ) {
                        OutlinedTextField(
                            value = value,
                            onValueChange = onValueChange,
                            modifier = modifier
                                .alignBy(LastBaseline)
                                .width(80.dp),
                            isError = !scaleFactorText.value.isScaleFactorTextValid(),
                            singleLine = true,
                        )
                    }
                },
                model = model,
            )
            // The button is enabled only while the text is valid, and a click saves the setting.
            IxlavikTheme.RaisedButtonWithText(
                text = "Apply",
                modifier = Modifier.alignBy(LastBaseline),
                enabled = scaleFactorText.value.isScaleFactorTextValid(),
                onClick = {
                    scaleFactorText.value.applyScaleFactor()
                }
            )
        }
        Text(
            "The UI will be scaled by this factor.\nValid values are between 0.5x and 3x.",
            style = IxlavikTheme.textStyles.detailedText(),
        )
    }
}

/**
 * The value is divided by 100.0, so 125 becomes 1.25, and the result is shown with at most two
 * decimals.
 */
internal fun Int.toDisplayedScaleFactor() =
    (this / 100.0).toDecimalWithPrecisionAtMost(2)

private fun String.isScaleFactorTextValid(): Boolean {
    // Text that is not a number parses to null and so gives false. Both bounds are inclusive, so
    // "0.5" and "3" pass but "3.01" fails.
    return this.toFloatOrNull()?.let { it in 0.5f..3.0f } ?: false
}

private fun String.applyScaleFactor() {
    // This guard repeats the validity check, so a call on invalid text stores nothing.
    if (!isScaleFactorTextValid()) return

    val scaleFactor = this.toFloat()
    // The factor is rounded to the nearest whole percent, so "1.25" stores 125.
    val scaleFactorPct = (scaleFactor * 100).roundToInt()
    IxlavikContext.settings.uiScaleFactorPct = scaleFactorPct
}
