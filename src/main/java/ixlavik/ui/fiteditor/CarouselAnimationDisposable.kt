/*
 * Composable effect keyed on Unit that clears shouldRunCarouselAnimation when it leaves the
 * composition.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
fun CarouselAnimationDisposable() = DisposableEffect(Unit){

    onDispose {
        shouldRunCarouselAnimation = false
    }
}
