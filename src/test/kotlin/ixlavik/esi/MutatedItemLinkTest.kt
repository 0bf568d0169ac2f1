/*
 * Checks that dogmaApi.getMutatedType turns a base type id and a dynamic item id into a mutated
 * module type whose mutaplasmid, base type, name and attribute values agree with the bundled data.
 */
package ixlavik.esi

import eve.data.EveData
import eve.data.types.ModuleType
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class MutatedItemLinkTest {
    @Test
    fun `a linked dynamic item becomes a mutated type with the fetched values`() = runBlocking {
        val eveData = EveData.loadBundled()
        val damageControl = eveData.mutaplasmidById.values.first { it.name.contains("Damage Control") }
        // Taking the smallest target type id makes the choice among the mutaplasmid's targets the
        // same on every run.
        val baseTypeId = damageControl.targetTypeIds.min()
        val mutated = with(eveData) { dogmaApi.getMutatedType(baseTypeId, 1234567890L) }
        assertIs<ModuleType>(mutated)
        val mutation = mutated.mutation!!
        assertEquals(damageControl, mutation.mutaplasmid)
        assertEquals(baseTypeId, mutation.baseType.itemId)
        assertEquals(damageControl.mutatedTypeName, mutated.name)
        // Each mutated value must lie inside the mutaplasmid's range for that attribute on this
        // base type, and must be the value the mutated type itself reports.
        for ((attribute, value) in mutation.mutatedAttributesAndValues()) {
            assertTrue(value.toDouble() in damageControl.valueRange(mutation.baseType, attribute)!!)
            assertEquals(value.toDouble(), mutated.attributeValues.getDoubleValue(attribute))
        }
    }
}
