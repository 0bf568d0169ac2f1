/*
 * Adds a helper for closing dropdown menus, and a wrapper that puts an extra window exception
 * handler in front of the handler factory already provided. Nested content then reports each error
 * to both handlers.
 */
@file:OptIn(ExperimentalMaterialApi::class, ExperimentalComposeUiApi::class)

package ixlavik.utils

import androidx.compose.material.DropdownMenuState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory

/**
 * Each read returns a new lambda that sets the status to Closed when it is invoked, so it can be
 * passed as a plain callback.
 */
val DropdownMenuState.closeFunction: () -> Unit
    get() = {
        status = DropdownMenuState.Status.Closed
    }

@Composable
fun ProvideAdditionalWindowExceptionHandler(
    handler: WindowExceptionHandler,
    content: @Composable () -> Unit,
) {
    val nextHandlerFactory = LocalWindowExceptionHandlerFactory.current
    // Read through updated state, so the remembered factory calls the latest handler without being
    // rebuilt when the handler changes.
    val currentHandler by rememberUpdatedState(handler)

    // Reports to the given handler first, then to the one provided further up
    val factory = remember(nextHandlerFactory) {
        WindowExceptionHandlerFactory { window ->
            val nextHandler = nextHandlerFactory.exceptionHandler(window)
            WindowExceptionHandler { exception ->
                currentHandler.onException(exception)
                nextHandler.onException(exception)
            }
        }
    }

    CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides factory) {
        content()
    }
}
