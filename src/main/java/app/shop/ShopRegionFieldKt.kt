/*
 * Picks a province, city and county through a bottom sheet and returns their three names. Opening
 * the field loads a JSON object through regionLoader, and each level's key-to-name map is read
 * from it under the matching entry of labels. After a load, the names in value are matched level
 * by level to keys to prefill the selection. Options at each level below the province are narrowed
 * by the previous key's prefix. Confirming is possible only once all three levels are chosen.
 */
package app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.api.ErrorMapper
import app.bootstrap.Result
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.RenderBlockButton
import app.ui.components.RenderButton
import app.ui.components.SelectField
import app.ui.components.AppButtonRow
import app.ui.components.appBottomSheet
import app.ui.components.appSheetActions
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ShopRegionField(
    value: List<String>,
    enabled: Boolean,
    regionLoader: (suspend () -> Result<JSONObject>)? = null,
    onSelected: (List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var regions by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<List<String>>(emptyList()) }
    // Index of the level shown in the sheet: 0 is province, 1 is city, 2 is county. It never goes
    // above 2.
    var tab by remember { mutableIntStateOf(0) }

    val labels = listOf("province_list","city_list","county_list")
    val titles = listOf("请选择省份","请选择城市","请选择区县")

    // Returns an empty JSONObject when nothing is loaded or the label is absent, so callers get no
    // options rather than null.
    fun regionJsonAt(index: Int): JSONObject =
        regions?.optJSONObject(labels[index]) ?: JSONObject()

    // Gives the name for the key chosen at that level, or an empty string when that level has no
    // choice yet.
    fun labelAt(index: Int): String =
        selected.getOrNull(index)?.let { regionJsonAt(index).optString(it) }.orEmpty()

    // Runs on every open and on retry. Only a successful load replaces selected, so after a
    // failure the earlier picks stay.
    fun loadRegions() {
        loading = true; loadError = null
        scope.launch {
            val loader = regionLoader
            // With no loader the error branch is shown. Retrying lands here again.
            if (loader == null) { loading = false; loadError = "地区数据暂不可用，请稍后重试"; return@launch }
            when (val result = loader()) {
                is Result.Success -> {
                    val data = result.value
                    regions = data
                    // 预填当前值：按标签逐级定位已选项
                    var matched = emptyList<String>()
                    // Stops at the first level with no match. For example, if the province and
                    // city names match but no county key shares the city key's first four
                    // characters, selected keeps two keys. matched.last() always has an element,
                    // because reaching a later level means each earlier level added a key.
                    for (selectedIndex in 0 until 3) {
                        val obj = regionJsonAt(selectedIndex)
                        val key = obj.keys().asSequence().firstOrNull {
                            obj.optString(it) == value.getOrNull(selectedIndex) &&
                                (selectedIndex == 0 || it.startsWith(matched.last().take(if (selectedIndex == 1) 2 else 4)))
                        } ?: break
                        matched = matched + key
                    }
                    selected = matched
                    // Opens on the first unmatched level, or on the county level when all three
                    // matched.
                    tab = minOf(matched.size, 2)
                }
                is Result.Failure -> loadError = ErrorMapper.toMessage(result.error)
            }
            // Runs after either result branch. The early return above clears loading itself.
            loading = false
        }
    }

    SelectField(
        value = value.filter { it.isNotBlank() }.joinToString(" / "),
        onClick = { open = true; loadRegions() },
        placeholder = "请选择省 / 市 / 区",
        label = "所在地区",
        enabled = enabled,
        testTag = "shop-region-field.load.input",
    )
    if (open) {
        appBottomSheet(onDismiss = { open = false }, title = "选择所在地区", testTag = "shop-region-field.load.sheet") {
            when {
                loading -> ConfiguredText("正在加载地区…", style = AppTheme.type.body, color = AppTheme.colors.textPrimary)
                loadError != null -> {
                    ConfiguredText(loadError.orEmpty(), style = AppTheme.type.body, color = AppTheme.colors.error)
                    appSheetActions {
                        RenderBlockButton("重新加载", onClick = { loadRegions() })
                    }
                }
                else -> {
                    AppButtonRow {
                        // Tab i is enabled only when i <= selected.size, so a level opens only
                        // after its parent is chosen.
                        titles.forEachIndexed { i, title ->
                            RenderButton(
                                text = labelAt(i).ifBlank { title },
                                onClick = { tab = i },
                                modifier = Modifier.weight(1f),
                                style = if (tab == i) ButtonStyle.Primary else ButtonStyle.Outline,
                                size = ButtonSize.Xs,
                                enabled = i <= selected.size,
                                testTag = "shop-region-field.load.button",
                            )
                        }
                    }
                    // Cities must start with the province key's first 2 characters and counties
                    // with the city key's first 4. The keys are sorted as strings.
                    val options = regionJsonAt(tab).keys().asSequence().filter { key ->
                        tab == 0 || selected.getOrNull(tab - 1)?.let { key.startsWith(it.take(if (tab == 1) 2 else 4)) } == true
                    }.sorted().toList()
                    Spacer(Modifier.height(Dimens.spacing12))
                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(max = 280.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                    ) {
                        // take(tab) drops deeper picks, so choosing a new province clears the city
                        // and county before moving to the next tab.
                        options.forEach { key ->
                            RenderBlockButton(
                                text = regionJsonAt(tab).optString(key) + if (selected.getOrNull(tab) == key) " ✓" else "",
                                onClick = { selected = selected.take(tab) + key; tab = minOf(tab + 1, 2) },
                                style = ButtonStyle.Outline,
                            )
                        }
                    }
                    val chain = (0..2).map { labelAt(it) }.filter { it.isNotBlank() }.joinToString(" / ")
                    if (chain.isNotBlank()) {
                        Spacer(Modifier.height(Dimens.spacing12))
                        ConfiguredText(chain, style = AppTheme.type.caption, color = AppTheme.colors.textPrimary)
                    }
                    // 现文本无法匹配到完整三级时，确认前明确提示。
                    if (value.any { it.isNotBlank() } && selected.size != 3) {
                        Spacer(Modifier.height(Dimens.spacing8))
                        ConfiguredText("原地区未完整匹配，请重新选择；取消将保留原地址。", style = AppTheme.type.caption, color = AppTheme.colors.textPrimary)
                    }
                    appSheetActions {
                        RenderBlockButton(
                            text = "确认地区",
                            onClick = { onSelected((0..2).map { labelAt(it) }); open = false },
                            enabled = selected.size == 3,
                        )
                    }
                }
            }
        }
    }
}
