package ixlavik.tournaments

import eve.data.EveData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The bundled game data with a few more hulls: a frigate, a cruiser, an AT prize ship and a titan
 * (which no tournament allows).
 */
object TournamentTestData {
    val eveData: EveData by lazy {
        val bundled = EveData::class.java.getResourceAsStream("/eve/data/eve-data.json")!!.use { it.readBytes().decodeToString() }
        val json = Json.parseToJsonElement(bundled).jsonObject
        fun ship(id: Int, name: String, group: Int) = buildJsonObject {
            put("id", id); put("name", name); put("group", group); put("volume", 1000.0)
            putJsonObject("attributes") { put("hiSlots", 3); put("medSlots", 3); put("lowSlots", 3); put("rigSlots", 3) }
        }
        val extended = JsonObject(json + mapOf(
            "groups" to JsonArray(json.getValue("groups").jsonArray + buildJsonObject { put("id", 30); put("name", "Titan"); put("category", 6) }),
            "types" to JsonArray(json.getValue("types").jsonArray + listOf(
                ship(587, "Rifter", 25), ship(627, "Thorax", 26), ship(90001, "Geri", 26), ship(11567, "Avatar", 30),
            )),
        ))
        EveData.load(Json.encodeToString(JsonObject.serializer(), extended).byteInputStream())
    }
}
