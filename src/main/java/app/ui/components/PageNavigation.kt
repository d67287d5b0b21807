/*
 * Builds a header menu bar from a JSON array of entries, each carrying a type, target, icon and
 * label. An action entry is kept only if the supplied map has a handler for its target. Any other
 * entry is kept unless its target resolves to a capability the session has disabled. The first two
 * kept entries render as icon buttons, and the rest fill a dropdown behind a "more" button. Page
 * entries dispatch through the composition's page click handler.
 */
package app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import app.model.CapabilityKind
import locals.AppLocals
import org.json.JSONArray

/**
 * Exact-name lists are checked before the prefix rules, so "shop_cart" gives Shop. An unknown name
 * such as "profile" gives null, and callers treat that page as ungated.
 */
fun resolvePageKind(page: String): CapabilityKind? {
    return when {
        page in listOf(
            "task",
            "task_search",
            "task_detail",
            "task_work",
            "enrollments",
            "enrollment_detail"
        ) -> CapabilityKind.Task
        page in listOf("reading", "search", "article") -> CapabilityKind.Reading
        page.startsWith("shop") -> CapabilityKind.Shop
        page.startsWith("invite") || page == "new_user_reward" -> CapabilityKind.Invite
        page.startsWith("family") -> CapabilityKind.Family
        page.startsWith("feedback") -> CapabilityKind.Feedback
        page == "sign_in" -> CapabilityKind.SignIn
        else -> null
    }
}

/**
 * Both defaults do nothing, so a click is ignored unless an ancestor provides a handler.
 */
val LocalPageClickHandler = staticCompositionLocalOf<(String) -> Unit> { {} }
val LocalMenuDismissAction = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
fun ConfiguredHeaderMenus(menus: JSONArray, actions: Map<String, () -> Unit>) {
    val brandStyle = AppLocals.brandStyle.current
    val onPageClick = LocalPageClickHandler.current
    val session = AppLocals.session.current
    // The dropdown closes again whenever the brand style's page or the menu JSON text changes.
    val menuExpanded = remember(brandStyle.page, menus.toString()) { mutableStateOf(false) }
    val availableMenus = (0 until menus.length())
        .map { index -> menus.getJSONObject(index) }
        .filter { item ->
            when (item.getString("type")) {
                "action" -> actions[item.getString("target")] != null
                // Any non-action entry is treated as a page target
                else -> {
                    // A null kind means no capability gates the page, so the entry is always kept.
                    val kind = resolvePageKind(item.getString("target"))
                    kind == null || session.isFeatureEnabled(kind)
                }
            }
        }

    // The remembered lambda looks the entry up again by index, so it follows the current filtered
    // list and not a stale captured item.
    availableMenus.take(2).forEachIndexed { index, item ->
        val clickAction = remember<() -> Unit>(availableMenus, onPageClick, actions, index) {
            {
                val item = availableMenus[index]
                when (item.getString("type")) {
                    "page" -> onPageClick(item.getString("target"))
                    else -> actions[item.getString("target")]?.invoke()
                }
            }
        }
        AppIconButton(
            iconFor(item.getString("icon")),
            item.getString("label"),
            clickAction
        )
    }

    // Only entries from the third onward appear here; with five kept entries, entries three to
    // five fill the dropdown.
    if (availableMenus.size > 2) {
        Box(contentAlignment = Alignment.TopStart) {
            AppIconButton(AppIcons.more, "更多菜单", { menuExpanded.value = true })
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false }
            ) {
                availableMenus.drop(2).forEachIndexed { index, item ->
                    val clickAction = remember<() -> Unit>(menuExpanded, availableMenus, onPageClick, actions, index) {
                        {
                            // The menu is closed before dispatching, so it does not stay open
                            // after navigation or the action runs.
                            menuExpanded.value = false
                            // Adding 2 maps the index in the dropped list back to the full list;
                            // for example, dropdown index 0 is kept entry 2.
                            val menuItem = availableMenus[index + 2]
                            when (menuItem.getString("type")) {
                                "page" -> onPageClick(menuItem.getString("target"))
                                else -> actions[menuItem.getString("target")]?.invoke()
                            }
                        }
                    }
                    DropdownMenuItem(
                        text = {
                            ConfiguredText(item.getString("label"))
                        },
                        onClick = clickAction
                    )
                }
            }
        }
    }
}

/**
 * An unrecognized icon name falls back to the list icon instead of failing.
 */
fun iconFor(iconName: String) = when (iconName) {
    "arrow-left" -> AppIcons.arrowLeft
    "address" -> AppIcons.location
    "search" -> AppIcons.search
    "help" -> AppIcons.help
    "home" -> AppIcons.compass
    "more" -> AppIcons.more
    "scan" -> AppIcons.scan
    "user" -> AppIcons.person
    "share" -> AppIcons.share
    "message" -> AppIcons.bell
    "settings" -> AppIcons.settings
    else -> AppIcons.list
}
