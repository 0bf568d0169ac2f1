/*
 * Lets the user browse skill sets, add, rename, delete and make them default, and edit the levels
 * of sets that aren't built-in. SkillSetsPane splits the user sets into character and custom
 * sections and keeps the selection in a remembered SkillSetSelectionModel. It also holds three
 * pieces of state: the progress of obtaining a character's skills, the name dialog and the set
 * waiting for delete confirmation. Changes to skill sets and settings run in coroutines of the
 * composition's scope. Adding or updating a character goes through obtainCharacterSkills, which
 * signs in, reads the skills on the IO dispatcher, stores them and reports each step.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import compose.widgets.DropdownField
import eve.data.types.SkillType
import eve.esi.models.GetCharactersCharacterIdSkillsOk
import eve.esi.sso.EveSso
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ixlavik.BuiltInSkillSets
import ixlavik.IxlavikContext
import ixlavik.SkillSetHandle
import ixlavik.esi.EsiAuthScope
import ixlavik.esi.EsiScopes
import ixlavik.esi.EveSsoTokens
import ixlavik.esi.getCharacterSkills
import ixlavik.esi.skillsApi
import ixlavik.isBuiltInSkillSet
import ixlavik.isCharacterSkillSet
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.FlatButtonWithText
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.SingleLineText
import ixlavik.ui.base
import ixlavik.ui.edgeMargins
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.ConfirmationDialog
import ixlavik.ui.widgets.InnerDialog

/**
 * The levels of every skill of the game data for this character; skills the character has not
 * trained are at level 0.
 */
internal fun GetCharactersCharacterIdSkillsOk.skillTypesAndLevels(): Collection<Pair<SkillType, Int>> {
    // associate keeps the last level when a skill id appears twice.
    val levelBySkillId = skills.associate { it.skillId to it.activeSkillLevel }
    // Only the game data's skill types are iterated, so skills it doesn't list are dropped; for
    // example, a character with just skill X at level 3 yields X at 3 and every other skill type
    // at 0.
    return IxlavikContext.eveData.skillTypes.map { it to (levelBySkillId[it.itemId] ?: 0) }
}

/**
 * The skill sets: built-in, character and custom ones, listed in that order, and the levels of the
 * selected one.
 */
@Composable
internal fun SkillSetsPane() {
    val skillSets = IxlavikContext.skillSets
    // Runs on every composition: user sets with isCharacterSkillSet go to the Characters section,
    // and all other user sets go to Custom.
    val characterSkillSets = skillSets.userHandles.filter { it.isCharacterSkillSet }
    val customSkillSets = skillSets.userHandles.filter { !it.isCharacterSkillSet }
    // Remembered once, with the default set selected at first; later compositions only refresh its
    // lists.
    val selectionModel = remember {
        SkillSetSelectionModel(skillSets.builtInHandles, characterSkillSets, customSkillSets).also {
            it.select(skillSets.default)
        }
    }
    // An added skill set is appended to its section, and the model then selects it; the model gets
    // the current lists before the selected set is read below
    selectionModel.characterSkillSets = characterSkillSets
    selectionModel.customSkillSets = customSkillSets
    val coroutineScope = rememberCoroutineScope()
    // Null until a character is first added or updated; after that it holds the last reported step
    // or error, shown above the selected set.
    var progress: SkillObtainingProgress? by remember { mutableStateOf(null) }
    // Non-null while the name dialog is open, and tells whether the dialog adds a set or renames
    // one.
    var nameDialogFor: SkillSetNameDialogKind? by remember { mutableStateOf(null) }
    // The set whose deletion awaits confirmation; null while no confirmation dialog is shown.
    var deletedSkillSet: SkillSetHandle? by remember { mutableStateOf(null) }
    // Null when nothing is selected, and then the right column shows only the progress.
    val selected = selectionModel.selected

    Row(Modifier.padding(IxlavikTheme.spacing.edgeMargins)) {
        Column(
            modifier = Modifier.width(240.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        ) {
            // Each section header also takes a row index, as SkillSetList counts it.
            SkillSetList(
                sections = listOf(
                    "Built-in" to skillSets.builtInHandles,
                    "Characters" to characterSkillSets,
                    "Custom" to customSkillSets,
                ),
                selectionModel = selectionModel,
                modifier = Modifier.weight(1f),
            )
            // Passes null as the set to update, so the character's skills go into a new character
            // skill set.
            IxlavikTheme.RaisedButtonWithText(
                text = "Add Character",
                modifier = Modifier.fillMaxWidth(),
                onClick = { coroutineScope.obtainCharacterSkills(null) { progress = it } },
            )
            // The new set starts from the selected set's levels, or from the default set's levels
            // when nothing is selected.
            IxlavikTheme.RaisedButtonWithText(
                text = "Add Custom Skill Set",
                modifier = Modifier.fillMaxWidth(),
                onClick = { nameDialogFor = SkillSetNameDialogKind.Add(selected ?: skillSets.default) },
            )
        }
        Column(
            modifier = Modifier.weight(1f).padding(start = IxlavikTheme.spacing.larger),
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
        ) {
            progress?.let { ObtainingProgressText(it) }
            if (selected != null) {
                // Update from Game writes into the selected set instead of creating a new one.
                SkillSetActions(
                    skillSet = selected,
                    onUpdateCharacter = { coroutineScope.obtainCharacterSkills(selected) { progress = it } },
                    onRename = { nameDialogFor = SkillSetNameDialogKind.Rename(selected) },
                    onDelete = { deletedSkillSet = selected },
                )
                // Takes the remaining height, so the skill list scrolls inside the pane.
                SkillLevels(selected, Modifier.weight(1f))
            }
        }
    }

    nameDialogFor?.let { kind ->
        SkillSetNameDialog(
            kind = kind,
            onConfirm = { name, template ->
                coroutineScope.launch {
                    // Confirming either adds a set copied from the chosen template or renames the
                    // dialog's set; the name arrives already trimmed.
                    when (kind) {
                        is SkillSetNameDialogKind.Add -> addSkillSet(name, template)
                        is SkillSetNameDialogKind.Rename -> skillSets.setName(kind.skillSet, name)
                    }
                }
            },
            onDismiss = { nameDialogFor = null },
        )
    }
    deletedSkillSet?.let { skillSet ->
        ConfirmationDialog(
            onDismiss = { deletedSkillSet = null },
            onConfirm = {
                coroutineScope.launch {
                    // Fits of the deleted set fall back to no skill set, and the default to the
                    // built-in default
                    if (skillSet == skillSets.default) {
                        // Clears the default first and stores the built-in default's id in the
                        // settings, so the persisted default no longer names the deleted set.
                        skillSets.setDefaultSkillSet(null)
                        IxlavikContext.settings.defaultSkillSetId = BuiltInSkillSets.default.skillSetId
                    }
                    deleteSkillSet(skillSet)
                }
            },
            onReject = null,
            title = "Delete Skill Set",
            text = "Delete the skill set \"${skillSet.name}\"? Fits using it will use no skill set.",
            confirmText = "Delete",
        )
    }
}

/**
 * The sections with a header row each; row indices are those of [SkillSetSelectionModel].
 */
@Composable
private fun SkillSetList(
    sections: List<Pair<String, List<SkillSetHandle>>>,
    selectionModel: SkillSetSelectionModel,
    modifier: Modifier,
) {
    // Compared with each handle to mark the default set's row with "(default)".
    val default = IxlavikContext.skillSets.default
    Column(modifier.verticalScroll(rememberScrollState())) {
        // One running index covers headers and sets alike. With two built-in sets, the Built-in
        // header is 0, the sets are 1 and 2, the Characters header is 3 and its first set is 4.
        var index = 0
        for ((title, skillSets) in sections) {
            SingleLineText(
                text = title,
                modifier = Modifier.padding(top = IxlavikTheme.spacing.small, bottom = IxlavikTheme.spacing.xxsmall),
                style = IxlavikTheme.textStyles.caption,
            )
            // Headers use up an index but get no selectable modifier, so a click can't select
            // them.
            index += 1
            for (skillSet in skillSets) {
                // Copied into a val so each row's click lambda captures its own index rather than
                // the var's final value.
                val rowIndex = index
                val isSelected = selectionModel.selectedIndex == rowIndex
                SingleLineText(
                    text = if (skillSet == default) "${skillSet.name} (default)" else skillSet.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (isSelected) MaterialTheme.colors.primary.copy(alpha = 0.2f) else Color.Transparent)
                        .selectable(selected = isSelected, onClick = { selectionModel.selectIndex(rowIndex) })
                        .padding(horizontal = IxlavikTheme.spacing.small, vertical = IxlavikTheme.spacing.xxsmall),
                )
                index += 1
            }
        }
    }
}

/**
 * Shows the selected set's name with Rename and Delete buttons, which built-in sets don't get.
 * Below it are Make Default and, for character sets only, Update from Game.
 */
@Composable
private fun SkillSetActions(
    skillSet: SkillSetHandle,
    onUpdateCharacter: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val skillSets = IxlavikContext.skillSets
    val coroutineScope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        SingleLineText(skillSet.name, Modifier.weight(1f), style = IxlavikTheme.textStyles.mediumHeading)
        if (!skillSet.isBuiltInSkillSet) {
            IxlavikTheme.FlatButtonWithText(text = "Rename", onClick = onRename)
            IxlavikTheme.FlatButtonWithText(text = "Delete", onClick = onDelete)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        // Disabled for the set that is already the default.
        IxlavikTheme.RaisedButtonWithText(
            text = "Make Default",
            enabled = skillSet != skillSets.default,
            onClick = {
                coroutineScope.launch {
                    // Sets the default both in the skill sets and in the persisted settings by id;
                    // the delete path resets both in the same way.
                    skillSets.setDefaultSkillSet(skillSet)
                    IxlavikContext.settings.defaultSkillSetId = skillSet.skillSetId
                }
            },
        )
        if (skillSet.isCharacterSkillSet) {
            IxlavikTheme.RaisedButtonWithText(text = "Update from Game", onClick = onUpdateCharacter)
        }
    }
}

/**
 * Each skill with its level in [skillSet]; the levels of built-in sets can't be edited.
 */
@Composable
private fun SkillLevels(skillSet: SkillSetHandle, modifier: Modifier) {
    // Remembered without keys, so the name-sorted list is built once while this stays in the
    // composition; rows are keyed by item id.
    val skillTypes = remember { IxlavikContext.eveData.skillTypes.sortedBy { it.name } }
    val levelOf = skillLevelFunction(skillSet)
    val coroutineScope = rememberCoroutineScope()
    LazyColumn(modifier) {
        itemsIndexed(skillTypes, key = { _, skillType -> skillType.itemId }) { index, skillType ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(IxlavikTheme.colors.alternatingRowBackground(index))
                    .padding(horizontal = IxlavikTheme.spacing.small, vertical = IxlavikTheme.spacing.xxxsmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SingleLineText(skillType.name, Modifier.weight(1f))
                // Built-in sets show the level as plain text; other sets get a dropdown, and a
                // chosen level is saved in a coroutine.
                if (skillSet.isBuiltInSkillSet) {
                    SingleLineText(levelOf(skillType).toString())
                } else {
                    DropdownField(
                        list = SkillLevels,
                        selectedItem = levelOf(skillType),
                        onItemSelected = { _, level ->
                            coroutineScope.launch { setSkillLevel(skillSet, skillType, level) }
                        },
                        modifier = Modifier.width(64.dp),
                    )
                }
            }
        }
    }
}

/**
 * The selectable skill levels, 0 through 5.
 */
private val SkillLevels = (0..5).toList()

@Composable
private fun ObtainingProgressText(progress: SkillObtainingProgress) {
    // Error messages use the theme's error color; other messages keep the default color.
    val color = if (progress.isError) IxlavikTheme.colors.base().errorContent else Color.Unspecified
    Text(
        text = progress.message,
        modifier = progress.longErrorMessage?.let { Modifier.tooltip(it) } ?: Modifier,
        color = color,
    )
    // A long error message serves as the tooltip of the short one and is also shown in full below
    // it.
    progress.longErrorMessage?.let {
        Text(it, style = IxlavikTheme.textStyles.detailedText(), color = color)
    }
}

/**
 * Tells SkillSetNameDialog whether it adds a set that copies its levels from template, or renames
 * skillSet.
 */
private sealed interface SkillSetNameDialogKind {
    class Add(val template: SkillSetHandle) : SkillSetNameDialogKind
    class Rename(val skillSet: SkillSetHandle) : SkillSetNameDialogKind
}

/**
 * Asks for the name of a new skill set, and the skill set whose levels it starts with; or for the
 * new name of a skill set.
 */
@Composable
private fun SkillSetNameDialog(
    kind: SkillSetNameDialogKind,
    onConfirm: (name: String, template: SkillSetHandle) -> Unit,
    onDismiss: () -> Unit,
) {
    val skillSets = IxlavikContext.skillSets
    // Starts with the current name when renaming and empty when adding; since it is remembered
    // once, later changes to kind don't reset it.
    var name by remember { mutableStateOf((kind as? SkillSetNameDialogKind.Rename)?.skillSet?.name ?: "") }
    // Starts with the Add kind's template; the Rename branch in SkillSetsPane doesn't use the
    // template it receives.
    var template by remember {
        mutableStateOf(if (kind is SkillSetNameDialogKind.Add) kind.template else skillSets.default)
    }
    // Confirm stays disabled while the name is blank, and the name is trimmed on confirm, so "
    // Alts " arrives as "Alts" and a name of only spaces never reaches onConfirm.
    InnerDialog(
        title = if (kind is SkillSetNameDialogKind.Add) "New Skill Set" else "Rename Skill Set",
        confirmText = if (kind is SkillSetNameDialogKind.Add) "Add" else "Rename",
        onConfirm = { onConfirm(name.trim(), template) },
        confirmEnabled = name.isNotBlank(),
        onDismiss = onDismiss,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)) {
            IxlavikTheme.OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                singleLine = true,
            )
            if (kind is SkillSetNameDialogKind.Add) {
                Text("Copy skill levels from", style = IxlavikTheme.textStyles.caption)
                // Any built-in or user set can serve as the template, with built-in sets listed
                // first.
                DropdownField(
                    list = skillSets.builtInHandles + skillSets.userHandles,
                    selectedItem = template,
                    onItemSelected = { _, skillSet -> template = skillSet },
                    toString = { it.name },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Signs in to the game's single sign-on service for [scopes] and passes the character's tokens to
 * [onTokens]. The service's sign-in page is where the user picks the character.
 */
private suspend fun signInWithEveSso(scopes: List<EsiAuthScope>, onTokens: (EveSsoTokens) -> Unit) {
    // The sign-in call runs on the IO dispatcher and passes the scope ids in the order of scopes.
    val response = withContext(Dispatchers.IO) { EveSso.signIn(scopes.map { it.id }) }
    // Taken after sign-in returns, so the expiry counts from receipt: with expiresInSeconds 1200,
    // expirationUtcMillis is now plus 1,200,000.
    val now = System.currentTimeMillis()
    onTokens(
        EveSsoTokens(
            accessToken = response.accessToken,
            expirationUtcMillis = now + response.expiresInSeconds * 1000,
            refreshToken = response.refreshToken,
            lastRefreshedUtcMillis = now,
        )
    )
}

/**
 * Signs a character in, reads its skills and stores them: into [skillSetToUpdate], or into a new
 * character skill set when it is null. Each step, and any failure, is reported to [onProgress].
 */
private fun CoroutineScope.obtainCharacterSkills(
    skillSetToUpdate: SkillSetHandle?,
    onProgress: (SkillObtainingProgress) -> Unit,
) = launch {
    // Holds the tokens that captureNewTokens receives in the sign-in callback; it is read only
    // after signInWithEveSso has returned.
    val newTokens = Ref.ObjectRef<EveSsoTokens?>()
    onProgress(SkillObtainingProgress.message("Log in with the character in your browser…"))
    try {
        signInWithEveSso(listOf(EsiScopes.ReadSkills)) { captureNewTokens(newTokens, it) }
    } catch (e: Exception) {
        // A failed sign-in is reported and ends the job, so the skills are never requested.
        onProgress(SkillObtainingProgress.error("Logging in failed", e.message))
        return@launch
    }
    // Ends the job when the callback left no tokens.
    val tokens = newTokens.element ?: return@launch
    onProgress(SkillObtainingProgress.message("Obtaining the skills of ${tokens.characterName}…"))
    // The network read runs on the IO dispatcher, and a failure is reported with the exception's
    // message as the long message.
    val skillInfo = try {
        withContext(Dispatchers.IO) { skillsApi.getCharacterSkills(tokens) }
    } catch (e: Exception) {
        onProgress(SkillObtainingProgress.error("Obtaining the skills of ${tokens.characterName} failed", e.message))
        return@launch
    }
    // Reached only after the skills were read, so a failed sign-in or read never calls
    // updateSkillSet.
    updateSkillSet(skillSetToUpdate, skillInfo, tokens)
    // The final message shows the character's name in the caption style and says "added" or
    // "updated" according to skillSetToUpdate.
    onProgress(
        SkillObtainingProgress.message(
            buildAnnotatedString {
                append("The skills of ")
                pushStyle(IxlavikTheme.textStyles.caption.toSpanStyle())
                append(tokens.characterName)
                pop()
                append(if (skillSetToUpdate == null) " have been added" else " have been updated")
            }
        )
    )
}
