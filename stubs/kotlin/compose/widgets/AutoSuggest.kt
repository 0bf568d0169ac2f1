// Stand-in for the UI helper library's auto-suggest text field (`compose.widgets`:
// AutoSuggestTextField, SuggestionChosenAction, DefaultTextItemContent), which no registry serves.
// Built on Compose's Popup, LazyColumn and key events; the text field itself is drawn by the caller.
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import compose.input.KeyShortcut

/** How a suggestion was chosen. */
sealed interface SuggestionChosenAction {
    /** With the key combination [shortcut] (the one alternative of the field's shortcut that was pressed). */
    data class KeyPressed(val shortcut: KeyShortcut) : SuggestionChosenAction

    /** By clicking it. */
    data object Clicked : SuggestionChosenAction
}

/** The default suggestion row: just the text. */
@Composable
fun DefaultTextItemContent(text: String) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Below the field's bounds grown by [padding]; above them when there is no room below. */
private class SuggestionsPositionProvider(private val padding: DpRect, private val density: Density) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = with(density) {
        val x = anchorBounds.left - padding.left.roundToPx()
        val below = anchorBounds.bottom + padding.bottom.roundToPx()
        val above = anchorBounds.top - padding.top.roundToPx() - popupContentSize.height
        IntOffset(x, if (below + popupContentSize.height <= windowSize.height || above < 0) below else above)
    }
}

/**
 * A text field offering the results of [autoSuggest] for its text in a popup. Up and Down move
 * through them; [chooseShortcut] or a click chooses one, which [onBeforeItemChosen] may veto; the
 * chosen item's [itemToString] becomes the text.
 */
@Composable
private fun <T : Any> AutoSuggestField(
    modifier: Modifier,
    initialText: String,
    autoSuggest: suspend (String) -> List<T>?,
    itemToString: (T) -> String,
    onTextChange: (String) -> Unit,
    inputTransform: (String) -> String,
    onBeforeItemChosen: (T) -> Boolean,
    onItemChosen: (T, SuggestionChosenAction) -> Unit,
    chooseShortcut: KeyShortcut,
    anchorPadding: DpRect,
    surroundSuggestions: @Composable (List<T>?, @Composable (Modifier) -> Unit) -> Unit,
    suggestionModifier: (T) -> Modifier,
    suggestedItemContent: @Composable RowScope.(T, String) -> Unit,
    textField: @Composable (TextFieldValue, (TextFieldValue) -> Unit, Modifier) -> Unit,
) {
    var fieldValue by remember { mutableStateOf(TextFieldValue(initialText, TextRange(initialText.length))) }
    var showSuggestions by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<T>?>(null) }
    var selectedIndex by remember { mutableIntStateOf(0) }
    var fieldWidth by remember { mutableIntStateOf(0) }

    LaunchedEffect(fieldValue.text) {
        if (showSuggestions) {
            suggestions = autoSuggest(inputTransform(fieldValue.text))
            selectedIndex = 0
        }
    }

    fun choose(item: T, action: SuggestionChosenAction) {
        if (!onBeforeItemChosen(item)) return
        val text = itemToString(item)
        showSuggestions = false
        fieldValue = TextFieldValue(text, TextRange(text.length))
        onTextChange(text)
        onItemChosen(item, action)
    }

    val keyModifier = Modifier.onPreviewKeyEvent { event ->
        val current = suggestions?.takeIf { showSuggestions && it.isNotEmpty() } ?: return@onPreviewKeyEvent false
        val isKeyDown = event.type == KeyEventType.KeyDown
        when {
            event.key == Key.DirectionDown -> { if (isKeyDown) selectedIndex = (selectedIndex + 1).coerceAtMost(current.lastIndex); true }
            event.key == Key.DirectionUp -> { if (isKeyDown) selectedIndex = (selectedIndex - 1).coerceAtLeast(0); true }
            chooseShortcut matches event -> {
                if (isKeyDown) current.getOrNull(selectedIndex)?.let { choose(it, SuggestionChosenAction.KeyPressed(chooseShortcut.alternativeMatching(event))) }
                true
            }
            else -> false
        }
    }

    Box(modifier) {
        textField(
            fieldValue,
            { newValue ->
                val textChanged = newValue.text != fieldValue.text
                fieldValue = newValue
                if (textChanged) {
                    showSuggestions = true
                    onTextChange(newValue.text)
                }
            },
            Modifier.fillMaxWidth().onSizeChanged { fieldWidth = it.width }.then(keyModifier),
        )
        if (showSuggestions) {
            val density = LocalDensity.current
            Popup(
                popupPositionProvider = remember(anchorPadding, density) { SuggestionsPositionProvider(anchorPadding, density) },
                onDismissRequest = { showSuggestions = false },
                properties = PopupProperties(focusable = false),
            ) {
                val width = with(density) { fieldWidth.toDp() } + anchorPadding.left + anchorPadding.right
                Surface(Modifier.width(width), elevation = 8.dp) {
                    surroundSuggestions(suggestions) { menuModifier ->
                        val items = suggestions.orEmpty()
                        val listState = rememberLazyListState()
                        LaunchedEffect(selectedIndex) {
                            val visible = listState.layoutInfo.visibleItemsInfo
                            if (visible.isNotEmpty() && selectedIndex !in visible.first().index..visible.last().index)
                                listState.scrollToItem(if (selectedIndex < visible.first().index) selectedIndex else selectedIndex - visible.size + 1)
                        }
                        LazyColumn(menuModifier.fillMaxWidth(), state = listState) {
                            items(items.size) { index ->
                                val item = items[index]
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .then(suggestionModifier(item))
                                        .background(if (index == selectedIndex) MaterialTheme.colors.primary.copy(alpha = 0.15f) else MaterialTheme.colors.surface.copy(alpha = 0f))
                                        .clickable { choose(item, SuggestionChosenAction.Clicked) }
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    suggestedItemContent(item, itemToString(item))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A field for picking an item by name: it shows [initialItem]'s name, reports each text through
 * [onInput], offers [autoSuggest]'s items (each row drawn by [suggestedItemContent] with the
 * [suggestionRenderer] modifier, or [noSuggestionsContent] when there are none), and [submitAction]
 * or a click chooses one.
 */
@Composable
fun <T : Any> AutoSuggestTextField(
    modifier: Modifier = Modifier,
    initialItem: T?,
    autoSuggest: suspend (String) -> List<T>,
    display: (T) -> String,
    onInput: (String) -> Unit,
    onSuggestionChosen: (T, SuggestionChosenAction) -> Unit,
    submitAction: KeyShortcut,
    suggestedItemContent: @Composable (T) -> Unit,
    noSuggestionsContent: @Composable () -> Unit,
    suggestionRenderer: (T) -> Modifier,
    textFieldProvider: @Composable (TextFieldValue, (TextFieldValue) -> Unit, Modifier) -> Unit,
) {
    AutoSuggestField(
        modifier = modifier,
        initialText = initialItem?.let(display).orEmpty(),
        autoSuggest = autoSuggest,
        itemToString = display,
        onTextChange = onInput,
        inputTransform = { it },
        onBeforeItemChosen = { true },
        onItemChosen = onSuggestionChosen,
        chooseShortcut = submitAction,
        anchorPadding = DpRect(0.dp, 0.dp, 0.dp, 0.dp),
        surroundSuggestions = { suggestions, dropdownMenu ->
            if (suggestions?.isEmpty() == true) noSuggestionsContent() else dropdownMenu(Modifier.heightIn(max = 250.dp))
        },
        suggestionModifier = suggestionRenderer,
        suggestedItemContent = { item, _ -> suggestedItemContent(item) },
        textField = textFieldProvider,
    )
}

/**
 * A field whose text, drawn by [inputFieldContent], is looked up with [autoSuggest] (after
 * [autoSuggestInputTransform]); the results show in a popup [anchorPadding] away from the field,
 * wrapped by [surroundSuggestionsWithBox] (which gets null before the first result). A click or
 * [onItemChosenShortcut] chooses one, unless [onBeforeItemChosen] vetoes it.
 */
@Composable
fun <P : Any> AutoSuggestTextField(
    modifier: Modifier = Modifier,
    autoSuggest: suspend (String) -> List<P>?,
    autoSuggestItemToString: ((P) -> String)? = null,
    onValueChange: ((String) -> Unit)? = null,
    autoSuggestInputTransform: ((String) -> String)? = null,
    onBeforeItemChosen: ((P) -> Boolean)? = null,
    onItemChosen: (P, SuggestionChosenAction) -> Unit,
    onItemChosenShortcut: KeyShortcut,
    anchorPadding: DpRect = DpRect(0.dp, 0.dp, 0.dp, 0.dp),
    surroundSuggestionsWithBox: @Composable (List<P>?, @Composable (Modifier) -> Unit) -> Unit = { _, menu -> menu(Modifier) },
    suggestedItemContent: @Composable RowScope.(P, String) -> Unit = { _, text -> DefaultTextItemContent(text) },
    inputFieldContent: @Composable (TextFieldValue, (TextFieldValue) -> Unit, Modifier) -> Unit,
) {
    AutoSuggestField(
        modifier = modifier,
        initialText = "",
        autoSuggest = autoSuggest,
        itemToString = autoSuggestItemToString ?: { it.toString() },
        onTextChange = onValueChange ?: {},
        inputTransform = autoSuggestInputTransform ?: { it },
        onBeforeItemChosen = onBeforeItemChosen ?: { true },
        onItemChosen = onItemChosen,
        chooseShortcut = onItemChosenShortcut,
        anchorPadding = anchorPadding,
        surroundSuggestions = surroundSuggestionsWithBox,
        suggestionModifier = { Modifier },
        suggestedItemContent = suggestedItemContent,
        textField = inputFieldContent,
    )
}
