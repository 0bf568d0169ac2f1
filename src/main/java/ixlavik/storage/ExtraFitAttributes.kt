/*
 * Serializes a module's extra attributes as an int type id followed by a type-specific payload,
 * and reads them back while handling older stored-fit format versions. writeModuleAttribute
 * dispatches on the sealed subtype and readModuleAttribute on the stored id; both hand off to
 * private per-type serializers whose read and write must agree on payload layout. An unrecognized
 * id raises CorruptStoredFit.
 */
package ixlavik.storage

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.readDouble
import kotlinx.io.writeDouble
import ixlavik.fitting.AdaptationCycles
import ixlavik.fitting.SpoolupCycles
import ixlavik.fitting.items.Module

internal object ExtraFitAttributes {
    /**
     * These type ids are persisted in stored fits, so changing them would misread existing data.
     */
    private const val SPOOLUP_CYCLES = 1
    private const val ADAPTATION_CYCLES = 2

    private object SpoolupCyclesSerializer {
        /**
         * Sentinel written in place of a count for SpoolupCycles.Maximum. For example, Number(3.5)
         * is written as 3.5 and Maximum as -1.0.
         */
        private const val MAX_COUNT = -1.0

        fun write(output: Sink, attr: SpoolupCyclesExtraAttribute) {
            val cycles = attr.cycles
            val value = when (cycles) {
                is SpoolupCycles.Maximum -> MAX_COUNT
                is SpoolupCycles.Number -> cycles.value
            }
            output.writeDouble(value)
        }

        fun read(input: Source, formatVersion: Int): SpoolupCyclesExtraAttribute {
            // Before format 7 the payload was an int whose value is ignored, so every older
            // spoolup attribute becomes Maximum. The int is still consumed to keep the stream
            // positioned at the next field.
            val value = if (formatVersion < 7) {
                input.readInt()
                MAX_COUNT
            } else {
                input.readDouble()
            }
            // Exact double equality works because the sentinel is written and read back unchanged.
            val cycles = if (value == MAX_COUNT) {
                SpoolupCycles.Maximum
            } else {
                SpoolupCycles.Number(value)
            }
            return SpoolupCyclesExtraAttribute(cycles)
        }
    }

    private object AdaptationCyclesSerializer {
        /**
         * Int sentinel marking AdaptationCycles.Maximum in format 16 and later.
         */
        private const val MAX_COUNT = -1

        fun write(output: Sink, attr: AdaptationCyclesExtraAttribute) {
            val cycles = attr.cycles
            val cycleCount = when (cycles) {
                is AdaptationCycles.Maximum -> MAX_COUNT
                is AdaptationCycles.Number -> cycles.cycleCount
            }
            output.writeInt(cycleCount)
        }

        fun read(input: Source, formatVersion: Int): AdaptationCyclesExtraAttribute {
            val cycleCount = input.readInt()
            // Formats before 16 marked the maximum with Short.MAX_VALUE (32767); from 16 on, -1
            // marks it. Any other int, for example 5, becomes Number(5) in either case.
            val cycles = if (formatVersion < 16) {
                if (cycleCount == Short.MAX_VALUE.toInt()) {
                    AdaptationCycles.Maximum
                } else {
                    AdaptationCycles.Number(cycleCount)
                }
            } else {
                if (cycleCount == MAX_COUNT) {
                    AdaptationCycles.Maximum
                } else {
                    AdaptationCycles.Number(cycleCount)
                }
            }
            return AdaptationCyclesExtraAttribute(cycles)
        }
    }


    /**
     * The type id is written first so readModuleAttribute can choose the payload reader. Output is
     * always the newest layout: a double for spoolup, an int for adaptation.
     */
    fun writeModuleAttribute(output: Sink, attr: ExtraAttribute<Module>) {
        when (attr) {
            is SpoolupCyclesExtraAttribute -> {
                output.writeInt(SPOOLUP_CYCLES)
                SpoolupCyclesSerializer.write(output, attr)
            }

            is AdaptationCyclesExtraAttribute -> {
                output.writeInt(ADAPTATION_CYCLES)
                AdaptationCyclesSerializer.write(output, attr)
            }
        }
    }

    /**
     * Consumes the int type id, then exactly the payload its serializer expects for the given
     * formatVersion.
     */
    fun readModuleAttribute(input: Source, formatVersion: Int): ExtraAttribute<Module> {
        val typeId = input.readInt()
        return when (typeId) {
            SPOOLUP_CYCLES -> SpoolupCyclesSerializer.read(input, formatVersion)
            ADAPTATION_CYCLES -> AdaptationCyclesSerializer.read(input, formatVersion)
            else -> throw CorruptStoredFit("Unknown extra module attribute type id: $typeId")
        }
    }

}
