// Stand-in for the UI helper library's lists and scrolling (`compose.widgets`: LazyColumnExt,
// ContentWithScrollbar, ScrollShadow), which no registry serves. Built on Compose's LazyColumn,
// ScrollState and desktop VerticalScrollbar.
package compose.widgets

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import compose.utils.LocalIsSelected

/** Shadows along the top and/or bottom edges of the box, where there is more to scroll to. */
@Composable
private fun BoxScope.EdgeShadows(showTop: Boolean, showBottom: Boolean) {
    val color = MaterialTheme.colors.onSurface.copy(alpha = 0.15f)
    Box(
        Modifier.matchParentSize().zIndex(1f).drawBehind {
            val height = 6.dp.toPx().coerceAtMost(size.height / 2)
            if (showTop) drawRect(Brush.verticalGradient(listOf(color, Color.Transparent), 0f, height), size = Size(size.width, height))
            if (showBottom) drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, color), size.height - height, size.height),
                topLeft = Offset(0f, size.height - height),
                size = Size(size.width, height),
            )
        }
    )
}

/** Shadows over the box's top ([top]) and bottom ([bottom]) edges while [scrollState] can scroll that way. */
@Composable
fun BoxScope.ScrollShadow(scrollState: ScrollState, top: Boolean, bottom: Boolean) {
    EdgeShadows(top && scrollState.value > 0, bottom && scrollState.value < scrollState.maxValue)
}

/** The content of a [ContentWithScrollbar], with the [scrollState] its scrollbar shows. */
interface ContentWithScrollbarScope : BoxScope {
    val scrollState: ScrollState
}

private class ContentWithScrollbarScopeImpl(boxScope: BoxScope, override val scrollState: ScrollState) :
    ContentWithScrollbarScope, BoxScope by boxScope

/** [content] with a vertical scrollbar over its end edge, bound to the scope's [ContentWithScrollbarScope.scrollState]. */
@Composable
fun ContentWithScrollbar(content: @Composable ContentWithScrollbarScope.() -> Unit) {
    val scrollState = rememberScrollState()
    Box {
        ContentWithScrollbarScopeImpl(this, scrollState).content()
        Box(Modifier.matchParentSize()) {
            VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

@Composable
private fun SelectableItem(selectionModel: SingleItemSelectionModel, index: Int, content: @Composable () -> Unit) {
    val isSelected = selectionModel.selectedIndex == index
    val selectionColor = MaterialTheme.colors.primary.copy(alpha = 0.15f)
    CompositionLocalProvider(LocalIsSelected provides isSelected) {
        Box(
            Modifier
                .fillMaxWidth()
                .pointerInput(selectionModel, index) {
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        selectionModel.selectIndex(index)
                    }
                }
                .drawWithContent {
                    drawContent()
                    if (isSelected) drawRect(selectionColor)
                }
        ) { content() }
    }
}

/** Wraps each item so that it is selected by a press and shown (and told) as selected. */
private class SelectableItemsScope(
    private val scope: LazyListScope,
    private val selectionModel: SingleItemSelectionModel,
) : LazyListScope by scope {
    override fun items(
        count: Int,
        key: ((Int) -> Any)?,
        contentType: (Int) -> Any?,
        itemContent: @Composable LazyItemScope.(Int) -> Unit,
    ) {
        val selectionModel = selectionModel
        scope.items(count, key, contentType) { index -> SelectableItem(selectionModel, index) { itemContent(index) } }
    }
}

/**
 * A lazy column driven by [state] whose items are selected with [selectionModel]; the selected item
 * is highlighted and scrolled into view, and with [showScrollShadow] the scrolled edges get shadows.
 */
@Composable
fun LazyColumnExt(
    modifier: Modifier = Modifier,
    state: LazyListState,
    selectionModel: SingleItemSelectionModel,
    showScrollShadow: Boolean = false,
    content: LazyListScope.() -> Unit,
) {
    val selectedIndex = selectionModel.selectedIndex
    LaunchedEffect(selectedIndex) {
        val visible = state.layoutInfo.visibleItemsInfo
        if (selectedIndex != null && visible.none { it.index == selectedIndex && it.offset >= 0 && it.offset + it.size <= state.layoutInfo.viewportEndOffset })
            state.animateScrollToItem(selectedIndex)
    }
    Box(modifier) {
        LazyColumn(Modifier.matchParentSize(), state) {
            SelectableItemsScope(this, selectionModel).content()
        }
        if (showScrollShadow) EdgeShadows(state.canScrollBackward, state.canScrollForward)
    }
}
