/*
 * Acts as the entry point for packaged resources: readBytes and getUri add the same
 * composeResources directory to the front of a relative path before calling the library. The empty
 * nested objects are namespaces that extension properties such as drawable.window_icon attach to.
 */
package ixlavik.sharedapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ixlavik.sharedapp.generated.resources/$path")

  fun getUri(path: String): String = getResourceUri("composeResources/ixlavik.sharedapp.generated.resources/$path")

  internal object string

  internal object plurals

  internal object array

  internal object drawable

  internal object font
}
