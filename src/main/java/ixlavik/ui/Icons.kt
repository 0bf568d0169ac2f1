/*
 * Turns named actions and objects into icon composables, so every screen can draw the same picture
 * for the same action. Most functions in Icons pass their picture to one of two private helpers.
 * Vector takes an image vector and tints it with the current content colour. Drawable takes a
 * bundled drawable resource and paints it in its own colours. The vectors come from the Material
 * outlined set or from the single-path shapes at the end of the file, which placeholder builds on
 * a 24 by 24 grid using rect. Item types get no picture, only a tile whose colour is derived from
 * the item id.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import eve.data.EveItemType
import ixlavik.sharedapp.generated.resources.Res
import ixlavik.sharedapp.generated.resources.add_to_cargo
import ixlavik.sharedapp.generated.resources.copy_with_options
import ixlavik.sharedapp.generated.resources.delete
import ixlavik.sharedapp.generated.resources.doctrine
import ixlavik.sharedapp.generated.resources.duplicate
import ixlavik.sharedapp.generated.resources.item_offline
import ixlavik.sharedapp.generated.resources.item_online
import ixlavik.sharedapp.generated.resources.minus_one
import ixlavik.sharedapp.generated.resources.optimize
import ixlavik.sharedapp.generated.resources.pack_for_battle
import ixlavik.sharedapp.generated.resources.plus_one
import ixlavik.sharedapp.generated.resources.slot_drone
import ixlavik.sharedapp.generated.resources.spoolup_cycles
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import androidx.compose.material.icons.Icons as MaterialIcons

/**
 * The program's icons. Each is a Material icon where one fits the name, one of the drawables the
 * resource accessors name (drawn in its own colours), or a plain single-shape placeholder.
 */
object Icons {

    /**
     * The icon set the program's own `Icons.style.X` references (checkmarks, dropdown arrows) read.
     */
    val style = MaterialIcons.Outlined

    /**
     * Kept as a plain ImageVector rather than a composable, so it can be read outside composition
     * or handed to components that take a vector themselves.
     */
    val menuImageVector: ImageVector = MaterialIcons.Outlined.Menu

    /**
     * Vector-backed icons like this one pass no tint, so they follow the surrounding content
     * colour and alpha and change with the light or dark palette.
     */
    @Composable fun Add(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Add, modifier, contentDescription)

    @Composable fun AddTag(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.AddCircle, modifier, contentDescription)

    /**
     * Drawable-backed icons like this one keep the colours painted into the resource, because
     * Drawable turns tinting off; they do not follow the content colour.
     */
    @Composable fun AddToCargo(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.add_to_cargo, modifier, contentDescription)

    @Composable fun AdaptationCycles(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Refresh, modifier, contentDescription)

    @Composable fun ApplyCrossFitFriendlyEffects(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Favorite, modifier, contentDescription)

    @Composable fun Close(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Close, modifier, contentDescription)

    /**
     * Draws CopyPlaceholder, a shape defined at the end of this file rather than a Material icon,
     * yet tinted like any other vector.
     */
    @Composable fun Copy(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(CopyPlaceholder, modifier, contentDescription)

    @Composable fun CopyWithOptions(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.copy_with_options, modifier, contentDescription)

    @Composable fun Cut(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(CutPlaceholder, modifier, contentDescription)

    @Composable fun Delete(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.delete, modifier, contentDescription)

    @Composable fun DisableAll(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Clear, modifier, contentDescription)

    @Composable fun DroneSlot(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.slot_drone, modifier, contentDescription)

    @Composable fun Duplicate(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.duplicate, modifier, contentDescription)

    @Composable fun Edit(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Edit, modifier, contentDescription)

    @Composable fun EditMutation(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Build, modifier, contentDescription)

    @Composable fun EnableAll(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.CheckCircle, modifier, contentDescription)

    @Composable fun EveItemInfo(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Info, modifier, contentDescription)

    /**
     * GraphIcon reuses this function, so changing the shape here changes both.
     */
    @Composable fun Graphs(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(GraphsPlaceholder, modifier, contentDescription)

    @Composable fun Hashtag(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(HashtagPlaceholder, modifier, contentDescription)

    @Composable fun ImportFromFile(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(ImportPlaceholder, modifier, contentDescription)

    @Composable fun ImportFromPyfa(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(ImportFromPyfaPlaceholder, modifier, contentDescription)

    @Composable fun LoadCharges(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(LoadChargesPlaceholder, modifier, contentDescription)

    @Composable fun MinusOne(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.minus_one, modifier, contentDescription)

    @Composable fun MoveDown(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.KeyboardArrowDown, modifier, contentDescription)

    @Composable fun MoveUp(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.KeyboardArrowUp, modifier, contentDescription)

    /**
     * The AutoMirrored variant is flipped horizontally when the layout direction is right-to-left.
     */
    @Composable fun OpenInNew(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.AutoMirrored.Outlined.ExitToApp, modifier, contentDescription)

    @Composable fun OptimizeFit(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.optimize, modifier, contentDescription)

    @Composable fun PackForBattle(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.pack_for_battle, modifier, contentDescription)

    @Composable fun Paste(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(PastePlaceholder, modifier, contentDescription)

    @Composable fun PlusOne(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.plus_one, modifier, contentDescription)

    @Composable fun Prices(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.ShoppingCart, modifier, contentDescription)

    @Composable fun PushPin(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Place, modifier, contentDescription)

    @Composable fun Remove(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(RemovePlaceholder, modifier, contentDescription)

    @Composable fun RevertMutation(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.AutoMirrored.Outlined.ArrowBack, modifier, contentDescription)

    @Composable fun Search(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Search, modifier, contentDescription)

    @Composable fun Share(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Vector(MaterialIcons.Outlined.Share, modifier, contentDescription)

    @Composable fun SpoolupCycles(modifier: Modifier = Modifier, contentDescription: String? = null) =
        Drawable(Res.drawable.spoolup_cycles, modifier, contentDescription)

    /**
     * Whether a module, implant or booster is switched on.
     */
    @Composable fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) =
        Drawable(if (enabled) Res.drawable.item_online else Res.drawable.item_offline, modifier, null)

    /**
     * The picture of an item type. The game's art is not shipped, so each type gets a rounded tile
     * in a colour of its own.
     */
    @Composable fun EveItemType(type: EveItemType, modifier: Modifier = Modifier) {
        // remember keyed on type recomputes the colour only when a different item type is passed.
        // The id times 137, modulo 360, gives the hue in degrees. For an id of 3, 3 × 137 = 411
        // and 411 % 360 = 51, so the tile has hue 51. Ids 360 apart share a hue. Saturation and
        // value are fixed, so tiles differ only in hue.
        val color = remember(type) { Color.hsv(((type.itemId * 137) % 360).toFloat(), 0.45f, 0.75f) }
        // The box has no content, so defaultMinSize keeps it at least 16 dp square when the caller
        // sets no size. Padding comes before background, which leaves a 1 dp gap around the tile.
        Box(
            modifier
                .defaultMinSize(16.dp, 16.dp)
                .padding(1.dp)
                .background(color, IxlavikTheme.shapes.smallCorners)
        )
    }

    /**
     * Icon with no explicit tint uses the current content colour at the current content alpha, so
     * the fill colour stored in the vector does not show.
     */
    @Composable
    private fun Vector(imageVector: ImageVector, modifier: Modifier, contentDescription: String?) =
        Icon(imageVector, contentDescription, modifier)

    /**
     * painterResource loads the drawable through the generated resource accessors;
     * Color.Unspecified disables tinting so the picture keeps its colours.
     */
    @Composable
    private fun Drawable(resource: DrawableResource, modifier: Modifier, contentDescription: String?) =
        Icon(painterResource(resource), contentDescription, modifier, tint = Color.Unspecified)
}

/**
 * Icons.Drawable is private to the object, so this icon builds the same untinted Icon directly,
 * with a fixed content description.
 */
@Composable fun DoctrineIcon(modifier: Modifier) =
    Icon(painterResource(Res.drawable.doctrine), "Doctrines", modifier, tint = Color.Unspecified)

/**
 * Unlike the other top-level icons, this one goes through Icons.Graphs, so it draws
 * GraphsPlaceholder with the content-colour tint.
 */
@Composable fun GraphIcon(modifier: Modifier) = Icons.Graphs(modifier, "Graphs")

/**
 * The top-level icons carry fixed content descriptions, while the functions in Icons default to
 * none and leave it to the caller.
 */
@Composable fun TreeIcon(modifier: Modifier) = Icon(MaterialIcons.AutoMirrored.Outlined.List, "Market Tree", modifier)

@Composable fun SettingsIcon(modifier: Modifier) = Icon(MaterialIcons.Outlined.Settings, "Settings", modifier)

@Composable fun TrophyIcon(modifier: Modifier) = Icon(MaterialIcons.Outlined.Star, "Tournaments", modifier)

/**
 * A one-shape placeholder icon, drawn in the current content colour.
 */
private fun placeholder(name: String, shape: PathBuilder.() -> Unit) =
    materialIcon("Ixlavik.$name") { materialPath(pathBuilder = shape) }

/**
 * Traces a rectangle clockwise from its top-left corner: right, down, back to the left edge, then
 * close. Every rect winds the same way, so under the path's non-zero fill rule overlapping
 * rectangles, such as the crossing bars of HashtagPlaceholder, stay filled instead of cancelling
 * out.
 */
private fun PathBuilder.rect(left: Float, top: Float, right: Float, bottom: Float) {
    moveTo(left, top)
    horizontalLineTo(right)
    verticalLineTo(bottom)
    horizontalLineTo(left)
    close()
}

/**
 * Coordinates are in the 24 by 24 viewport that materialIcon sets up. The shape is a 12 by 12
 * front sheet at the lower left, plus only the top and right edges of a sheet behind it; those
 * edges overlap at 18..20 by 4..6.
 */
private val CopyPlaceholder = placeholder("Copy") { rect(4f, 8f, 16f, 20f); rect(8f, 4f, 20f, 6f); rect(18f, 4f, 20f, 16f) }
/**
 * One closed outline with a peak at the top centre, feet at both bottom corners and a notch rising
 * to y 16 between them.
 */
private val CutPlaceholder = placeholder("Cut") { moveTo(12f, 3f); lineTo(20f, 21f); lineTo(12f, 16f); lineTo(4f, 21f); close() }
/**
 * A board from y 5 to 21, with a narrower clip from y 3 to 7 straddling its top edge.
 */
private val PastePlaceholder = placeholder("Paste") { rect(5f, 5f, 19f, 21f); rect(9f, 3f, 15f, 7f) }
/**
 * Three bars, each 4 units wide, on a common baseline at y 20, rising to y 13, 8 and 4 from left
 * to right.
 */
private val GraphsPlaceholder = placeholder("Graphs") { rect(4f, 13f, 8f, 20f); rect(10f, 8f, 14f, 20f); rect(16f, 4f, 20f, 20f) }
private val HashtagPlaceholder = placeholder("Hashtag") { rect(8f, 3f, 10f, 21f); rect(14f, 3f, 16f, 21f); rect(4f, 8f, 20f, 10f); rect(4f, 14f, 20f, 16f) }
/**
 * A shaft from y 3 to 12, an arrowhead whose tip reaches y 19, and a bar from y 19 to 21 that the
 * tip touches.
 */
private val ImportPlaceholder = placeholder("Import") { rect(10f, 3f, 14f, 12f); moveTo(6f, 12f); lineTo(18f, 12f); lineTo(12f, 19f); close(); rect(4f, 19f, 20f, 21f) }
/**
 * One triangle with its base along y 4 and its point at the bottom centre.
 */
private val ImportFromPyfaPlaceholder = placeholder("ImportFromPyfa") { moveTo(4f, 4f); lineTo(20f, 4f); lineTo(12f, 20f); close() }
/**
 * Two columns from y 9 to 21, each capped by a triangle whose point reaches y 4 above the column's
 * centre.
 */
private val LoadChargesPlaceholder = placeholder("LoadCharges") { rect(6f, 9f, 10f, 21f); rect(14f, 9f, 18f, 21f); moveTo(6f, 9f); lineTo(8f, 4f); lineTo(10f, 9f); close(); moveTo(14f, 9f); lineTo(16f, 4f); lineTo(18f, 9f); close() }
/**
 * A single bar 14 units long and 2 thick, centred vertically.
 */
private val RemovePlaceholder = placeholder("Remove") { rect(5f, 11f, 19f, 13f) }
