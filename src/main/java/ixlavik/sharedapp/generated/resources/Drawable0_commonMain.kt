/*
 * Declares one lazily built DrawableResource per image file in the drawable folder, each exposed
 * as an extension property on Res.drawable, plus a function that puts all of them into a
 * caller-supplied map keyed by bare name. Each property pairs an id of the form "drawable:<name>"
 * with a single ResourceItem whose path is the MD prefix plus "drawable/<name>.<ext>". Typed
 * access and string lookup through the map therefore reach the same object. Nothing is built until
 * a property is first read, and the collecting function reads every property, so it builds all of
 * them at once.
 */
package ixlavik.sharedapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every item below. For add_to_cargo it yields
 * "composeResources/ixlavik.sharedapp.generated.resources/drawable/add_to_cargo.xml". Changing it
 * moves every lookup together, so it has to match the folder the packaged files actually sit in.
 */
private const val MD: String = "composeResources/ixlavik.sharedapp.generated.resources/"
/**
 * Every property in this file carries an integer annotation of its own. No code here reads it, and
 * the DrawableResource below is built from the id and the path alone.
 */
@ResourceContentHash(-642588206)
internal val Res.drawable.add_to_cargo: DrawableResource by lazy {
      // Built on the first read of the property and cached afterwards. The default lazy mode is
      // synchronized, so concurrent first reads still get one instance. The empty qualifier set
      // makes this single item match every locale, theme and density. The two -1 values are the
      // offset and size, meaning the whole file is read rather than a byte range within it.
      DrawableResource("drawable:add_to_cargo", setOf(
        ResourceItem(setOf(), "${MD}drawable/add_to_cargo.xml", -1, -1),
      ))
    }

@ResourceContentHash(1009675117)
internal val Res.drawable.ag7: DrawableResource by lazy {
      // Like every png entry here, ag7 points at a raster image, whereas .xml entries such as
      // add_to_cargo point at vector drawables. The library picks the decoding from the path's
      // extension, so the suffix written here decides how the file's bytes are interpreted.
      DrawableResource("drawable:ag7", setOf(
        ResourceItem(setOf(), "${MD}drawable/ag7.png", -1, -1),
      ))
    }

@ResourceContentHash(2142724850)
internal val Res.drawable.atxxi: DrawableResource by lazy {
      // The id string and the property name must agree. Here the part after "drawable:" is atxxi,
      // which is also the key used for this property in the collecting function below.
      DrawableResource("drawable:atxxi", setOf(
        ResourceItem(setOf(), "${MD}drawable/atxxi.png", -1, -1),
      ))
    }

@ResourceContentHash(1769169132)
internal val Res.drawable.atxxii: DrawableResource by lazy {
      DrawableResource("drawable:atxxii", setOf(
        ResourceItem(setOf(), "${MD}drawable/atxxii.png", -1, -1),
      ))
    }

@ResourceContentHash(-283281962)
internal val Res.drawable.copy_with_options: DrawableResource by lazy {
      DrawableResource("drawable:copy_with_options", setOf(
        ResourceItem(setOf(), "${MD}drawable/copy_with_options.xml", -1, -1),
      ))
    }

@ResourceContentHash(-356505229)
internal val Res.drawable.delete: DrawableResource by lazy {
      DrawableResource("drawable:delete", setOf(
        ResourceItem(setOf(), "${MD}drawable/delete.xml", -1, -1),
      ))
    }

@ResourceContentHash(1308240722)
internal val Res.drawable.dmg_em: DrawableResource by lazy {
      DrawableResource("drawable:dmg_em", setOf(
        ResourceItem(setOf(), "${MD}drawable/dmg_em.png", -1, -1),
      ))
    }

@ResourceContentHash(-1635583377)
internal val Res.drawable.dmg_explosive: DrawableResource by lazy {
      DrawableResource("drawable:dmg_explosive", setOf(
        ResourceItem(setOf(), "${MD}drawable/dmg_explosive.png", -1, -1),
      ))
    }

@ResourceContentHash(-26640003)
internal val Res.drawable.dmg_kinetic: DrawableResource by lazy {
      DrawableResource("drawable:dmg_kinetic", setOf(
        ResourceItem(setOf(), "${MD}drawable/dmg_kinetic.png", -1, -1),
      ))
    }

@ResourceContentHash(1143637210)
internal val Res.drawable.dmg_thermal: DrawableResource by lazy {
      DrawableResource("drawable:dmg_thermal", setOf(
        ResourceItem(setOf(), "${MD}drawable/dmg_thermal.png", -1, -1),
      ))
    }

@ResourceContentHash(-680923662)
internal val Res.drawable.doctrine: DrawableResource by lazy {
      DrawableResource("drawable:doctrine", setOf(
        ResourceItem(setOf(), "${MD}drawable/doctrine.png", -1, -1),
      ))
    }

@ResourceContentHash(2013995936)
internal val Res.drawable.duplicate: DrawableResource by lazy {
      DrawableResource("drawable:duplicate", setOf(
        ResourceItem(setOf(), "${MD}drawable/duplicate.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1025973157)
internal val Res.drawable.item_active: DrawableResource by lazy {
      DrawableResource("drawable:item_active", setOf(
        ResourceItem(setOf(), "${MD}drawable/item_active.xml", -1, -1),
      ))
    }

@ResourceContentHash(-186675811)
internal val Res.drawable.item_offline: DrawableResource by lazy {
      DrawableResource("drawable:item_offline", setOf(
        ResourceItem(setOf(), "${MD}drawable/item_offline.xml", -1, -1),
      ))
    }

@ResourceContentHash(2066243919)
internal val Res.drawable.item_online: DrawableResource by lazy {
      DrawableResource("drawable:item_online", setOf(
        ResourceItem(setOf(), "${MD}drawable/item_online.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1072681181)
internal val Res.drawable.item_overloaded: DrawableResource by lazy {
      DrawableResource("drawable:item_overloaded", setOf(
        ResourceItem(setOf(), "${MD}drawable/item_overloaded.xml", -1, -1),
      ))
    }

@ResourceContentHash(-351270400)
internal val Res.drawable.minus_one: DrawableResource by lazy {
      DrawableResource("drawable:minus_one", setOf(
        ResourceItem(setOf(), "${MD}drawable/minus_one.xml", -1, -1),
      ))
    }

@ResourceContentHash(-2024150115)
internal val Res.drawable.optimize: DrawableResource by lazy {
      DrawableResource("drawable:optimize", setOf(
        ResourceItem(setOf(), "${MD}drawable/optimize.xml", -1, -1),
      ))
    }

@ResourceContentHash(127684332)
internal val Res.drawable.pack_for_battle: DrawableResource by lazy {
      DrawableResource("drawable:pack_for_battle", setOf(
        ResourceItem(setOf(), "${MD}drawable/pack_for_battle.xml", -1, -1),
      ))
    }

@ResourceContentHash(-394250958)
internal val Res.drawable.plus_one: DrawableResource by lazy {
      DrawableResource("drawable:plus_one", setOf(
        ResourceItem(setOf(), "${MD}drawable/plus_one.xml", -1, -1),
      ))
    }

@ResourceContentHash(1881559909)
internal val Res.drawable.slot_default_empty: DrawableResource by lazy {
      DrawableResource("drawable:slot_default_empty", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_default_empty.png", -1, -1),
      ))
    }

@ResourceContentHash(2087209464)
internal val Res.drawable.slot_drone: DrawableResource by lazy {
      DrawableResource("drawable:slot_drone", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_drone.png", -1, -1),
      ))
    }

@ResourceContentHash(-1210296687)
internal val Res.drawable.slot_high: DrawableResource by lazy {
      DrawableResource("drawable:slot_high", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_high.png", -1, -1),
      ))
    }

@ResourceContentHash(-864523308)
internal val Res.drawable.slot_high_thin: DrawableResource by lazy {
      // Each slot kind has a plain and a _thin variant backed by separate png files. They are
      // independent resources with distinct ids, not densities of one resource, since neither item
      // carries a qualifier to select it.
      DrawableResource("drawable:slot_high_thin", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_high_thin.png", -1, -1),
      ))
    }

@ResourceContentHash(284773187)
internal val Res.drawable.slot_low: DrawableResource by lazy {
      DrawableResource("drawable:slot_low", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_low.png", -1, -1),
      ))
    }

@ResourceContentHash(-1100389065)
internal val Res.drawable.slot_low_thin: DrawableResource by lazy {
      DrawableResource("drawable:slot_low_thin", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_low_thin.png", -1, -1),
      ))
    }

@ResourceContentHash(1478666045)
internal val Res.drawable.slot_medium: DrawableResource by lazy {
      DrawableResource("drawable:slot_medium", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_medium.png", -1, -1),
      ))
    }

@ResourceContentHash(577560740)
internal val Res.drawable.slot_medium_thin: DrawableResource by lazy {
      DrawableResource("drawable:slot_medium_thin", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_medium_thin.png", -1, -1),
      ))
    }

@ResourceContentHash(1694199924)
internal val Res.drawable.slot_rig: DrawableResource by lazy {
      DrawableResource("drawable:slot_rig", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_rig.png", -1, -1),
      ))
    }

@ResourceContentHash(-1624262334)
internal val Res.drawable.slot_rig_thin: DrawableResource by lazy {
      DrawableResource("drawable:slot_rig_thin", setOf(
        ResourceItem(setOf(), "${MD}drawable/slot_rig_thin.png", -1, -1),
      ))
    }

@ResourceContentHash(1902645329)
internal val Res.drawable.spoolup_cycles: DrawableResource by lazy {
      DrawableResource("drawable:spoolup_cycles", setOf(
        ResourceItem(setOf(), "${MD}drawable/spoolup_cycles.xml", -1, -1),
      ))
    }

@ResourceContentHash(-729021066)
internal val Res.drawable.tactical_mode_defense: DrawableResource by lazy {
      DrawableResource("drawable:tactical_mode_defense", setOf(
        ResourceItem(setOf(), "${MD}drawable/tactical_mode_defense.png", -1, -1),
      ))
    }

@ResourceContentHash(-445764756)
internal val Res.drawable.tactical_mode_primary: DrawableResource by lazy {
      // Within the tactical_mode group, primary, secondary and tertiary point at .xml files, while
      // defense, propulsion and sharpshooter point at .png files. The group therefore mixes vector
      // and raster sources.
      DrawableResource("drawable:tactical_mode_primary", setOf(
        ResourceItem(setOf(), "${MD}drawable/tactical_mode_primary.xml", -1, -1),
      ))
    }

@ResourceContentHash(-2038356045)
internal val Res.drawable.tactical_mode_propulsion: DrawableResource by lazy {
      DrawableResource("drawable:tactical_mode_propulsion", setOf(
        ResourceItem(setOf(), "${MD}drawable/tactical_mode_propulsion.png", -1, -1),
      ))
    }

@ResourceContentHash(632060067)
internal val Res.drawable.tactical_mode_secondary: DrawableResource by lazy {
      DrawableResource("drawable:tactical_mode_secondary", setOf(
        ResourceItem(setOf(), "${MD}drawable/tactical_mode_secondary.xml", -1, -1),
      ))
    }

@ResourceContentHash(233248736)
internal val Res.drawable.tactical_mode_sharpshooter: DrawableResource by lazy {
      DrawableResource("drawable:tactical_mode_sharpshooter", setOf(
        ResourceItem(setOf(), "${MD}drawable/tactical_mode_sharpshooter.png", -1, -1),
      ))
    }

@ResourceContentHash(-1698951496)
internal val Res.drawable.tactical_mode_tertiary: DrawableResource by lazy {
      DrawableResource("drawable:tactical_mode_tertiary", setOf(
        ResourceItem(setOf(), "${MD}drawable/tactical_mode_tertiary.xml", -1, -1),
      ))
    }

// Registers every drawable of this file under its resource name.
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Every put reads its property, which forces that lazy initializer, so after this call all 37
  // drawables exist. put replaces any earlier entry with the same key. A map that already holds
  // one of these names, for example "delete", ends up with this file's resource for it.
  map.put("add_to_cargo", Res.drawable.add_to_cargo)
  map.put("ag7", Res.drawable.ag7)
  map.put("atxxi", Res.drawable.atxxi)
  map.put("atxxii", Res.drawable.atxxii)
  map.put("copy_with_options", Res.drawable.copy_with_options)
  map.put("delete", Res.drawable.delete)
  map.put("dmg_em", Res.drawable.dmg_em)
  map.put("dmg_explosive", Res.drawable.dmg_explosive)
  map.put("dmg_kinetic", Res.drawable.dmg_kinetic)
  map.put("dmg_thermal", Res.drawable.dmg_thermal)
  map.put("doctrine", Res.drawable.doctrine)
  map.put("duplicate", Res.drawable.duplicate)
  map.put("item_active", Res.drawable.item_active)
  map.put("item_offline", Res.drawable.item_offline)
  map.put("item_online", Res.drawable.item_online)
  map.put("item_overloaded", Res.drawable.item_overloaded)
  map.put("minus_one", Res.drawable.minus_one)
  map.put("optimize", Res.drawable.optimize)
  // Keys are the bare names without the "drawable:" prefix used in the ids. A lookup with
  // "drawable:pack_for_battle" finds nothing in this map, while "pack_for_battle" does.
  map.put("pack_for_battle", Res.drawable.pack_for_battle)
  map.put("plus_one", Res.drawable.plus_one)
  map.put("slot_default_empty", Res.drawable.slot_default_empty)
  map.put("slot_drone", Res.drawable.slot_drone)
  map.put("slot_high", Res.drawable.slot_high)
  map.put("slot_high_thin", Res.drawable.slot_high_thin)
  map.put("slot_low", Res.drawable.slot_low)
  map.put("slot_low_thin", Res.drawable.slot_low_thin)
  map.put("slot_medium", Res.drawable.slot_medium)
  map.put("slot_medium_thin", Res.drawable.slot_medium_thin)
  map.put("slot_rig", Res.drawable.slot_rig)
  map.put("slot_rig_thin", Res.drawable.slot_rig_thin)
  map.put("spoolup_cycles", Res.drawable.spoolup_cycles)
  map.put("tactical_mode_defense", Res.drawable.tactical_mode_defense)
  map.put("tactical_mode_primary", Res.drawable.tactical_mode_primary)
  map.put("tactical_mode_propulsion", Res.drawable.tactical_mode_propulsion)
  map.put("tactical_mode_secondary", Res.drawable.tactical_mode_secondary)
  map.put("tactical_mode_sharpshooter", Res.drawable.tactical_mode_sharpshooter)
  // Keys are inserted in alphabetical order, matching the property order above. For a HashMap that
  // order has no effect, and for a LinkedHashMap it becomes the iteration order.
  map.put("tactical_mode_tertiary", Res.drawable.tactical_mode_tertiary)
}
