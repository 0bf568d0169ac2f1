/*
 * Fills the user's configured export templates for a composition, producing its title, an entry
 * per ship, a line per utility summary and its note. Each method takes the matching template from
 * the settings and replaces named tokens one after another with values from the composition, a
 * ship or a summary line. The ship method also looks up the ship's stored fit in the shared
 * context and expands every fit token into EFT text, using options written inside the token.
 */
package ixlavik.ui.tournaments

import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.formats.EftExportOptions
import ixlavik.formats.toEft
import ixlavik.tournaments.Composition
import ixlavik.ui.shortName

/**
 * This class is responsible for substituting the template patterns for a template that the user has configured for how to
 * copy export compositions.
 */
internal class CompositionTemplateReplacements(
  val composition: Composition,
  val templateSettings: CompositionExportTemplatesSettings
) {
  fun title(): String {
    var result = templateSettings.titleTemplate
    result = result.replaceTemplateToken("compName", composition.name)
    return result
  }

  /**
   * The count comes from the caller rather than from the ship, so one entry can stand for several
   * identical ships.
   */
  fun ship(
    ship: Composition.Ship,
    count: Int
  ): String {
    // If the ship has no fit id, or no fit handle is found for it, storedFit is null, and the fit
    // name then becomes "Unspecified".
    val storedFit = ship.fitId?.let { IxlavikContext.fits.handleById(it)?.storedFit }
    var result = templateSettings.shipTemplate
    result = result.replaceTemplateToken("shipCount", count.toString())
    result = result.replaceTemplateToken("shipName", ship.shipType.name)
    result = result.replaceTemplateToken("shipShortName", ship.shipType.shortName())
    result = result.replaceTemplateToken("fitName", storedFit?.name ?: "Unspecified")
    val eveData = IxlavikContext.eveData
    // Each match of the fit token is replaced by the lambda's result, so a template holding two
    // fit tokens gets two EFT blocks, or two "Unspecified fit" lines when there is no stored fit.
    result =
      EftFitTokenRegex.replace(result) { matchResult ->
        if (storedFit != null) {
          // Group 1 holds comma-separated option names, trimmed of spaces. For example, "charges,
          // cargo" turns on loaded charges and cargo only. Names other than the five checked below
          // have no effect.
          val options = matchResult.groupValues[1].split(",").map(String::trim).toSet()
          // toEft is called with eveData as its receiver, so the fit is rendered with the shared
          // game data.
          with(eveData) {
            storedFit.toEft(
              options =
                EftExportOptions(
                  loadedCharges = "charges" in options,
                  implants = "implants" in options,
                  boosters = "boosters" in options,
                  cargo = "cargo" in options,
                  mutatedAttributes = "mutations" in options
                )
            )
          }
        } else {
          "Unspecified fit\n"
        }
      }
    return result
  }

  fun utilityLine(line: UtilitySummaryLine): String {
    var result = templateSettings.utilityTemplate
    result = result.replaceTemplateToken("utilityCount", line.count.toString())
    result = result.replaceTemplateToken("utilityName", line.name)
    result = result.replaceTemplateToken("utilitySummary", line.plainTextSummary)
    return result
  }

  fun note(): String {
    var result = templateSettings.noteTemplate
    result = result.replaceTemplateToken("note", composition.note)
    // Null entries in the ship list are skipped. Each remaining ship puts its type name on its own
    // line, so repeated ships are listed once per occurrence.
    result =
      result
        .replaceTemplateToken(
          "plainShipList",
          composition.ships.filterNotNull().joinToString("\n") { it.shipType.name }
        )
    return result
  }
}
