/*
 * A Compose State whose value is fixed at construction and never changes.
 */
package ixlavik.utils

import androidx.compose.runtime.State

data class ImmutableState<out T>(
    override val value: T
): State<T>
