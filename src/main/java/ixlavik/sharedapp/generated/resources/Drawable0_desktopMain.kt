/*
 * Declares the desktop window_icon drawable, created lazily with a single PNG item under the MD
 * path prefix. A collector then registers it into a map that the caller supplies.
 */
package ixlavik.sharedapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/ixlavik.sharedapp.generated.resources/"

@delegate:ResourceContentHash(241463245)
internal val Res.drawable.window_icon: DrawableResource by lazy { DrawableResource(
  id = "drawable:window_icon",
  items = setOf(
    ResourceItem(setOf(), "${MD}drawable/window_icon.png", -1, -1),
  )
) }

@InternalResourceApi
internal fun _collectDesktopMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map key is the short name, without the "drawable:" prefix that the id carries.
  map.put("window_icon", Res.drawable.window_icon)
}
