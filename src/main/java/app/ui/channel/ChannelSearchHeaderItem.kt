/*
 * Builds the channel list header: a leader picker or a caption, a search field with a query
 * button, and a clear row while a keyword is active. The typed text lives in the caller-owned
 * searchText state, shared by the field, the query button and the clear button. The applied filter
 * is read from channelState.keyword instead, so typed but unsubmitted text and the active filter
 * can differ. Both submit paths hide the soft keyboard and then pass the trimmed text to onSearch;
 * the leader picker is opened only by setting leaderPickerOpen to true.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction

import app.model.ChannelLeader
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.RenderButton
import app.ui.components.TextField

/**
 * 团长筛选与昵称/客户编号搜索的列表头部
 */

class ChannelSearchHeaderItem(
    private val canPickLeader: Boolean,
    private val channelState: ChannelState,
    private val enabled: Boolean,
    private val leaderPickerOpen: MutableState<Boolean>,
    private val onLeaderSelected: (ChannelLeader) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val onSearch: (String) -> Unit,
    private val searchText: MutableState<String>,
) {


    @Composable
    fun LazyItemScope.renderHeader() {
        Column(
            modifier = Modifier.padding(bottom = AppTheme.dimens.spacing32Alt),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
            horizontalAlignment = Alignment.Start,
        ) {
            if (canPickLeader) {
                // Looks up channelState.leaderId in the loaded leaders. If no leader matches, for
                // example when the list is empty, the result is null; that shows the 全部团长 label
                // and hides the commission-points button.
                val selectedLeader = channelState.leaders.firstOrNull { it.id == channelState.leaderId }
                val leaderTitle = selectedLeader?.name ?: "全部团长"
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                ) {
                    // Takes the remaining row width through weight(1f). Clicking only sets
                    // leaderPickerOpen to true, so showing the picker is left to whoever observes
                    // that state.
                    RenderButton(
                        text = leaderTitle,
                        onClick = { leaderPickerOpen.value = true },
                        modifier = Modifier.weight(1f),
                        style = ButtonStyle.Text,
                        size = ButtonSize.Sm,
                        enabled = enabled,
                        leadingIcon = ChannelComposableSingletons.icon16Lambda,
                        trailingIcon = ChannelComposableSingletons.icon16SecondLambda,
                    )
                    // Shown only when a leader is selected. Clicking hands that leader to
                    // onLeaderSelected and does not change the selection.
                    selectedLeader?.let {
                        RenderButton(
                            text = "返佣点数",
                            onClick = { onLeaderSelected(it) },
                            style = ButtonStyle.Text,
                            size = ButtonSize.Sm,
                            enabled = enabled,
                        )
                    }
                }
            } else {
                ConfiguredText(
                    text = "仅展示本人下属 · 点数由代理配置",
                    color = AppTheme.colors.textSecondary,
                    style = AppTheme.type.caption,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8),
            ) {
                // Each keystroke only writes to searchText and never searches. A search runs only
                // from the IME Search action or the 查询 button, which share the same hide-then-trim
                // steps, so "  abc " is submitted as "abc".
                TextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    placeholder = "昵称或客户编号",
                    modifier = Modifier.weight(1f),
                    imeAction = ImeAction.Search,
                    onImeSearch = {
                        keyboardController?.hide()
                        onSearch(searchText.value.trim())
                    },
                    enabled = enabled,
                    leadingIcon = ChannelComposableSingletons.icon18Lambda,
                )
                RenderButton(
                    text = "查询",
                    onClick = {
                        keyboardController?.hide()
                        onSearch(searchText.value.trim())
                    },
                    style = ButtonStyle.Text,
                    size = ButtonSize.Sm,
                    enabled = enabled,
                )
            }
            // Depends on the applied keyword in channelState, not on searchText, so this row
            // appears only after a search has been submitted. Submitting an empty or all-blank
            // query removes it.
            if (channelState.keyword.isNotEmpty()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    ConfiguredText(
                        "搜索：${channelState.keyword}",
                        modifier = Modifier.weight(1f),
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.type.caption,
                    )
                    // Clears both the local text and the applied keyword so the field and the
                    // filter stay in step. Unlike the submit paths, it does not hide the keyboard.
                    RenderButton(
                        text = "清除",
                        onClick = {
                            searchText.value = ""
                            onSearch("")
                        },
                        style = ButtonStyle.Text,
                        size = ButtonSize.Sm,
                        enabled = enabled,
                    )
                }
            }
        }
    }
}
