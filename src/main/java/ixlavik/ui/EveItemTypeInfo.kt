/*
 * Shows a game item type's information in pages. EveItemTypeInfo draws a clickable title for each
 * page and keeps the chosen page in state. Below the titles it fills a scrolling column with the
 * overview, the sorted attributes or the tree of required skills. InfoLine lays out the name on
 * the left and its value at the right edge for the overview and attribute pages.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import eve.data.EveItemType
import eve.data.SkillRequirement

/**
 * A page of [EveItemTypeInfo].
 */
enum class ItemInfoPage(val title: String) {
    overview("Overview"),
    attributes("Attributes"),
    skillRequirements("Skill Requirements"),
}

/**
 * The information on [item]: a row of page titles and the selected page below it.
 */
@Composable
fun EveItemTypeInfo(
    item: EveItemType?,
    pages: List<ItemInfoPage>,
    modifier: Modifier = Modifier,
    backgroundColor: Color,
) {
    // Starts on the first page, so pages must not be empty; because remember has no key, the
    // chosen page survives a change of item or of pages.
    var selectedPage by remember { mutableStateOf(pages.first()) }
    Column(modifier.background(backgroundColor).testTag("item-info")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
            modifier = Modifier.padding(IxlavikTheme.spacing.small),
        ) {
            for (page in pages) {
                Text(
                    text = page.title,
                    fontWeight = if (page == selectedPage) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { selectedPage = page },
                )
            }
        }
        // The page titles stay shown without an item; the message box takes the remaining height
        // by weight, as the page column would.
        if (item == null) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("No item selected")
            }
            return@Column
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = IxlavikTheme.spacing.small),
        ) {
            // The when covers all three pages, so adding an ItemInfoPage entry needs a branch
            // here.
            when (selectedPage) {
                ItemInfoPage.overview -> ItemOverview(item)
                ItemInfoPage.attributes -> ItemAttributes(item)
                ItemInfoPage.skillRequirements -> ItemSkillRequirements(item)
            }
        }
    }
}

@Composable
private fun ItemOverview(item: EveItemType) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        Icons.EveItemType(item, Modifier.size(IxlavikTheme.sizes.eveTypeIconMedium))
        Text(item.name, style = IxlavikTheme.textStyles.mediumHeading)
    }
    InfoLine("Group", "${item.group.category.name} / ${item.group.name}")
    item.marketGroup?.let { InfoLine("Market group", it.name) }
    item.metaLevel?.let { InfoLine("Meta level", it.toString()) }
    // Volume is shown with two decimals, so 5.0 becomes "5.00 m³".
    InfoLine("Volume", "%.2f m³".format(item.volume))
}

@Composable
private fun ItemAttributes(item: EveItemType) {
    // Sorted by display name once per item, not on every recomposition.
    val attributes = remember(item) {
        item.attributeValues.sortedBy { it.first.displayName }
    }
    for ((attribute, value) in attributes) {
        // Whole values print without decimals and others with up to three: 250.0 gives "250", and
        // 1.5 gives "1.500", trimmed to "1.5".
        val number = if (value == Math.rint(value)) value.toLong().toString() else "%.3f".format(value).trimEnd('0')
        // The unit is appended after a space only when the attribute has one.
        InfoLine(attribute.displayName, if (attribute.unit.isEmpty()) number else "$number ${attribute.unit}")
    }
}

@Composable
private fun ItemSkillRequirements(item: EveItemType) {
    val nodes = remember(item) {
        // Flattens the requirement tree depth first, each skill followed by its own prerequisites
        // one level deeper; a skill needed by several parents appears under each of them.
        buildList {
            fun add(requirement: SkillRequirement, parent: SkillReqNode?, depth: Int) {
                val node = SkillReqNode(requirement, parent)
                // With one argument this is the list's add; the three-argument calls reach the
                // local function.
                add(node to depth)
                for (child in requirement.skillType.requiredSkills)
                    add(child, node, depth + 1)
            }
            for (requirement in item.requiredSkills)
                add(requirement, null, 0)
        }
    }
    if (nodes.isEmpty())
        Text("No skills required")
    for ((node, depth) in nodes) {
        // Indented by one large spacing per depth level, so a depth of 2 starts two steps in.
        Text(
            text = "${node.skillRequirement.skillType.name} level ${node.skillRequirement.level}",
            modifier = Modifier.padding(start = IxlavikTheme.spacing.large * depth),
        )
    }
}

@Composable
private fun InfoLine(name: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(name, modifier = Modifier.weight(1f))
        Text(value)
    }
}
