/*
 * Writes tokens into the shared Ref cell, overwriting any earlier value.
 */
package ixlavik.ui.settings

import kotlin.jvm.internal.Ref
import ixlavik.esi.EveSsoTokens

internal fun captureNewTokens(newTokens: Ref.ObjectRef<EveSsoTokens?>, tokens: EveSsoTokens) {
    newTokens.element = tokens
}
