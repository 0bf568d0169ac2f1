/*
 * Draws underlined link text in the Material primary colour. UrlText builds on ClickableText: its
 * click action opens a URL through the platform's URI handler.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextDecoration

/**
 * Text drawn as a link, which runs [onClick] when clicked.
 */
@Composable
fun ClickableText(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The hand pointer on hover and the underline mark the text as a link. The colour comes from
    // MaterialTheme, not from IxlavikTheme.
    Text(
        text = text,
        modifier = modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick),
        color = MaterialTheme.colors.primary,
        textDecoration = TextDecoration.Underline,
    )
}

/**
 * A link that opens [url] in the browser.
 */
@Composable
fun UrlText(text: String, url: String, modifier: Modifier = Modifier) {
    // The handler is a composition local, so it is read here during composition; the click lambda
    // only captures it for later use.
    val uriHandler = LocalUriHandler.current
    ClickableText(text, onClick = { uriHandler.openUri(url) }, modifier)
}
