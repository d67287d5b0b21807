/*
 * Builds a shortcut card for the task list from a TaskListState, with one SystemEntry for each
 * shortcut holding its icon, title, description, action label and click callback. The sign-in,
 * invite and reading entries appear only when the matching capability flag is set. The reward
 * entry appears whenever the state carries one. Entries are collected in a fixed order and then
 * laid out in one row, or in rows of two at large font scales. The caller's click callbacks are
 * only passed on to the shortcuts and are never invoked here.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.model.CapabilityKind
import app.ui.components.AppIcons
import app.ui.components.Cards

class TaskCardsItem(
    private val state: TaskListState,
    private val onSignIn: () -> Unit,
    private val onInvite: () -> Unit,
    private val onRead: () -> Unit,
    private val onReward: () -> Unit,
) {
    @Composable
    fun content(item: LazyItemScope) {
        // Insertion order is display order: sign-in, reward, invite, then reading. Each entry is
        // added only when its condition holds.
        val systemEntries = buildList {
            // signedToday is compared with true, so a missing signIn record shows the
            // not-yet-signed description and action.
            if (state.flags.has(CapabilityKind.SignIn)) {
                add(
                    SystemEntry(
                        icon = AppIcons.current.calendar,
                        title = "每日签到",
                        description = if (state.signIn?.signedToday == true) "今天已签到" else "每天一点小积累",
                        action = if (state.signIn?.signedToday == true) "已签到" else "去签到",
                        onClick = onSignIn
                    )
                )
            }
            // Unlike the other entries, the reward shortcut has no capability flag and depends
            // only on rewardEntry being non-null.
            state.rewardEntry?.let { rewardEntry ->
                add(
                    SystemEntry(
                        icon = AppIcons.current.gift,
                        title = "激励盲盒",
                        description = buildString {
                            // A positive maxCount shows the daily cap, so 3 shows a cap of three;
                            // zero or a negative value shows the unlimited text.
                            append(
                                if (rewardEntry.policy.maxCount > 0) {
                                    "每日最多 ${rewardEntry.policy.maxCount} 次"
                                } else {
                                    "每日不限次数"
                                }
                            )
                            // The separator always sits between the count part and the cooldown
                            // part, so the description has both halves.
                            append(" · ")
                            // Same rule as the count: a cooldown of 30 shows 30 seconds, while
                            // zero or less shows the no-interval text.
                            append(
                                if (rewardEntry.policy.cooldownSeconds > 0) {
                                    "冷却 ${rewardEntry.policy.cooldownSeconds} 秒"
                                } else {
                                    "无间隔限制"
                                }
                            )
                        },
                        action = "查看详情",
                        onClick = onReward
                    )
                )
            }
            if (state.flags.has(CapabilityKind.Invite)) {
                add(
                    SystemEntry(
                        icon = AppIcons.current.gift,
                        title = "邀请好友",
                        description = "分享日常，一起积累",
                        action = "去邀请",
                        onClick = onInvite
                    )
                )
            }
            if (state.flags.has(CapabilityKind.Reading)) {
                add(
                    SystemEntry(
                        icon = AppIcons.current.book,
                        title = "阅读知识",
                        description = "读一点知识，发现新收获",
                        action = "去阅读",
                        onClick = onRead
                    )
                )
            }
        }

        // With no flags set and no reward entry, the card is left out entirely instead of being
        // drawn empty.
        if (systemEntries.isNotEmpty()) {
            Cards.AppCard(
                tag = "task-list-screen.task-list-screen.card"
            ) {
                // A font scale of 1.5 or more switches to the two-per-row grid, while a scale of
                // 1.3 keeps the single row.
                val isLargeFont = LocalDensity.current.fontScale >= 1.5f
                if (isLargeFont) {
                    // Large font scale: two shortcuts per row
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // chunked(2) splits four entries into two full rows, and three entries
                        // into a row of two and a row of one.
                        systemEntries.chunked(2).forEach { rowItems ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                rowItems.forEach { systemEntry ->
                                    TaskScreens.showSystemTaskShortcut(
                                        entry = systemEntry,
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                                // The weighted spacer fills the empty slot, so a lone last
                                // shortcut keeps half the width instead of stretching across the
                                // row.
                                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Every shortcut gets weight 1f, so the row width minus the 4dp gaps is
                        // split equally; with four entries, each takes a quarter.
                        systemEntries.forEach { systemEntry ->
                            TaskScreens.showSystemTaskShortcut(
                                entry = systemEntry,
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
        }
    }
}
