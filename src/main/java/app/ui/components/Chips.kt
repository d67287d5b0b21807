/*
 * Draws small pill-shaped controls: filter pills, a filter row whose chips scroll sideways, a
 * segmented tab control, tone-coloured status chips and a pinned badge. Most take a style config
 * from componentStyle and pass it to applyStyleModifier and ConfiguredText, with colours from
 * AppTheme. FilterRow builds on FilterPill: the first option stays fixed on the left, and the
 * other options sit in a LazyRow whose scroll position follows selectedIndex. Tone picks the
 * colour family for StateChip, and BannerLevel is another name for it.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.state.LocalAppState
import app.theme.AppTheme
import app.theme.Dimens
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 筛选胶囊：单选，选中态带 selected 语义，角色为按钮。 */
@Composable
fun FilterPill(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = AppTheme.colors
    // The "selected" state goes into the config only when the pill is selected, so the config can
    // style a selected pill differently.
    val cfg = componentStyle("tag", variant = "filter", states = if (selected) setOf("selected") else emptySet())
    // The corner radius comes from the page-state dimension "tag_radius", read as dp.
    val shape = RoundedCornerShape(LocalAppState.current.pageState.dimen("tag_radius").dp)
    // The tap area and minimum touch size come before the vertical padding, and the style modifier
    // comes after it, so anything the style draws sits inside a larger touch area.
    Box(
        modifier = modifier
            .tappable(onClick = onClick)
            .heightIn(min = Dimens.minTouchTarget)
            .defaultMinSize(minWidth = Dimens.minTouchTarget)
            .padding(vertical = Dimens.spacing8)
            .semantics {
                // The selected flag is exposed to accessibility services along with the Button
                // role.
                this.selected = selected
                role = Role.Button
            }
            .heightIn(min = Dimens.spacing32Alt)
            .applyStyleModifier(cfg),
        contentAlignment = Alignment.Center,
    ) {
        ConfiguredText(
            text = text,
            color = if (selected) c.onBrandContainer else c.onMutedContainer,
            style = AppTheme.type.filterLabel,
            cfg = cfg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** 过滤行 = Row：第 0 项固定首位；其余 chip 仅显示 [visible] 中的下标（原顺序，缺省全部）。
 *  右侧 weight 车道为横向滚动的 LazyRow（每个 item 宽上限 = 车道宽 → 不折行）。
 *  [selectedIndex] 改动时读当前滚动态：选中 0 → 滚到开头；已完整可见 → 不动；否则滚到该项。 */
@Composable
fun FilterRow(
    options: List<String> = emptyList(),
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    visible: List<Int> = options.indices.toList(),
    visibleIndices: List<Int>? = null,
    labels: List<String>? = null,
) {
    // When labels is given, it replaces options.
    val options = labels ?: options
    // The default visible list was built from the options parameter, so when labels replace
    // options and no visibleIndices is given, every label index is used instead. For example, 3
    // labels with no options gives [0, 1, 2].
    val visible = visibleIndices ?: if (labels != null) labels.indices.toList() else visible
    // Index 0 is dropped because it is drawn separately, and indices out of range or repeated are
    // dropped too. For example, [0, 2, 2, 7] with 4 options gives [2].
    val vis = visible.filter { it in options.indices && it != 0 }.distinct()   // 越界/重复防御：LazyRow key 唯一
    // With nothing left for the lane, not even the first pill is drawn. This return also keeps
    // options.first() from running on an empty list.
    if (vis.isEmpty()) return
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The screen width is an effect key, so the scroll check runs again when the width changes.
    val screenW = LocalConfiguration.current.screenWidthDp
    LaunchedEffect(selectedIndex, vis, screenW) {
        // pos is the chip's position in the LazyRow, not its option index. For example, with vis =
        // [2, 5, 7] and selectedIndex 5, pos is 1.
        val pos = vis.indexOf(selectedIndex)
        when {
            selectedIndex == 0 -> state.scrollToItem(0)
            // The selected option has no chip in the lane, so the scroll position is left as it
            // is.
            pos < 0 -> Unit
            else -> {
                // The check reads the current layout. visibleItemsInfo indices are LazyRow
                // positions, which is why they are compared with pos.
                val lo = state.layoutInfo
                val item = lo.visibleItemsInfo.firstOrNull { it.index == pos }
                // A chip counts as fully visible only if both its edges lie inside the viewport. A
                // chip cut off at either edge is scrolled to.
                val fullyVisible = item != null && item.offset >= lo.viewportStartOffset &&
                    item.offset + item.size <= lo.viewportEndOffset
                if (!fullyVisible) state.scrollToItem(pos)
            }
        }
    }
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping the first pill scrolls the lane back to the start right away, as well as through
        // the effect.
        FilterPill(
            options.first(), selectedIndex == 0,
            onClick = { onSelect(0); scope.launch { state.scrollToItem(0) } },
        )
        // BoxWithConstraints supplies the lane's maxWidth, which caps each chip's width.
        BoxWithConstraints(Modifier.weight(1f)) {   // 右侧车道
            LazyRow(state = state, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each option index is used as its item key. The distinct() above keeps these keys
                // unique.
                itemsIndexed(vis, key = { _, abs -> abs }) { _, abs ->
                    FilterPill(
                        options[abs], abs == selectedIndex,
                        // 单 chip ≤ 车道宽（大字号下也单行不折）；横滚只在多 chip 超此宽后触发
                        modifier = Modifier.widthIn(max = maxWidth),
                        onClick = { onSelect(abs) },
                    )
                }
            }
        }
    }
}

/** 分段控件：灰色底轨，选中段高亮背景，字重 Normal/Bold。 */
@Composable
fun SegmentedControl(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val c = AppTheme.colors
        Box(
            modifier = modifier.heightIn(min = Dimens.minTouchTarget),
            contentAlignment = Alignment.Center,
        ) {
            // The grey track fills the whole control behind the segments, inset vertically by
            // spacing4.
            Box(
                Modifier
                    .matchParentSize()
                    .padding(vertical = Dimens.spacing4)
                    .background(c.segmentTrack, RoundedCornerShape(Dimens.spacing12Third)),
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Every segment has weight 1, so all segments share the width equally.
            options.forEachIndexed { i, label ->
                val sel = i == selectedIndex
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = Dimens.minTouchTarget)
                        .semantics {
                            selected = sel
                            role = Role.Tab
                        }
                        .tappable(role = Role.Tab, onClick = { onSelect(i) }),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner box draws the selected highlight. Its 2dp side padding leaves a
                    // gap between neighbouring highlights.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp)
                            .height(Dimens.spacing32Alt)
                            .background(
                                if (sel) c.segmentSelected else Color.Transparent,
                                RoundedCornerShape(Dimens.spacing8),
                            )
                            .padding(horizontal = Dimens.spacing6),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only the font weight changes with selection. No cfg is passed here,
                        // unlike the other components.
                        ConfiguredText(
                            text = label,
                            color = if (sel) c.segmentSelectedText else c.segmentText,
                            style = AppTheme.type.segmentLabel.copy(fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
            }
        }
}

/** 状态小标。styleKind 选 tag 样式。 */
@Composable
fun StateChip(text: String = "", tone: Tone = Tone.Brand, modifier: Modifier = Modifier, emphasised: Boolean = false, solid: Boolean = false, styleKind: String = "tag", label: String? = null, testTag: String? = null, testTagRoot: String? = null) {
    // label, when given, overrides text, and testTag takes priority over testTagRoot.
    val text = label ?: text
    val modifier = modifier.optionalTestTag(testTag ?: testTagRoot)
    val c = AppTheme.colors
    // Line maps to "line", solid Brand to "solid_brand" and other Brand chips to "brand". Every
    // other tone gets an empty variant.
    val cfg = componentStyle("tag", styleKind, variant = when {
        tone == Tone.Line -> "line"
        tone == Tone.Brand && solid -> "solid_brand"
        tone == Tone.Brand -> "brand"
        else -> ""
    })
    // Only Brand (solid or not) and Gold (emphasised or not) change colour with the flags. Line
    // has a transparent background.
    val bg = when (tone) {
        Tone.Brand -> if (solid) c.brand else c.brandContainer; Tone.Success -> c.successContainer; Tone.Warn -> c.warnContainer
        Tone.Danger -> c.dangerContainer; Tone.Muted -> c.mutedContainer; Tone.Gold -> if (emphasised) c.goldEmphasis else c.goldContainer; Tone.Line -> Color.Transparent
    }
    val fg = when (tone) {
        Tone.Brand -> if (solid) c.onBrand else c.onBrandContainer; Tone.Success -> c.onSuccessContainer; Tone.Warn -> c.onWarnContainer
        Tone.Danger -> c.onDangerContainer; Tone.Muted -> c.onMutedContainer; Tone.Gold -> if (emphasised) c.onGoldEmphasis else c.onGoldContainer; Tone.Line -> c.segmentText
    }
    // For these tones the config's background is replaced by one built from the theme colour.
    val colorStyled = setOf(Tone.Success, Tone.Warn, Tone.Danger, Tone.Gold)
    val drawCfg = if (tone in colorStyled) {
        // The colour is written as 6-digit RGB hex with alpha masked off, and alpha is stored
        // separately as opacity. For example, ARGB 0x80FF0000 becomes "#FF0000" with opacity about
        // 0.502. Alpha 0 gives kind "transparent".
        cfg.copyJson().put("background", JSONObject().put("kind", if (bg.alpha == 0f) "transparent" else "solid")
            .put("color", "#%06X".format(bg.toArgb() and 0xFFFFFF)).put("opacity", bg.alpha)).let(::StyleConfig)
    } else cfg   // brand/line/muted 直接用 cfg
    Box(
        modifier = modifier.defaultMinSize(minHeight = 22.dp)
            .applyStyleModifier(drawCfg),
        contentAlignment = Alignment.Center,
    ) {
        // The text style is chipLabel with the config's text settings applied on top.
        ConfiguredText(
            text = text,
            // tone ∈ colorStyled 时文字用 fg；其余在 cfg 配了文字颜色时用 cfg 的颜色。
            color = if (tone !in colorStyled && cfg.hasTextField("color")) cfg.getColor("text.color") else fg,
            style = cfg.applyTextStyle(AppTheme.type.chipLabel),
            cfg = cfg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** 置顶徽标：小号胶囊，粗体文字。 */
@Composable
fun PinnedTag() {
    // The config here only affects the text. The gold background and radius are drawn directly
    // below.
    val cfg = componentStyle("tag")
    val c = AppTheme.colors
    Box(
        modifier = Modifier
            .heightIn(min = 18.dp)
            .background(c.goldContainer, RoundedCornerShape(LocalAppState.current.pageState.dimen("tag_radius").dp))
            .padding(horizontal = Dimens.spacing6, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is a fixed string.
        ConfiguredText(
            text = "置顶",
            color = c.onGoldContainer,
            style = AppTheme.type.badgeLabel.copy(fontWeight = FontWeight.Bold),
            cfg = cfg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** Semantic colour family of chips, notices and stat cards. */
enum class Tone { Brand, Muted, Success, Danger, Warn, Gold, Line }

/**
 * BannerLevel has exactly the same values as Tone.
 */
typealias BannerLevel = Tone
