/*
 * Renders the channel management screen: a view model's list state is shown as a paged,
 * refreshable list of either members or commission records, with dialogs for viewing one's own
 * rates, filtering by leader, and editing a leader's or promoted member's rates. ChannelScreen
 * only binds view-model methods to callbacks; ChannelContent reads ChannelListState and keeps
 * purely local UI flags (search text, dialog visibility), sending every data change back through
 * those callbacks. The rates editor converts text percentages to integer hundredths of a percent
 * with parseRatePercent and back with formatRatePercent, so the two must stay inverse for
 * round-tripping to detect unchanged input.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.ChannelRates
import app.theme.AppTheme
import app.theme.Dimens
import app.theme.tabularNums
import app.ui.components.AppAvatar
import app.ui.components.AppButton
import app.ui.components.AppDialog
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppTextField
import app.ui.components.BannerLevel
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ComponentStyle
import app.ui.components.ConfiguredText
import app.ui.components.RefreshBox
import app.ui.components.RenderButton
import app.ui.components.appDivider
import app.ui.components.coinDetailsModifier
import app.ui.components.componentStyle
import app.ui.components.formatLong
import app.ui.components.formatWanUnits
import app.ui.components.pageWidth
import app.ui.components.stateChip
import app.util.DateFormatter
import java.math.BigDecimal

/**
 * Stateless adapter: each filter callback calls vm.query with a single named argument (leaderId,
 * keyword or showCommissions), so a change of one filter is reported on its own rather than as a
 * full query.
 */
@Composable
fun ChannelScreen(vm: ChannelViewModel, onInvite: () -> Unit, onBack: () -> Unit, canInvite: Boolean = true) {
    ChannelContent(
        state = vm.state,
        onRefresh = vm::refresh,
        onLoadMore = vm::more,
        onLeaderFilter = { vm.query(leaderId = it) },
        onKeywordChange = { vm.query(keyword = it) },
        onViewChange = { vm.query(showCommissions = it) },
        onEditMember = vm::editMember,
        onEditLeader = vm::editLeader,
        onSaveRates = vm::save,
        onDismissEditor = vm::dismissEditor,
        onInvite = onInvite,
        onBack = onBack,
        canInvite = canInvite,
    )
}

/**
 * All callbacks default to no-ops so the content can be rendered from a bare ChannelListState, for
 * example in previews or tests tagged "channel-list".
 */
@Composable
fun ChannelContent(
    state: ChannelListState,
    onRefresh: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onLeaderFilter: (String?) -> Unit = {},
    onKeywordChange: (String) -> Unit = {},
    onViewChange: (Boolean) -> Unit = {},
    onEditMember: (ChannelMember) -> Unit = {},
    onEditLeader: (ChannelLeader) -> Unit = {},
    onSaveRates: (ChannelRates) -> Unit = {},
    onDismissEditor: () -> Unit = {},
    onInvite: () -> Unit = {},
    onBack: () -> Unit = {},
    canInvite: Boolean = true,
) {
    // Keyed on state.keyword so the field resets to the applied keyword whenever the view model
    // changes it, while typing alone only edits this local copy and never queries until the search
    // button sends it.
    var keyword by remember(state.keyword) { mutableStateOf(state.keyword) }
    var showLeaderPicker by remember { mutableStateOf(false) }
    var showSelfRates by remember { mutableStateOf(false) }
    var showChannelInfo by remember { mutableStateOf(false) }
    val profile = state.profile
    val isAgent = profile?.role == "AGENT"
    // Single gate for every mutating control: while a page loads or rates are being saved, buttons
    // and fields that would start another request are disabled.
    val canEdit = !state.loading && !state.saving
    // Held outside the LazyColumn so the effect below can scroll it when filters change.
    val listState = rememberLazyListState()
    val keyboardController = LocalSoftwareKeyboardController.current

    // Jump back to the top whenever the filter or the view changes.
    LaunchedEffect(state.leaderId, state.keyword, state.showCommissions) {
        listState.scrollToItem(0)
    }
    // Close every profile dialog once the profile is gone.
    LaunchedEffect(profile) {
        if (profile == null) {
            showLeaderPicker = false
            showSelfRates = false
            showChannelInfo = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        AppNavBar(
            "渠道管理",
            subtitle = "成员归属与渠道返佣",
            onBack = onBack,
            styleKey = "channel-screen.channel-screen.header",
        ) {
            // The info action appears only once a profile exists, matching the profile guard on
            // the info dialog further down.
            if (profile != null) {
                AppIconButton(AppIcons.info, "渠道管理说明", { showChannelInfo = true })
            }
        }
        RefreshBox(state.refreshing, onRefresh, Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                modifier = Modifier.pageWidth().testTag("channel-list"),
                state = listState,
                contentPadding = PaddingValues(
                    start = AppTheme.layout.pageStart,
                    top = AppTheme.layout.pageTop,
                    end = AppTheme.layout.pageEnd,
                    bottom = AppTheme.layout.pageBottom,
                ),
            ) {
                // Three mutually exclusive states: profile still loading shows only a loading
                // line, a failed profile shows the error (or a fallback text) with a retry that
                // re-runs onRefresh, and only a loaded profile shows the full list.
                if (state.profileLoading) {
                    item {
                        ConfiguredText("加载中…", color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
                    }
                } else if (profile == null) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                            ConfiguredText(state.error ?: "加载失败", color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
                            AppButton("重试", onRefresh, style = ButtonStyle.Outline, size = ButtonSize.Sm)
                        }
                    }
                } else {
                    item(key = "profile") {
                        Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                            ConfiguredText("${profile.role.memberRoleLabel()} · ${profile.name}", color = AppTheme.colors.primary, style = AppTheme.type.title)
                            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                                AppButton("本人返佣点数", { showSelfRates = true }, style = ButtonStyle.Outline, size = ButtonSize.Sm)
                                // The invite button is hidden, not just disabled, when canInvite
                                // is false; canEdit only disables it during loading or saving.
                                if (canInvite) AppButton("邀请成员", onInvite, size = ButtonSize.Sm, enabled = canEdit)
                            }
                        }
                    }
                    item(key = "views") {
                        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                            // Each view button is disabled while its own view is active, so
                            // tapping it can never re-issue the same query; e.g. in the member
                            // view only the commission button is enabled.
                            AppButton("成员", { onViewChange(false) }, size = ButtonSize.Sm, enabled = canEdit && state.showCommissions)
                            AppButton("返佣明细", { onViewChange(true) }, size = ButtonSize.Sm, enabled = canEdit && !state.showCommissions)
                        }
                    }
                    // Keyword search and leader filtering apply only to the member view, so the
                    // filter block is omitted entirely in the commission view.
                    if (!state.showCommissions) {
                        item(key = "filters") {
                            Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                                AppTextField(keyword, { keyword = it }, placeholder = "搜索成员", label = "关键词", enabled = canEdit)
                                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                                    // Hides the soft keyboard before applying the typed keyword,
                                    // because the search is only triggered by this button and not
                                    // by the keyboard's action key.
                                    AppButton("搜索", { keyboardController?.hide(); onKeywordChange(keyword) }, size = ButtonSize.Sm, enabled = canEdit)
                                    if (isAgent) {
                                        AppButton("筛选团长", { showLeaderPicker = true }, style = ButtonStyle.Outline, size = ButtonSize.Sm, enabled = canEdit)
                                        // The leader rate button appears only when the current
                                        // leaderId matches a leader already present in
                                        // state.leaders; a filter id with no matching leader, or
                                        // no filter, shows nothing.
                                        state.leaders.firstOrNull { it.id == state.leaderId }?.let { leader ->
                                            AppButton("团长点数", { onEditLeader(leader) }, style = ButtonStyle.Outline, size = ButtonSize.Sm, enabled = canEdit)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    item(key = "list-title") {
                        ConfiguredText(if (state.showCommissions) "返佣明细" else "成员列表", color = AppTheme.colors.primary, style = AppTheme.type.title)
                    }
                    // The error row is shown above whatever rows exist, so a failed next-page load
                    // keeps the already loaded items visible with a retry below the title.
                    if (state.error != null) {
                        item(key = "error") {
                            Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                                ConfiguredText(state.error.orEmpty(), color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
                                AppButton("重试", onRefresh, style = ButtonStyle.Outline, size = ButtonSize.Sm)
                            }
                        }
                    }
                    // The loading placeholder replaces the list only when nothing is loaded yet;
                    // with itemCount above zero the existing rows stay and the pagination button
                    // shows the loading text instead.
                    if (state.loading && state.itemCount == 0) {
                        item(key = "loading") {
                            ConfiguredText("加载中…", color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
                        }
                    } else if (state.showCommissions) {
                        // The empty message is suppressed when an error is present so a failed
                        // first load shows only the error row, not a misleading "no records" line.
                        if (state.commissions.isEmpty() && state.error == null) {
                            item(key = "empty") {
                                ConfiguredText("暂无返佣记录", color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
                            }
                        }
                        // Lazy keys must be unique within the list; prefixing with "commission-"
                        // or "member-" keeps them apart from the fixed keys such as "profile" and
                        // "pagination". The two "empty" items never coexist because they sit in
                        // opposite branches.
                        items(state.commissions, key = { "commission-${it.id}" }) { commission ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                                ConfiguredText(commission.type.commissionTypeLabel(), Modifier.weight(1f), color = AppTheme.colors.secondary, style = AppTheme.type.caption)
                                ConfiguredText(commission.amountFen.formatWanUnits(), color = AppTheme.colors.primary, style = AppTheme.type.body)
                            }
                        }
                    } else {
                        if (state.members.isEmpty() && state.error == null) {
                            item(key = "empty") {
                                ConfiguredText("暂无成员", color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
                            }
                        }
                        // Captured once so lastIndex below refers to the same list the items are
                        // built from.
                        val members = state.members
                        // First and last flags let each card decide which edge keeps its rounded
                        // corners and border, so consecutive rows render as one continuous card;
                        // the promote action is offered only to agents and never on members whose
                        // role is already LEADER.
                        itemsIndexed(members, key = { _, member -> "member-${member.userNo}" }) { index, member ->
                            ChannelMemberRow(
                                member,
                                index == 0,
                                index == members.lastIndex,
                                isAgent && member.role != "LEADER",
                                canEdit,
                            ) { onEditMember(member) }
                        }
                    }
                    // The pagination button is shown while more pages exist and is disabled only
                    // while loading.
                    if (state.hasMore) {
                        item(key = "pagination") {
                            AppButton(if (state.loading) "加载中…" else "加载更多", onLoadMore, style = ButtonStyle.Outline, size = ButtonSize.Sm, enabled = !state.loading)
                        }
                    }
                }
            }
        }
    }

    // Dialogs are declared after the Column so they draw over the screen; each also requires a
    // profile, and the effect above clears the flags when the profile disappears so they do not
    // reopen when it returns.
    if (profile != null && showLeaderPicker) {
        AppDialog(
            "选择团长",
            {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
                    // Each choice closes the picker before reporting the filter, so the dialog is
                    // gone before the query it starts changes the list; null clears the leader
                    // filter.
                    AppButton("全部团长", { showLeaderPicker = false; onLeaderFilter(null) }, style = ButtonStyle.Outline, size = ButtonSize.Sm, enabled = canEdit)
                    for (leader in state.leaders) {
                        AppButton(
                            "${leader.name} · ${leader.memberCount}人",
                            { showLeaderPicker = false; onLeaderFilter(leader.id) },
                            style = ButtonStyle.Outline,
                            size = ButtonSize.Sm,
                            enabled = canEdit,
                        )
                    }
                }
            },
            {
                AppButton("取消", { showLeaderPicker = false }, style = ButtonStyle.Outline, size = ButtonSize.Sm)
            },
            onDismiss = { showLeaderPicker = false },
        )
    }

    if (profile != null && showSelfRates) {
        AppDialog(
            "本人返佣点数",
            {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing12)) {
                    ConfiguredText("${profile.role.memberRoleLabel()} · ${profile.name}", color = AppTheme.colors.primary, style = AppTheme.type.title)
                    // Rates are stored as hundredths of a percent and shown through
                    // formatRatePercent, e.g. adRateBp 1250 is displayed as 12.5%.
                    listOf(
                        "广告收益" to profile.rates.adRateBp,
                        "任务收益" to profile.rates.taskRateBp,
                        "营销奖励" to profile.rates.marketingRateBp,
                    ).forEach { (label, rate) ->
                        Row {
                            ConfiguredText(label, Modifier.weight(1f), color = AppTheme.colors.tertiary, style = AppTheme.type.body)
                            ConfiguredText("${rate.formatRatePercent()}%", color = AppTheme.colors.primary, style = AppTheme.type.body)
                        }
                    }
                    // The explanatory caption depends on role: agents see how their share is
                    // derived, everyone else sees that their rates are set by the owning agent.
                    ConfiguredText(
                        if (isAgent) "代理按代理与团长点数的差额计提。" else "本人点数由所属代理配置。",
                        color = AppTheme.colors.tertiary,
                        style = AppTheme.type.caption,
                    )
                }
            },
            {
                AppButton("知道了", { showSelfRates = false }, size = ButtonSize.Sm)
            },
            onDismiss = { showSelfRates = false },
        )
    }

    if (profile != null && showChannelInfo) {
        AppDialog(
            "渠道返佣说明",
            {
                ConfiguredText("代理按代理与团长点数的差额计提。", color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
            },
            {
                AppButton("知道了", { showChannelInfo = false }, size = ButtonSize.Sm)
            },
            onDismiss = { showChannelInfo = false },
        )
    }

    // The rates editor is driven by state.editor rather than a local flag, so it opens and closes
    // only as the view model sets and clears the editor; the caller's own rates serve as the upper
    // limits, with a default ChannelRates when no profile is loaded.
    state.editor?.let { editor ->
        ChannelRatesDialog(editor, profile?.rates ?: ChannelRates(), state.saving, state.editorError, onSaveRates, onDismissEditor)
    }
}

/**
 * Builds one member card: identity, contact and join date, three earnings figures, and an optional
 * promote action whose callback is supplied by the list.
 */
@Composable
private fun ChannelMemberRow(member: ChannelMember, showTopDivider: Boolean, showBottomDivider: Boolean, showLeaderAction: Boolean, enabled: Boolean, onPromote: () -> Unit) {
    val card = componentStyle("card", "channel-screen.channel-screen.card-2")
    // The adjusted style is rebuilt only when the divider flags or the base style change. A row
    // without its top divider gets square top corners and a zero-width top border, and likewise at
    // the bottom, so only the first row keeps a rounded top and only the last a rounded bottom; a
    // single-row list keeps both.
    val cardStyle = remember(showTopDivider, card, showBottomDivider) {
        val cardJson = card.json(); val radius = cardJson.getJSONObject("radius"); val topDivider = showTopDivider.not()
        if (topDivider) { radius.put("top_left", 0); radius.put("top_right", 0); cardJson.getJSONObject("border").getJSONObject("top").put("width", 0) }
        val noBottomDividerWidth = showBottomDivider.not()
        if (noBottomDividerWidth) { radius.put("bottom_left", 0); radius.put("bottom_right", 0); cardJson.getJSONObject("border").getJSONObject("bottom").put("width", 0) }
        ComponentStyle(cardJson)
    }
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing8), horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().cardStyle(cardStyle, false).padding(Dimens.spacing12)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing10)) {
            AppAvatar(AppConfig.resolveUrl(member.avatar), 36.dp)
            Column(Modifier.weight(1f)) {
                ConfiguredText(member.nickname, fontWeight = FontWeight.Bold, color = AppTheme.colors.primary, style = AppTheme.type.body)
                ConfiguredText("客户 ${member.id}", color = AppTheme.colors.secondary, style = AppTheme.type.caption)
            }
            stateChip(member.role.memberRoleLabel(), BannerLevel.Muted, styleKey = "channel-screen.channel-screen.tag")
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ConfiguredText(member.phone ?: "未绑定手机号", color = AppTheme.colors.secondary, style = AppTheme.type.caption)
            ConfiguredText("加入 ${DateFormatter.formatDate(member.joinedAt)}", color = AppTheme.colors.secondary, style = AppTheme.type.caption)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            ChannelMemberStat("今日收益", member.today, Modifier.weight(1f))
            ChannelMemberStat("累计收益", member.total, Modifier.weight(1f))
            // The contribution figure gets a wider weight and the highlighted colour, as it is the
            // value the viewer earns from this member.
            ChannelMemberStat("为我贡献返佣", member.commission, Modifier.weight(1.3f), true)
        }
        appDivider()
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing8)) {
            ConfiguredText("收益 / 返佣单位：${AppConfig.brandName}", style = AppTheme.type.caption, color = AppTheme.colors.secondary, modifier = Modifier.weight(1f))
            // The test tag includes userNo so each row's promote button can be found individually.
            if (showLeaderAction) RenderButton("设为团长", onPromote, Modifier.testTag("channel-promote-${member.userNo}"), ButtonStyle.Outline, ButtonSize.Sm, enabled)
        }
    }
}

/**
 * Shows an amount in fen in compact form via formatWanUnits, while the text passed to
 * coinDetailsModifier carries the label, the full figure from formatLong and the brand unit.
 */
@Composable
private fun ChannelMemberStat(label: String, amountFen: Long, modifier: Modifier, highlighted: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing6), horizontalAlignment = Alignment.Start, modifier = modifier) {
        ConfiguredText(label, color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
        ConfiguredText(
            amountFen.formatWanUnits(),
            color = if (highlighted) AppTheme.colors.accent else AppTheme.colors.primary,
            style = tabularNums(AppTheme.type.title).copy(fontWeight = FontWeight.Bold),
            modifier = Modifier.fillMaxWidth().coinDetailsModifier("$label ${amountFen.formatLong()} ${AppConfig.brandName}"),
        )
    }
}

/**
 * Edits three rates as percent text; the result is submitted in hundredths of a percent only when
 * every field parses and stays within the matching maxRates limit.
 */
@Composable
fun ChannelRatesDialog(editor: ChannelEditor, maxRates: ChannelRates, isProcessing: Boolean, error: String?, onConfirm: (ChannelRates) -> Unit, onDismiss: () -> Unit) {
    // Keyed on editor so opening the dialog for a different leader or member reseeds all three
    // fields from that editor's current rates instead of keeping the previous input.
    var adPercent by remember(editor) { mutableStateOf(editor.rates.adRateBp.formatRatePercent()) }
    var taskPercent by remember(editor) { mutableStateOf(editor.rates.taskRateBp.formatRatePercent()) }
    var salesPercent by remember(editor) { mutableStateOf(editor.rates.marketingRateBp.formatRatePercent()) }
    val rates = listOf(parseRatePercent(adPercent), parseRatePercent(taskPercent), parseRatePercent(salesPercent))
    // The non-null assertions are reached only after all() has confirmed every parsed value is
    // non-null, because && stops at the first false.
    val isValid = rates.all { it != null } &&
        rates[0]!! <= maxRates.adRateBp &&
        rates[1]!! <= maxRates.taskRateBp &&
        rates[2]!! <= maxRates.marketingRateBp
    // A promotion (userId set) always counts as a change, even with the rates left as shown; a
    // plain rate edit counts only if a parsed value differs, e.g. stored 1000/500/0 with fields
    // "10", "5", "0" parse to the same list and keep saving disabled.
    val hasChanges = editor.userId != null ||
        rates != listOf(editor.rates.adRateBp, editor.rates.taskRateBp, editor.rates.marketingRateBp)
    AppDialog(
        if (editor.userId != null) "设为团长" else "团长返佣点数",
        {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing12), horizontalAlignment = Alignment.Start) {
                ConfiguredText(editor.name, color = AppTheme.colors.primary, style = AppTheme.type.title)
                ConfiguredText(
                    if (editor.userId != null) "所属团长改为本人，老成员不迁移。" else "点数不能超过代理上限。",
                    color = AppTheme.colors.tertiary,
                    style = AppTheme.type.caption,
                )
                AppTextField(adPercent, { adPercent = it }, placeholder = "0", label = "广告收益（%）", keyboardType = KeyboardType.Decimal, enabled = !isProcessing, supportingText = "上限 ${maxRates.adRateBp.formatRatePercent()}%")
                AppTextField(taskPercent, { taskPercent = it }, placeholder = "0", label = "任务收益（%）", keyboardType = KeyboardType.Decimal, enabled = !isProcessing, supportingText = "上限 ${maxRates.taskRateBp.formatRatePercent()}%")
                AppTextField(salesPercent, { salesPercent = it }, placeholder = "0", label = "营销奖励（%）", keyboardType = KeyboardType.Decimal, enabled = !isProcessing, supportingText = "默认0%，上限 ${maxRates.marketingRateBp.formatRatePercent()}%")
                // One hint covers every failure: text that does not parse and values above the
                // limit show the same message.
                if (!isValid) ConfiguredText("请输入不超过代理上限、最多两位小数的百分比", color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
                error?.let { ConfiguredText(it, color = AppTheme.colors.tertiary, style = AppTheme.type.caption) }
            }
        },
        {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppButton(
                    if (isProcessing) "保存中…" else "确认保存",
                    { onConfirm(ChannelRates(rates[0]!!, rates[1]!!, rates[2]!!)) },
                    size = ButtonSize.Sm,
                    enabled = isValid && hasChanges && !isProcessing,
                )
                AppButton("取消", onDismiss, style = ButtonStyle.Outline, size = ButtonSize.Sm, enabled = !isProcessing)
            }
        },
        onDismiss = if (isProcessing) null else onDismiss,
    )
}

// Parses a percentage with at most two decimals into hundredths of a percent (0..10000).
fun parseRatePercent(value: String): Int? {
    // Accepts one to three integer digits and an optional one or two decimals, with no sign,
    // spaces or empty input; e.g. "12.5" passes, "12.345", "1000" and "" return null.
    if (!Regex("\\d{1,3}(?:\\.\\d{1,2})?").matches(value)) return null
    return try {
        // Moving the point two places turns "12.5" into 1250; the range check then rejects values
        // above 100%, e.g. "100.01" gives 10001 and "999" gives 99900, both returning null.
        BigDecimal(value).movePointRight(2).intValueExact().takeIf { it in 0..10000 }
    } catch (e: ArithmeticException) {
        null
    }
}

/**
 * Inverse of parseRatePercent: 1250 becomes "12.5", 1000 becomes "10" because toPlainString avoids
 * the exponent form that stripTrailingZeros produces, and 0 becomes "0".
 */
private fun Int.formatRatePercent(): String = BigDecimal(this).movePointLeft(2).stripTrailingZeros().toPlainString()

/**
 * Any type other than AD or TASK, including null, falls through to the marketing label.
 */
private fun String?.commissionTypeLabel(): String = when (this) {
    "AD" -> "广告收益"
    "TASK" -> "任务收益"
    else -> "营销奖励"
}

/**
 * Null or any role other than AGENT or LEADER is labelled as an ordinary member.
 */
private fun String?.memberRoleLabel(): String = when (this) {
    "AGENT" -> "代理"
    "LEADER" -> "团长"
    else -> "会员"
}

// ---- labels and rows under the names the list item classes call
internal fun String?.toMemberRoleLabel(): String = memberRoleLabel()
/**
 * Thin aliases that forward to the private label functions, so both name sets always produce the
 * same labels.
 */
internal fun String?.toRevenueTypeLabel(): String = commissionTypeLabel()

/**
 * Forwards its arguments in order to ChannelMemberRow, with canPromote controlling the promote
 * action and editable its enabled state.
 */
@Composable
internal fun renderMemberRow(member: ChannelMember, isFirst: Boolean, isLast: Boolean, canPromote: Boolean, editable: Boolean, onClick: () -> Unit) =
    ChannelMemberRow(member, isFirst, isLast, canPromote, editable, onClick)
