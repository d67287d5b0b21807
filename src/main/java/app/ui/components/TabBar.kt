/*
 * Builds the bottom navigation shell for the app's tabs. TabScaffold settles which tab is current
 * and which callbacks to use, then checks that tab against the brand's tab list and the session's
 * feature flags. Above a banner ad and AppTabBar it shows either the tab's content or a locked
 * placeholder. filterVisibleTabs and toEntitlement decide which tabs the bar lists. Each scaffold
 * writes its bottom-bar height into the shared RewardFabHostState under its own key and removes it
 * when it leaves composition.
 */
package app.ui.components

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.locals.LocalBrandStyle
import app.locals.LocalSessionState
import app.model.BrandStyle
import app.model.CapabilityKind
import app.model.FeatureFlags
import app.theme.AppTheme
import app.theme.Dimens

/**
 * Draws one equally weighted, pressable column per TabItem, in list order. An item is selected
 * when its tab equals current, and that choice sets the icon, tint, text colour, bold weight and
 * style state. The bar filters nothing itself, so callers pass the already filtered list.
 */
@Composable
fun AppTabBar(
    current: Tab,
    onSelect: (Tab) -> Unit,
    modifier: Modifier = Modifier,
    tabs: List<TabItem> = listOf(Tab.Home, Tab.Task, Tab.Mine).map { TabItem(it, it.label) },
) {
    val colors = AppTheme.colors
    val tabHeight = Dimens.spacing72
    Column(
        modifier = modifier
            .fillMaxWidth()
            .applyComponentStyle(componentStyle("nav"), false)
            .navigationBarsPadding(),
    ) {
        appDivider(color = colors.divider)
        // The 6dp top and bottom padding plus a minimum height of tabHeight minus 12dp keep the
        // row at least tabHeight tall.
        AppBarWidth(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 6.dp)
                .heightIn(min = tabHeight - 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEach { item ->
                val tab = item.tab
                val selected = tab == current
                val labelWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                // This state set feeds every componentStyle lookup below, so indicator and label
                // styles can differ only when the item is selected.
                val state = if (selected) setOf("selected") else emptySet()
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = tabHeight - 12.dp)
                        .pressable(onClick = { onSelect(tab) }, role = Role.Tab, pressedScale = 0.96f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // 指示容器承载图标的选中态。
                    Box(
                        modifier = Modifier.applyComponentStyle(componentStyle("nav", null, "indicator", state)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Provides the same indicator style through LocalComponentStyle, so
                        // ConfiguredIcon reads the style of the box it sits in.
                        CompositionLocalProvider(
                            LocalComponentStyle provides componentStyle("nav", null, "indicator", state),
                        ) {
                            ConfiguredIcon(
                                icon = if (selected) tab.selectedIcon else tab.unselectedIcon,
                                contentDescription = item.label,
                                modifier = Modifier.size(Dimens.spacing26),
                                tint = if (selected) colors.tabSelected else colors.tabUnselected,
                            )
                        }
                    }
                    ConfiguredText(
                        text = item.label,
                        color = if (selected) colors.textSelected else colors.textUnselected,
                        style = componentStyle("nav", state = state)
                            .applyTo(AppTheme.type.label.copy(fontWeight = labelWeight)),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        styleConfig = componentStyle("nav", state = state),
                    )
                }
            }
        }
    }
}

/**
 * Fills all the space it is given with the background colour and centres a title built from label
 * above a fixed hint line.
 */
@Composable
fun FeatureBlockedState(label: String) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ConfiguredText(
            text = "${label}暂未开放",
            color = colors.primaryText,
            style = AppTheme.type.title.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(Dimens.spacing8))
        ConfiguredText(
            text = "运营正在调整，稍后再来看看",
            color = colors.secondaryText,
            style = AppTheme.type.body,
        )
    }
}

/**
 * Each pair of alias parameters resolves first non-null wins. For example, with tab and current
 * null and active set to Task, the tab is Task. With all three null it falls back to Home, and
 * missing callbacks become no-ops.
 */
@Composable
fun TabScaffold(
    tab: Tab? = null,
    onSelectTab: ((Tab) -> Unit)? = null,
    onOpenHouseAd: ((HouseAdItem) -> Unit)? = null,
    modifier: Modifier = Modifier,
    // Other names the tab destinations give tab, onSelectTab and onOpenHouseAd.
    current: Tab? = null,
    active: Tab? = null,
    onTabSelected: ((Tab) -> Unit)? = null,
    onTypeSelected: ((Tab) -> Unit)? = null,
    onSdkFeedClick: ((HouseAdItem) -> Unit)? = null,
    onItemSelected: ((HouseAdItem) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val tab = tab ?: current ?: active ?: Tab.Home
    val onSelectTab = onSelectTab ?: onTabSelected ?: onTypeSelected ?: {}
    val onOpenHouseAd = onOpenHouseAd ?: onSdkFeedClick ?: onItemSelected ?: {}
    val state = LocalSessionState.current
    val brand = LocalBrandStyle.current
    val visibleTabs = brand.filterVisibleTabs(state.featureSet)
    val requiredKind = tab.toEntitlement()
    // Only a tab that maps to a capability can be locked, so Home and Mine never are.
    val isLocked = requiredKind != null && !state.isFeatureEnabled(requiredKind)
    val isContentVisible = brand.tabs.contains(tab.key)
    // A tab is also blocked when its key is missing from brand.tabs, even if it needs no
    // capability.
    val isBlocked = !isContentVisible || isLocked
    val activity = LocalContext.current as? Activity
    // Back-to-exit works only while the tab is usable. It finishes the host only when the context
    // is an Activity.
    ExitBackHandler(tab, enabled = !isBlocked) { activity?.finish() }

    // 当前标签不可用时回到首页。
    LaunchedEffect(isBlocked, visibleTabs) {
        if (isBlocked) {
            onSelectTab(Tab.Home)
        }
    }
    val hostState = LocalRewardFabHostState.current
    // The remembered identity stays the same across recompositions, so each scaffold overwrites
    // one map entry instead of adding new ones.
    val heightKey = remember { Any() }
    DisposableEffect(hostState, heightKey) {
        // Removing the entry on disposal stops a departed scaffold's height from still lifting the
        // floating button.
        onDispose { hostState.heights.remove(heightKey) }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Only isLocked picks the placeholder. A tab missing from brand.tabs still renders its
            // content until the effect above switches to Home.
            if (isLocked) {
                // 标签已下发但能力未开启时展示占位提示。
                FeatureBlockedState(label = tab.label)
            } else {
                content()
            }
        }
        Column(
            modifier = Modifier.onSizeChanged { size ->
                hostState.heights[heightKey] = size.height
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TabBannerAd(onOpenHouseAd = onOpenHouseAd)
            AppTabBar(current = tab, onSelect = onSelectTab, tabs = visibleTabs)
        }
    }
}

// 按键查找标签；未识别的键返回 null。
fun findTabByKey(key: String): Tab? = Tab.all().firstOrNull { it.key == key }

// 把标签映射到所需的能力；首页与我的不受门控。
fun Tab.toEntitlement(): CapabilityKind? =
    when (this) {
        Tab.Task -> CapabilityKind.Task
        Tab.Reading -> CapabilityKind.Reading
        Tab.Shop -> CapabilityKind.Shop
        Tab.Home, Tab.Mine -> null
    }

// 只保留可识别且能力已开启的标签。
fun BrandStyle.filterVisibleTabs(
    entitlements: FeatureFlags,
): List<TabItem> =
    tabs.mapNotNull { key ->
        findTabByKey(key)?.let { resolved ->
            val required = resolved.toEntitlement()
            // Returning null from the mapNotNull lambda leaves this key out of the result.
            if (required != null && !entitlements.isEnabled(required)) return@mapNotNull null
            TabItem(resolved, resolved.label)
        }
    }

/** Heights (px) of the bottom bars of each composed TabScaffold, so a floating reward button can sit above them. */
class RewardFabHostState {
    /**
     * A snapshot state map, so composables that read it recompose when a scaffold adds, changes or
     * removes a height.
     */
    val heights = androidx.compose.runtime.mutableStateMapOf<Any, Int>()
}

/**
 * Scaffolds and the floating button must read the same provided instance to share one map. Being
 * static, changing the provided instance recomposes the whole subtree below it.
 */
val LocalRewardFabHostState = androidx.compose.runtime.staticCompositionLocalOf { RewardFabHostState() }
