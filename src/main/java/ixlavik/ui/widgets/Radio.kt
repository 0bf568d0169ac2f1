package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import compose.utils.ProvideEnabledLocalContentAlpha

import ixlavik.ui.RadioButton
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.SingleLineText

/**
 * Создание строки с радиокнопкой и содержимым в виде виджетов
 *
 * @param selected [Boolean] выбран ли радиобаттон
 * @param onClick [Function0] что происходит по клику
 * @param enabled [Boolean] состояние активности
 * @param modifier [Modifier] модификатор
 * @param content [Composable] содержимое будет находиться за радиобаттоном
 */
@Composable
fun RadioButtonRow(
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // Wraps the button and the caller's content together, so both take the same enabled value.
    ProvideEnabledLocalContentAlpha(enabled = enabled) {
        // Clip comes before selectable so the click indication stays inside the small shape.
        // Padding comes after, so the padded area still takes clicks.
        Row(
            modifier =
            modifier
                .clip(MaterialTheme.shapes.small)
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    onClick = onClick
                )
                .padding(
                    start = IxlavikTheme.spacing.xxxsmall,
                    end = IxlavikTheme.spacing.xsmall
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The row's selectable already handles the click for the whole row, so the button gets
            // a null handler instead of a second click target.
            IxlavikTheme.RadioButton(
                selected = selected,
                onClick = null,
                enabled = enabled
            )
            content()
        }
    }
}

/**
 * Радиокнопка с текстом после нее
 *
 * @param text [String] текст на кнопке
 * @param selected [Boolean] выбранность кнопки
 * @param onClick [Function0] действие при нажатии
 * @param enabled [Boolean] активность кнопки
 * @param modifier [Modifier] модификатор
 */
@Composable
fun RadioButtonWithText(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    RadioButtonRow(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
    ) {
        TextNearRadioButton(text)
    }
}

@Composable
private fun TextNearRadioButton(text: String) {
    // The vertical padding here, not the row, sets the height of a text row.
    SingleLineText(
        text = text,
        modifier =
        Modifier.padding(
            vertical = IxlavikTheme.spacing.xxsmall
        )
    )
}
