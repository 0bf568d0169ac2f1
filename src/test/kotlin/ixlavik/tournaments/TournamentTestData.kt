package ixlavik.tournaments

import eve.data.EveData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The bundled game data with a few more hulls: a frigate, a cruiser, an AT prize ship and a titan
 * (which no tournament allows).
 */
object TournamentTestData {
    val eveData: EveData by lazy {
        // Fails here if the bundled data is not on the classpath.
        val bundled = EveData::class.java.getResourceAsStream("/eve/data/eve-data.json")!!.use { it.readBytes().decodeToString() }
        val json = Json.parseToJsonElement(bundled).jsonObject
        fun ship(id: Int, name: String, group: Int) = buildJsonObject {
            put("id", id); put("name", name); put("group", group); put("volume", 1000.0)
            putJsonObject("attributes") { put("hiSlots", 3); put("medSlots", 3); put("lowSlots", 3); put("rigSlots", 3) }
        }
        // Only what the bundled data lacks is added, under ids it doesn't use
        val types = json.getValue("types").jsonArray
        // Ships already named in the bundled data are skipped, so each name stays unique for
        // shipType lookups.
        val names = types.map { it.jsonObject.getValue("name").jsonPrimitive.content }.toSet()
        val groups = json.getValue("groups").jsonArray
        val titanGroup = buildJsonObject { put("id", 990030); put("name", "Titan"); put("category", 6) }
        // Map addition replaces only "groups" and "types"; every other top-level key of the
        // bundled data is kept.
        val extended = JsonObject(json + mapOf(
            "groups" to JsonArray(groups + titanGroup),
            "types" to JsonArray(types + listOf(
                ship(990587, "Rifter", 25), ship(990627, "Thorax", 26), ship(990001, "Geri", 26), ship(991567, "Avatar", 990030),
            ).filter { it.getValue("name").jsonPrimitive.content !in names }),
        ))
        // Re-encoded and loaded through EveData.load, the same path the bundled data takes.
        EveData.load(Json.encodeToString(JsonObject.serializer(), extended).byteInputStream())
    }
}
