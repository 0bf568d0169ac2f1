/*
 * Supplies CompositionCounters to a subtree. The default is null, so counting stays off unless
 * ProvideCompositionCounters wraps the content.
 */
@file:JvmName("CompositionCountersKt")

package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static, so swapping the instance recomposes all content beneath the provider.
 */
val LocalCompositionCounters = staticCompositionLocalOf<CompositionCounters?> { null }

@Composable
fun ProvideCompositionCounters(
    compositionCounters: CompositionCounters,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalCompositionCounters provides compositionCounters, content = content)
}
