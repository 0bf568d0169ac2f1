package ixlavik.optimizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.IxlavikTheme

/**
 * A slider that balances two goals. [weight] is the share of goal 1 (0..1); the slider runs from
 * goal 1 only (at the left, under [goal1Label]) to goal 2 only (at the right). [balanceText]
 * tells what the current balance means, and "Reset" returns to [defaultWeight].
 */
@Composable
fun BiWeightSlider(
    weight: MutableState<Double>,
    defaultWeight: Double,
    goal1Label: String,
    goal2Label: String,
    balanceText: String,
    enabled: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
        ) {
            Text(goal1Label)
            // The slider position is goal 2's share. A weight of 0.7 puts the thumb at 0.3, and
            // dragging it to 0.2 sets the weight to 0.8.
            Slider(
                value = (1 - weight.value).toFloat(),
                onValueChange = { weight.value = 1.0 - it },
                enabled = enabled,
                modifier = Modifier.weight(1f)
            )
            Text(goal2Label)
            // Disabled when the weight already equals the default, compared exactly.
            IxlavikTheme.FlatButtonWithText(
                text = "Reset",
                onClick = { weight.value = defaultWeight },
                enabled = enabled && (weight.value != defaultWeight)
            )
        }
        // Shown under the row.
        Text(balanceText, style = IxlavikTheme.textStyles.caption)
    }
}
