package ixlavik.storage

import ixlavik.esi.EveSsoTokens
import ixlavik.raf.readUTF
import ixlavik.raf.writeUTF
import ixlavik.utils.StoredCollection
import ixlavik.utils.readBoolean
import ixlavik.utils.writeBoolean
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * A skill set as stored in the fit repository: skill levels by skill type id, and for a
 * character's skill set, its login tokens and when its skills were last read.
 */
class StoredSkillSet(
    val name: String,
    val levelBySkillId: Map<Int, Int>,
    val ssoTokens: EveSsoTokens? = null,
    updateTime: Long? = null,
) {
    /**
     * When the skill levels were last updated, in milliseconds since the Unix epoch.
     */
    val lastUpdateTimeUtcMillis: Long? = updateTime

    /**
     * Assigned once, by the repository.
     */
    var id: Int? = null
        set(value) {
            // A second assignment throws, even with the same value.
            check(field == null) { "Skill set $this already has an id" }
            field = value
        }

    /**
     * A copy with the same id.
     */
    fun copy(
        name: String = this.name,
        levelBySkillId: Map<Int, Int> = this.levelBySkillId,
        ssoTokens: EveSsoTokens? = this.ssoTokens,
        updateTime: Long? = this.lastUpdateTimeUtcMillis,
    ) = StoredSkillSet(name, levelBySkillId, ssoTokens, updateTime).also { it.id = id }

    /**
     * Shows only the name and id.
     */
    override fun toString() = "StoredSkillSet($name, id=$id)"
}

/**
 * Format 1: id, name and levels. Format 2 adds the optional login tokens (preceded by their own
 * format version) and the optional update time.
 */
internal object StoredSkillSetSerializer : StoredCollection.Serializer<StoredSkillSet> {
    /**
     * writeItem always writes the format 2 layout.
     */
    override val itemFormatVersion: Int = 2

    override fun readItem(input: Source, formatVersion: Int): StoredSkillSet {
        // The read order must match writeItem exactly.
        val id = input.readInt()
        val name = input.readUTF()
        val levelBySkillId = buildMap {
            repeat(input.readInt()) {
                // Each level takes a single byte.
                put(input.readInt(), input.readByte().toInt())
            }
        }
        // Format 1 items have no flags, so reading them would consume the bytes of whatever
        // follows. The tokens carry their own format version before them.
        val ssoTokens = if (formatVersion >= 2 && input.readBoolean())
            EveSsoTokensSerializer.readItem(input, input.readInt())
        else
            null
        val updateTime = if (formatVersion >= 2 && input.readBoolean()) input.readLong() else null
        return StoredSkillSet(name, levelBySkillId, ssoTokens, updateTime).also { it.id = id }
    }

    override fun writeItem(output: Sink, item: StoredSkillSet) {
        // The repository must assign an id before the skill set is written.
        output.writeInt(item.id ?: throw IllegalArgumentException("Skill set has not been assigned an id"))
        output.writeUTF(item.name)
        output.writeInt(item.levelBySkillId.size)
        for ((skillId, level) in item.levelBySkillId) {
            output.writeInt(skillId)
            // Only the low byte is kept, so levels outside -128..127 do not read back unchanged.
            output.writeByte(level.toByte())
        }
        output.writeBoolean(item.ssoTokens != null)
        if (item.ssoTokens != null) {
            // The tokens' own format version is written so their layout can change on its own.
            output.writeInt(EveSsoTokensSerializer.itemFormatVersion)
            EveSsoTokensSerializer.writeItem(output, item.ssoTokens)
        }
        output.writeBoolean(item.lastUpdateTimeUtcMillis != null)
        item.lastUpdateTimeUtcMillis?.let { output.writeLong(it) }
    }
}
