/*
 * Lets the user edit the four composition export templates held in the settings. Each
 * TemplateField reads one template through a property reference. On edit it replaces the whole
 * settings value with a copy made by with, which maps that reference to the matching copy
 * parameter.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.reflect.KProperty1
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.edgeMargins

/**
 * The templates used when copying a composition with "Use Templates".
 */
@Composable
internal fun CompositionExportTemplatesPane() {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
    ) {
        Text(
            "When copying a composition using templates, write:",
            style = IxlavikTheme.textStyles.mediumHeading,
        )
        // The token lists are only help text. Each \$ escapes a dollar sign, so the user sees
        // $compName$.
        TemplateField("Title", compositionTitleTemplate, "\$compName\$")
        TemplateField(
            "Each ship",
            compositionShipTemplate,
            "\$shipCount\$, \$shipName\$, \$shipShortName\$, \$fitName\$, " +
                "\$eftFit(charges,implants,boosters,cargo,mutations)\$",
        )
        TemplateField("Each utility", compositionUtilityTemplate, "\$utilityCount\$, \$utilityName\$, \$utilitySummary\$")
        TemplateField("Note", compositionNoteTemplate, "\$note\$, \$plainShipList\$")
    }
}

@Composable
private fun TemplateField(
    title: String,
    template: KProperty1<CompositionExportTemplatesSettings, String>,
    tokens: String,
) {
    val settings = IxlavikContext.settings
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
        // An edit replaces the whole compositionExportTemplates value with a copy in which only
        // this template differs.
        IxlavikTheme.OutlinedTextField(
            value = template.get(settings.compositionExportTemplates),
            onValueChange = { settings.compositionExportTemplates = settings.compositionExportTemplates.with(template, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(title) },
        )
        Text("Tokens: $tokens", style = IxlavikTheme.textStyles.detailedText())
    }
}

private fun CompositionExportTemplatesSettings.with(
    template: KProperty1<CompositionExportTemplatesSettings, String>,
    value: String,
) = when (template) {
    // Any reference other than the first three, including compositionNoteTemplate, falls to the
    // else branch and sets noteTemplate.
    compositionTitleTemplate -> copy(titleTemplate = value)
    compositionShipTemplate -> copy(shipTemplate = value)
    compositionUtilityTemplate -> copy(utilityTemplate = value)
    else -> copy(noteTemplate = value)
}
