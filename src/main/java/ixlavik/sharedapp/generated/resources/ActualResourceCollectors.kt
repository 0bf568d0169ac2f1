/*
 * Builds one lookup map per resource kind, from a resource's short name to its resource object,
 * and exposes each map as a read-only extension property on Res. The maps are filled inside lazy,
 * so the collectors run once, on first read, and every later read gets the same map.
 */
package ixlavik.sharedapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesLazy = lazy { 
  val map = mutableMapOf<String, DrawableResource>()
      // Only the drawable map has collectors; each one adds its own entries to the shared map
      // passed in.
      _collectCommonMainDrawable0Resources(map)
      // This runs second, so its put replaces any entry the common collector made under the same
      // key.
      _collectDesktopMainDrawable0Resources(map)
  map
}

@OptIn(InternalResourceApi::class)
private val allStringResourcesLazy = lazy { 
  // No collectors fill this map, so it stays empty, and lookups in it return null rather than
  // failing; the same holds for the other empty maps below.
  val map = mutableMapOf<String, StringResource>() 
  map
}

@OptIn(InternalResourceApi::class)
private val allStringArrayResourcesLazy = lazy { 
  val map = mutableMapOf<String, StringArrayResource>() 
  map
}

@OptIn(InternalResourceApi::class)
private val allPluralStringResourcesLazy = lazy { 
  val map = mutableMapOf<String, PluralStringResource>() 
  map
}

@OptIn(InternalResourceApi::class)
private val allFontResourcesLazy = lazy { 
  val map = mutableMapOf<String, FontResource>() 
  map
}

/**
 * The lazy value is a MutableMap but is declared as Map, so callers get a read-only type for the
 * same instance.
 */
@get:OptIn(InternalResourceApi::class)
@InternalResourceApi
val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

@get:OptIn(InternalResourceApi::class)
@InternalResourceApi
val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

@get:OptIn(InternalResourceApi::class)
@InternalResourceApi
val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy

@get:OptIn(InternalResourceApi::class)
@InternalResourceApi
val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy

@get:OptIn(InternalResourceApi::class)
@InternalResourceApi
val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy
