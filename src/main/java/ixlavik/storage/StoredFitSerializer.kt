/*
 * Converts a StoredFit to and from a compact binary layout on kotlinx.io streams, acting as the
 * StoredCollection.Serializer for fits. writeItem always emits every section in one fixed order.
 * readItem walks the same order but skips sections according to the formatVersion the caller
 * passes, filling in empty lists, null or false for sections that older records lack. Each section
 * is a private read/write extension pair, and each list is written as a count followed by its
 * entries. The two halves of every pair must stay in step, because nothing in the stream marks
 * where a field starts; module state bits and drone group sizes are packed into single bytes.
 */
package ixlavik.storage

import eve.data.DamageType
import eve.data.types.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readDouble
import kotlinx.io.readUByte
import kotlinx.io.writeDouble
import kotlinx.io.writeUByte

import ixlavik.fitting.items.Module
import ixlavik.raf.readUTF
import ixlavik.raf.writeUTF
import ixlavik.storage.StoredFit.StoredBooster
import ixlavik.storage.StoredFit.StoredCargoItem
import ixlavik.storage.StoredFit.StoredDamageEffect
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredEnvironment
import ixlavik.storage.StoredFit.StoredImplant
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.storage.StoredFit.StoredRemoteEffect
import ixlavik.storage.StoredFit.StoredSubsystem
import ixlavik.storage.StoredFit.StoredTacticalMode
import ixlavik.utils.StoredCollection
import ixlavik.utils.currentTimeMillis
import ixlavik.utils.readBoolean
import ixlavik.utils.readSizeAsByte
import ixlavik.utils.readSizeAsShort
import ixlavik.utils.writeBoolean
import ixlavik.utils.writeSizeAsByte
import ixlavik.utils.writeSizeAsShort

internal object StoredFitSerializer : StoredCollection.Serializer<StoredFit> {
    /**
     * Lowest formatVersion whose records contain the command effect list; older records yield an
     * empty list for it.
     */
    private const val CommandCompatibilityFormatVersion = 2

    /**
     * Reading this property always throws, so the version is never taken from here and must reach
     * readItem as its formatVersion argument; nothing in this object records a version in the
     * stream.
     */
    override val itemFormatVersion: Int
        get() = error("StoredFit format version is determined by the FitRepoItem serializer")

    /**
     * Fields are read strictly in the order writeItem writes them. Each `formatVersion >= n` gate
     * skips a field that older records do not contain, so changing a gate or reordering a read
     * shifts every following field. For example, with formatVersion 9 the timestamps, tags and
     * flagship flag are not read, while the security status is.
     */
    override fun readItem(input: Source, formatVersion: Int): StoredFit {
        val id = input.readInt()
        // Records before version 10 carry no timestamps, so the creation time becomes the moment
        // of reading and the modification time copies it.
        val creationTime = if (formatVersion >= 10) input.readLong() else currentTimeMillis()
        val lastModifiedTime = if (formatVersion >= 10) input.readLong() else creationTime
        val name = input.readUTF()
        val tags = if (formatVersion >= 11) input.readTags() else emptyList()

        val skillSetId = if (formatVersion >= 5) input.readOptionalEveId() else null
        val shipTypeId = input.readEveId()
        val securityStatus = if (formatVersion >= 9) input.readOptionalSecurityStatus() else null
        val isFlagship = if (formatVersion >= 12) input.readBoolean() else false
        val tacticalMode = input.readTacticalMode()
        val subsystems = input.readSubsystems()

        // The four racks share one layout and are read in the same high, medium, low, rig order
        // that writeItem uses.
        val highSlot = input.readModuleRack(formatVersion)
        val medSlot = input.readModuleRack(formatVersion)
        val lowSlot = input.readModuleRack(formatVersion)
        val rigs = input.readModuleRack(formatVersion)

        val droneCargo = input.readDroneGroups(formatVersion)

        val cargoItems = input.readCargoItems()

        val implants = input.readImplants()
        val boosters = input.readBoosters(formatVersion)
        val environments = if (formatVersion >= 8) input.readEnvironments() else emptyList()

        // The three remote effect lists share one layout, so only their position in the stream
        // tells command, hostile and friendly effects apart.
        val commandEffects = if (formatVersion >= CommandCompatibilityFormatVersion) input.readRemoteEffects() else emptyList()
        val hostileEffects = if (formatVersion >= 3) input.readRemoteEffects() else emptyList()
        val friendlyEffects = if (formatVersion >= 3) input.readRemoteEffects() else emptyList()
        val moduleEffects = if (formatVersion >= 3) input.readModuleEffects(formatVersion) else emptyList()
        val droneEffects = if (formatVersion >= 3) input.readDroneEffects(formatVersion) else emptyList()
        val incomingDamageEffects =
            if (formatVersion >= 14) input.readIncomingDamageEffects() else emptyList()

        return StoredFit(
            id,
            creationTime,
            lastModifiedTime,
            name,
            tags,
            skillSetId,
            shipTypeId,
            securityStatus,
            isFlagship,
            tacticalMode,
            subsystems,
            highSlot,
            medSlot,
            lowSlot,
            rigs,
            droneCargo,
            cargoItems,
            implants,
            boosters,
            environments,
            commandEffects,
            hostileEffects,
            friendlyEffects,
            moduleEffects,
            droneEffects,
            incomingDamageEffects
        )
    }

    /**
     * Always writes the newest layout: every section that readItem gates is present, and the
     * mutation block omits the extra string that formats 14 and below carry, so the output matches
     * a read with formatVersion 15 or higher. A new field needs a write here and a gated read at
     * the same position in readItem.
     */
    override fun writeItem(output: Sink, item: StoredFit) {
        // A fit without an id cannot be stored; the IllegalArgumentException is thrown before any
        // byte is written.
        output.writeInt(item.id ?: throw IllegalArgumentException("Fit has not been assigned an id"))
        output.writeLong(item.creationTime)
        output.writeLong(item.lastModifiedTime)
        output.writeUTF(item.name)
        output.writeTags(item.tags)

        output.writeOptionalEveId(item.skillSetId)
        output.writeEveId(item.shipTypeId)
        output.writeOptionalSecurityStatus(item.securityStatus)
        output.writeBoolean(item.isFlagship)
        output.writeTacticalMode(item.tacticalMode)
        output.writeSubsystems(item.subsystems)

        output.writeModuleRack(item.highSlotRack)
        output.writeModuleRack(item.medSlotRack)
        output.writeModuleRack(item.lowSlotRack)
        output.writeModuleRack(item.rigs)
        output.writeDroneGroups(item.droneGroups)

        output.writeCargoItems(item.cargoItems)
        output.writeImplants(item.implants)
        output.writeBoosters(item.boosters)
        output.writeEnvironments(item.environments)
        output.writeRemoteEffects(item.commandEffects)
        output.writeRemoteEffects(item.hostileEffects)
        output.writeRemoteEffects(item.friendlyEffects)
        output.writeModuleEffects(item.moduleEffects)
        output.writeDroneEffects(item.droneEffects)
        output.writeIncomingDamageEffects(item.incomingDamageEffects)
    }

    /**
     * An absent tactical mode is encoded as a missing optional id, so no separate presence flag is
     * needed.
     */
    private fun Source.readTacticalMode() =
        readOptionalEveId()?.let { StoredTacticalMode(it) }

    private fun Sink.writeTacticalMode(tacticalMode: StoredTacticalMode?) =
        writeOptionalEveId(tacticalMode?.itemId)

    /**
     * A leading boolean tells whether the fit has subsystems at all; when true, exactly one id
     * follows per SubsystemType.Kind. The lambda must consume those ids in the same Kind order
     * that writeSubsystems loops through.
     */
    private fun Source.readSubsystems(): ValueByEnum<SubsystemType.Kind, StoredSubsystem>? =
        if (readBoolean()) {
            valueByEnum<SubsystemType.Kind, StoredSubsystem> {
                StoredSubsystem(readEveId())
            }
        } else {
            null
        }

    private fun Sink.writeSubsystems(subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>?) {
        writeBoolean(subsystems != null)
        if (subsystems != null) {
            // Iterates Kind.values() in declaration order, so reordering or adding a Kind changes
            // the layout, and the number of ids read, for every stored fit with subsystems.
            for (kind in SubsystemType.Kind.values()) {
                writeEveId(subsystems[kind].itemId)
            }
        }
    }

    private fun Source.readTags(): List<String> {
        return List(readSizeAsByte()) { readUTF() }
    }

    private fun Sink.writeTags(tags: List<String>) {
        writeSizeAsByte(tags.size)
        for (tag in tags) {
            writeUTF(tag)
        }
    }

    /**
     * A rack is a count followed by that many slots, each possibly empty (null); the count
     * includes empty slots, so slot positions survive a round trip.
     */
    private fun Source.readModuleRack(formatVersion: Int): List<StoredModule?> {
        return List(readSizeAsByte()) { readModule(formatVersion) }
    }

    private fun Sink.writeModuleRack(modules: List<StoredModule?>) {
        writeSizeAsByte(modules.size)
        for (module in modules) {
            writeModule(module)
        }
    }

    /**
     * The optional item id doubles as the empty-slot marker: when it is absent, nothing else was
     * written for the slot and null is returned at once. Otherwise the flags byte decides whether
     * a charge id follows, and then the mutation block (from format 4) and the extra attributes
     * come in that order.
     */
    private fun Source.readModule(formatVersion: Int): StoredModule? {
        run {
            val itemId = readOptionalEveId() ?: return null

            val moduleFlags = readModuleFlags()
            val chargeId = if (moduleFlags.hasLoadedCharge()) readEveId() else null

            val mutation = if (formatVersion >= 4) readMutation(formatVersion) else null
            // Extra attributes are read for every format version, and formatVersion is passed on
            // to ExtraFitAttributes.
            val extraAttributes = readExtraModuleAttributes(formatVersion)
            return StoredModule(
                itemId,
                moduleFlags.enabled(),
                moduleFlags.moduleState(),
                chargeId,
                mutation,
                extraAttributes
            )
        }
    }

    private fun Sink.writeModule(module: StoredModule?) {
        writeOptionalEveId(module?.itemId)
        if (module == null) {
            return
        }
        // The charge bit is derived from chargeId, which keeps the conditional writeEveId below in
        // step with hasLoadedCharge on read.
        writeModuleFlags(ModuleFlags.ofModule(module))
        if (module.chargeId != null) {
            writeEveId(module.chargeId)
        }
        writeMutation(module.mutation)
        writeExtraModuleAttributes(module.extraAttributes)
    }

    /**
     * A leading boolean marks whether the item is mutated. The attribute list is a short-sized
     * count of (attribute id as Int, value as Double) pairs, so each entry takes 12 bytes.
     */
    private fun Source.readMutation(formatVersion: Int): StoredMutation? {
        if (!readBoolean()) return null

        val itemId = readInt()
        // Formats up to 14 store an additional string here; it is read and skipped
        if (formatVersion <= 14) {
            readUTF()
        }
        val attributeIdsAndValues = buildList {
            repeat(readSizeAsShort()) {
                add(Pair(readInt(), readDouble()))
            }
        }
        return StoredMutation(itemId, attributeIdsAndValues)
    }

    private fun Sink.writeMutation(mutation: StoredMutation?) {
        writeBoolean(mutation != null)
        if (mutation == null) return

        // Only the mutaplasmid id, the pair count and the pairs are written; no string goes
        // between them, which matches the read path for formats above 14.
        writeInt(mutation.mutaplasmidId)
        writeSizeAsShort(mutation.attributeIdsAndValues.size)
        for ((attrId, value) in mutation.attributeIdsAndValues) {
            writeInt(attrId)
            writeDouble(value)
        }
    }

    /**
     * Each group is an id, one packed byte and, from format 4, a mutation block. The byte keeps
     * the size in its low seven bits and the active flag in the top bit.
     */
    private fun Source.readDroneGroups(formatVersion: Int): List<StoredDroneGroup> {
        return List(readSizeAsByte()) {
            val itemId = readEveId()
            val packedValue = readUByte().toInt()
            val size = packedValue and 0x7F
            val active = (packedValue shr 7) != 0
            val mutation = if (formatVersion >= 4) readMutation(formatVersion) else null

            StoredDroneGroup(itemId, size, active, mutation)
        }
    }

    private fun Sink.writeDroneGroups(droneGroups: List<StoredDroneGroup>) {
        writeSizeAsByte(droneGroups.size)
        for ((itemId, size, active, mutation) in droneGroups) {
            writeEveId(itemId)
            // A size above 127 would spill into the active bit, so sizes are limited to 0..127 and
            // check throws IllegalStateException otherwise.
            check(size in 0 .. 127) { "Drone group size ($size) out of range" }

            // Worked example: size 5 and active give 5 or (1 shl 7) = 133; readDroneGroups turns
            // this back into 133 and 0x7F = 5 and 133 shr 7 = 1, meaning active.
            val packedValue = size or ((if (active) 1 else 0) shl 7)
            writeUByte(packedValue.toUByte())
            writeMutation(mutation)
        }
    }

    /**
     * Cargo uses a short-sized count, unlike most lists here, and stores each amount as a full Int
     * after the item id.
     */
    private fun Source.readCargoItems(): List<StoredCargoItem> {
        return List(readSizeAsShort()) { StoredCargoItem(readEveId(), readInt()) }
    }

    private fun Sink.writeCargoItems(cargoItems: List<StoredCargoItem>) {
        writeSizeAsShort(cargoItems.size)
        for ((itemId, amount) in cargoItems) {
            writeEveId(itemId)
            writeInt(amount)
        }
    }

    private fun Source.readImplants(): List<StoredImplant> {
        return List(readSizeAsByte()) { StoredImplant(readEveId(), readBoolean()) }
    }

    private fun Sink.writeImplants(implants: List<StoredImplant>) {
        writeSizeAsByte(implants.size)
        for ((itemId, enabled) in implants) {
            writeEveId(itemId)
            writeBoolean(enabled)
        }
    }

    /**
     * Boosters before format 6 have no side-effect list and read back with none. Newer ones are
     * followed by a byte-sized count of side-effect ids, read with readEveId.
     */
    private fun Source.readBoosters(formatVersion: Int): List<StoredBooster> {
        fun Source.readAttributeIds(): List<Int> = List(readSizeAsByte()) { readEveId() }

        return List(readSizeAsByte()) {
            val itemId = readEveId()
            val enabled = readBoolean()
            val sideEffects = if (formatVersion >= 6) readAttributeIds() else emptyList()

            StoredBooster(itemId, enabled, sideEffects)
        }
    }

    private fun Sink.writeBoosters(boosters: List<StoredBooster>) {
        writeSizeAsByte(boosters.size)
        for ((itemId, enabled, sideEffectAttrIds) in boosters) {
            writeEveId(itemId)
            writeBoolean(enabled)

            // The side-effect list is always written, even when empty, because reads at format 6
            // and later expect its count.
            writeSizeAsByte(sideEffectAttrIds.size)
            for (id in sideEffectAttrIds) writeEveId(id)
        }
    }

    private fun Source.readEnvironments(): List<StoredEnvironment> {
        return List(readSizeAsByte()) {
            val itemId = readEveId()
            val enabled = readBoolean()

            StoredEnvironment(itemId, enabled)
        }
    }

    private fun Sink.writeEnvironments(environments: List<StoredEnvironment>) {
        writeSizeAsByte(environments.size)
        for ((itemId, enabled) in environments) {
            writeEveId(itemId)
            writeBoolean(enabled)
        }
    }

    /**
     * Remote effect ids are plain Ints rather than eve ids, each followed by its enabled flag; the
     * count is also passed to buildList as its capacity.
     */
    private fun Source.readRemoteEffects(): List<StoredRemoteEffect> {
        val count = readSizeAsByte()
        return buildList(count) {
            repeat(count) {
                val id = readInt()
                val enabled = readBoolean()

                add(StoredRemoteEffect(id, enabled))
            }
        }
    }

    private fun Sink.writeRemoteEffects(remoteEffects: List<StoredRemoteEffect>) {
        writeSizeAsByte(remoteEffects.size)
        for ((id, enabled) in remoteEffects) {
            writeInt(id)
            writeBoolean(enabled)
        }
    }

    /**
     * Module effects reuse the slot layout but may not contain empty entries: a missing optional
     * id makes readModule return null, and the !! throws NullPointerException.
     */
    private fun Source.readModuleEffects(formatVersion: Int): List<StoredModule> {
        return List(readSizeAsByte()) { readModule(formatVersion)!! }
    }

    /**
     * The list holds only non-null modules, so each entry starts with a present id, which
     * readModuleEffects requires.
     */
    private fun Sink.writeModuleEffects(modules: List<StoredModule>) {
        writeSizeAsByte(modules.size)
        for (module in modules) {
            writeModule(module)
        }
    }

    /**
     * Drone effects use exactly the drone group layout, including the packed size byte and the
     * format 4 mutation gate.
     */
    private fun Source.readDroneEffects(formatVersion: Int): List<StoredDroneGroup> {
        return readDroneGroups(formatVersion)
    }

    private fun Sink.writeDroneEffects(droneGroups: List<StoredDroneGroup>) {
        writeDroneGroups(droneGroups)
    }

    /**
     * Each entry is its enabled flag, a one-byte type tag from 1 to 4, and then the payload for
     * that type. An unknown tag throws IllegalStateException, since the payload length of an
     * unknown type cannot be known and the rest of the stream could not be read.
     */
    private fun Source.readIncomingDamageEffects(): List<StoredDamageEffect> =
        List(readSizeAsShort()) {
            val enabled = readBoolean()
            when (val type = readUByte().toInt()) {
                1 -> readPureDamageEffect(enabled)
                2 -> readFitDamageEffect(enabled)
                3 -> readModuleDamageEffect(enabled)
                4 -> readDroneDamageEffect(enabled)
                else -> error("Unknown incoming damage effect type number: $type")
            }
        }

    private fun Sink.writeIncomingDamageEffects(effects: List<StoredDamageEffect>) {
        // The count is capped at Short.MAX_VALUE, and only that many leading entries are written;
        // with 40000 effects, for example, 32767 are stored and the rest are dropped.
        val writableEffectCount = effects.size.coerceAtMost(Short.MAX_VALUE.toInt())
        writeSizeAsShort(writableEffectCount)
        repeat(writableEffectCount) {
            val effect = effects[it]
            writeBoolean(effect.enabled)
            when (effect) {
                is StoredDamageEffect.PureDamage -> {
                    // The tags 1 to 4 written here must match the when branches in
                    // readIncomingDamageEffects, or entries would be decoded as the wrong type.
                    writeByte(1)
                    writePureDamageEffect(effect)
                }
                is StoredDamageEffect.Fit -> {
                    writeByte(2)
                    writeFitDamageEffect(effect)
                }
                is StoredDamageEffect.Ammo -> {
                    writeByte(3)
                    writeModuleDamageEffect(effect)
                }
                is StoredDamageEffect.DroneGroup -> {
                    writeByte(4)
                    writeDroneDamageEffect(effect)
                }
            }
        }
    }

    /**
     * The damage type is stored by its ordinal, so reordering DamageType entries would remap
     * stored damage; an ordinal beyond the entries throws IndexOutOfBoundsException.
     */
    private fun Source.readPureDamageEffect(enabled: Boolean): StoredDamageEffect.PureDamage {
        val damageType = DamageType.entries[readUByte().toInt()]
        return StoredDamageEffect.PureDamage(enabled, damageType, readDouble())
    }

    /**
     * Reads the amount first and then the source fit id, the order writeFitDamageEffect uses.
     */
    private fun Source.readFitDamageEffect(enabled: Boolean): StoredDamageEffect.Fit {
        val amount = readInt()
        return StoredDamageEffect.Fit(enabled, amount, readInt())
    }

    /**
     * Same amount-then-id layout as the drone variant; only the type tag read earlier tells them
     * apart.
     */
    private fun Source.readModuleDamageEffect(enabled: Boolean): StoredDamageEffect.Ammo {
        val amount = readInt()
        val id = readEveId()
        return StoredDamageEffect.Ammo(enabled, amount, id)
    }

    private fun Source.readDroneDamageEffect(enabled: Boolean): StoredDamageEffect.DroneGroup {
        val amount = readInt()
        val id = readEveId()
        return StoredDamageEffect.DroneGroup(enabled, amount, id)
    }

    private fun Sink.writePureDamageEffect(effect: StoredDamageEffect.PureDamage) {
        writeUByte(effect.damageType.ordinal.toUByte())
        writeDouble(effect.damage)
    }

    private fun Sink.writeFitDamageEffect(effect: StoredDamageEffect.Fit) {
        writeInt(effect.amount)
        writeInt(effect.sourceFitId)
    }

    private fun Sink.writeModuleDamageEffect(effect: StoredDamageEffect.Ammo) {
        writeInt(effect.amount)
        writeEveId(effect.chargeItemId)
    }

    private fun Sink.writeDroneDamageEffect(effect: StoredDamageEffect.DroneGroup) {
        writeInt(effect.amount)
        writeEveId(effect.droneItemId)
    }

    /**
     * The flags occupy exactly one byte, laid out as described on ModuleFlags.
     */
    private fun Sink.writeModuleFlags(flags: ModuleFlags) {
        writeByte(flags.packedValue)
    }

    private fun Source.readModuleFlags(): ModuleFlags = ModuleFlags(readByte())

    /**
     * The count is short-sized, and each attribute is decoded by ExtraFitAttributes with the
     * caller's formatVersion.
     */
    private fun Source.readExtraModuleAttributes(formatVersion: Int): List<ExtraAttribute<Module>> {
        return List(readSizeAsShort()) { ExtraFitAttributes.readModuleAttribute(this, formatVersion) }
    }

    private fun Sink.writeExtraModuleAttributes(attributes: List<ExtraAttribute<Module>>) {
        writeSizeAsShort(attributes.size)
        for (attr in attributes) {
            ExtraFitAttributes.writeModuleAttribute(this, attr)
        }
    }

    // Bit 0: enabled; bits 1-2: module state; bit 3: whether a charge is loaded
    @JvmInline
    private value class ModuleFlags(val packedValue: Byte) {
        fun enabled(): Boolean = packedValue.toInt() and 0b1 != 0

        fun moduleState(): Module.State {
            // The shift drops the enabled bit and the mask keeps two bits, so stateNumber is
            // always between 0 and 3.
            val stateNumber = (packedValue.toInt() shr 1) and 0b11
            return when (stateNumber) {
                0 -> Module.State.OFFLINE
                1 -> Module.State.ONLINE
                2 -> Module.State.ACTIVE
                3 -> Module.State.OVERLOADED
                else -> throw IllegalStateException("Module state value not in range")
            }
        }

        /**
         * Any set bit from bit 3 upward counts as a loaded charge; ofModule sets at most bit 3
         * among those.
         */
        fun hasLoadedCharge(): Boolean = (packedValue.toInt() shr 3) != 0

        companion object {
            /**
             * Example: an enabled ACTIVE module with a charge packs to 1 or (2 shl 1) or (1 shl 3)
             * = 13 (0b1101). On reading, 13 and 1 is 1 (enabled), (13 shr 1) and 3 is 2 (ACTIVE),
             * and 13 shr 3 is 1, so a charge id follows.
             */
            fun ofModule(module: StoredModule) = ModuleFlags(
                run {
                    val enabledBit = if (module.enabled) 1 else 0
                    val stateBits = when(module.state) {
                        Module.State.OFFLINE -> 0
                        Module.State.ONLINE -> 1
                        Module.State.ACTIVE -> 2
                        Module.State.OVERLOADED -> 3
                    } shl 1
                    val chargeLoadedBit = (if (module.chargeId != null) 1 else 0) shl 3

                    enabledBit or stateBits or chargeLoadedBit
                }.toByte()
            )
        }
    }
}
