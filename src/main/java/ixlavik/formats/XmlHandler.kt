package ixlavik.formats

import eve.data.EveData
import nl.adaptivity.xmlutil.EventType
import nl.adaptivity.xmlutil.XmlReader
import ixlavik.storage.StoredFit

/**
 * One `<hardware>`, `<implant>` or `<booster>` element of a fit in XML.
 */
data class FitItem(
    val kind: Kind,
    val type: String,
    val slot: String?,
    val quantity: Int?,
    val baseType: String?,
    val mutaplasmid: String?,
    val mutatedAttrs: String?,
) {
    enum class Kind { Hardware, Implant, Booster }
}

/**
 * A ship of a composition read from XML; [fitId] refers to a fit of the same document.
 */
class CompositionShipData(
    val shipTypeId: Int,
    val amount: Int?,
    val active: Boolean,
    val fitId: String?,
)

/**
 * A composition read from XML, with its fits by their id in the document.
 */
class XmlCompositionsResult(
    val compositionName: String,
    val note: String?,
    val ships: List<CompositionShipData>,
    val fits: Map<String, StoredFit>,
)

/**
 * Reads the fits (`<fittings>`) and the composition (`<composition>`) of an XML document.
 */
internal class XmlHandler(private val eveData: EveData) {

    /**
     * The number of `<fitting>` elements, read or not.
     */
    var readFitsCount = 0
        /**
         * Counted by the handler alone; callers only read it.
         */
        private set

    /**
     * The fits that were read, with their `fitId` attribute.
     */
    val fitsAndIds = mutableListOf<Pair<StoredFit, String?>>()

    /**
     * The names of the fits that could not be read.
     */
    val unparsed = mutableListOf<String>()

    var compositionName = ""
        private set

    /**
     * Null until a note element starts; each note element starts a new builder.
     */
    var compositionNote: StringBuilder? = null
        private set

    val compositionShips = mutableListOf<CompositionShipData>()

    private var fitName = ""
    private var fitId: String? = null
    private var fitCreationTime: Long? = null
    private var fitShipTypeName = ""
    private val fitItems = mutableListOf<FitItem>()
    /**
     * Text is collected only while inside a note element.
     */
    private var isInNote = false

    fun parse(reader: XmlReader) {
        while (reader.hasNext()) {
            when (reader.next()) {
                EventType.START_ELEMENT -> startElement(reader)
                EventType.END_ELEMENT -> endElement(reader.localName)
                // Entity references and whitespace are appended too, so the note keeps its text as
                // written.
                EventType.TEXT, EventType.CDSECT, EventType.ENTITY_REF, EventType.IGNORABLE_WHITESPACE ->
                    if (isInNote) compositionNote?.append(reader.text)
                else -> Unit
            }
        }
    }

    private fun startElement(reader: XmlReader) {
        when (reader.localName) {
            "fitting" -> {
                // Counted before parsing, so fits that fail still count.
                readFitsCount += 1
                fitName = reader.attributeValue("name") ?: ""
                fitId = reader.attributeValue("fitId")
                fitCreationTime = reader.attributeValue("creationTime")?.toLongOrNull()
                // The per-fit state is reused across fitting elements, so it is reset here.
                fitShipTypeName = ""
                fitItems.clear()
            }
            "shipType" -> fitShipTypeName = reader.attributeValue("value") ?: ""
            "hardware" -> reader.asFitItem(FitItem.Kind.Hardware)?.let(fitItems::add)
            "implant" -> reader.asFitItem(FitItem.Kind.Implant)?.let(fitItems::add)
            "booster" -> reader.asFitItem(FitItem.Kind.Booster)?.let(fitItems::add)
            "composition" -> compositionName = reader.attributeValue("name") ?: ""
            "ship" -> {
                // Ships unknown to the game data are left out.
                val shipType = reader.attributeValue("shipType")?.let(eveData::shipTypeOrNull) ?: return
                // amount is null when it is absent or not a number. active defaults to true unless
                // it is exactly "true" or "false".
                compositionShips += CompositionShipData(
                    shipTypeId = shipType.itemId,
                    amount = reader.attributeValue("amount")?.toIntOrNull(),
                    active = reader.attributeValue("active")?.toBooleanStrictOrNull() ?: true,
                    fitId = reader.attributeValue("fitId"),
                )
            }
            "note" -> {
                isInNote = true
                // A later note replaces any earlier one.
                compositionNote = StringBuilder()
            }
        }
    }

    private fun endElement(name: String) {
        when (name) {
            "fitting" -> {
                // fitItems is copied because the next fitting element clears it.
                val fit = parseFit(eveData, fitName, fitCreationTime, fitShipTypeName, fitItems.toList())
                if (fit == null)
                    // Unreadable fits are reported by name, which may be empty.
                    unparsed += fitName
                else
                    fitsAndIds += fit to fitId
            }
            "note" -> isInNote = false
        }
    }
}
