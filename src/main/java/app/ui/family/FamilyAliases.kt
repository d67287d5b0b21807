/*
 * Adapts names used by the family screens to the declarations that do the work, and holds the
 * small composables those screens draw. Extension properties rename model fields. Wrapper
 * composables forward to the shared components, renaming parameters such as errorText to error and
 * stableKey to requestKey. joinedSection lays out a member's view from FamilyState: the family
 * card, the fund card, the actions, then the paged member list and fund ledger. Each "more" button
 * calls back to the owner, which loads the next page into the state. showFamilySection covers
 * users with no family, and renderLabel draws the family number as a QR code.
 */
package app.ui.family

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.api.ApiException
import app.config.AppConfig
import app.model.FamilyConfig
import app.model.FamilyMe
import app.model.FamilyMemberDetail
import app.model.FamilyMemberRow
import app.model.JsonWrapper
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppTextField
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.formatCompactInt
import app.ui.components.tappable
import app.util.DateFormatter
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

// The names the family screens and nav content call, joined to the declarations that do the work.

internal typealias FamilySummaryRow = FamilyMemberRow
internal typealias FamilyFundRow = app.model.FamilyFundRow

internal fun Int.formatInt(): String = app.ui.components.formatInt(this)
/**
 * Null when the family has no balance to report.
 */
internal val FamilyMe.extractableAmount: Int? get() = balance
internal fun JsonWrapper.getInt(key: String): Int = readInt(key)
/**
 * Errors that are not ApiException report -1, so callers can compare the code without casting.
 */
internal val Throwable.code: Int get() = (this as? ApiException)?.code ?: -1
/**
 * Null for errors that are not ApiException, and null also when the API error carries no sub-code.
 */
internal val Throwable.subCode: Int? get() = (this as? ApiException)?.subCode
internal val <T> app.model.Page<T>.hasMore: Boolean get() = hasMorePages()
internal val FamilyMemberRow.isLeft: Boolean get() = left
internal val FamilyMemberDetail.isRecordsVisible: Boolean get() = recordsVisible

// loadFamilyData is FamilyViewModel's private loader; callers outside reach the idle-guarded reload.
fun FamilyViewModel.loadFamilyData() = reloadFamilyIfIdle()

/**
 * Same parameters in the same order as FamilyMemberDetailScreen.
 */
@Composable
fun FamilyMemberDetailContent(state: FamilyMemberDetailState, onBack: () -> Unit, onRefresh: () -> Unit, onLoadMore: () -> Unit) =
    FamilyMemberDetailScreen(state, onBack, onRefresh, onLoadMore)

// ---- small pieces the family screens call ----

/** Groups an 8-digit family number as "1234 5678"; other lengths stay as they are. */
internal fun formatFamilyNo(familyNo: String): String =
    if (familyNo.length == 8) "${familyNo.take(4)} ${familyNo.takeLast(4)}" else familyNo

/**
 * Assigning the value is what triggers recomposition of every reader of this state.
 */
internal fun <T> setSelection(state: MutableState<T>, value: T) {
    state.value = value
}

/** The family number as a QR code, which the scan page reads to join the family. */
@Composable
internal fun renderLabel(text: String, size: Dp) {
    // Keyed on the text, so the QR matrix and bitmap are rebuilt only when the family number
    // changes, not on every recomposition.
    val bitmap = remember(text) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        // Pixels are row-major: index i maps to column i % width and row i / width. With width
        // 256, i = 257 is (1, 1). Set modules become black and the rest white.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
        // Builds the bitmap from the colour array at the matrix size, and the Image below scales
        // it to the requested size.
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Image(bitmap, contentDescription = "家庭二维码", modifier = Modifier.size(size).testTag("family-qr"))
}

/**
 * Forwards to AppTextField, passing errorText as its error and using label as the field's label.
 */
@Composable
internal fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    unused: String,
    label: String,
    keyboardType: KeyboardType,
    enabled: Boolean,
    errorText: String?,
    testTag: String,
) = AppTextField(value, onValueChange, label, label = label, keyboardType = keyboardType, error = errorText, enabled = enabled, testTag = testTag)

/**
 * The stored avatar name is turned into a loadable URL by AppConfig.resolveUrl.
 */
@Composable
internal fun AppAvatar(name: String?, size: Dp) = app.ui.components.AppAvatar(url = AppConfig.resolveUrl(name), size = size)

@Composable
internal fun KeyValueRow(label: String, value: String) = app.ui.components.KeyValueRow(label, value)

/**
 * A single Dp becomes equal padding on all four sides.
 */
@Composable
internal fun AppCard(padding: Dp, verticalArrangement: Arrangement.Vertical, content: @Composable ColumnScope.() -> Unit) =
    AppCard(padding = PaddingValues(padding), arrangement = verticalArrangement, content = content)

/** One member: avatar, name, contribution and role; a tap opens the member. */
@Composable
internal fun ColumnScope.FamilyMemberRowItem(row: FamilyMemberRow, contributionMode: Boolean, showContribution: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // The test tag carries the member id, so each row in the list can be found on its own.
    Column(Modifier.fillMaxWidth().tappable(onClick = onClick).testTag("family-member-${row.memberId}")) {
        with(FamilyMemberCard(row, colors)) { renderMemberCard() }
    }
}

/** One line of the family fund ledger: what moved, who moved it, when, and the amount. */
@Composable
internal fun FamilyTopicChannels(fund: app.model.FamilyFundRow, showLastPost: Boolean, singleLine: Boolean) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Null parts are dropped before joining, so a fund row with no nickname shows only its
            // kind label, without a trailing separator.
            ConfiguredText(listOfNotNull(fund.kindLabel, fund.nickname).joinToString(" · "), color = colors.textPrimary, style = AppTheme.type.body, maxLines = if (singleLine) 1 else 2)
            if (showLastPost) ConfiguredText(DateFormatter.formatDateTime(fund.createdAt), color = colors.textSecondary, style = AppTheme.type.caption)
        }
        // Only positive amounts get an added "+"; zero and negative values are shown as
        // formatCompactInt prints them, followed by the brand name.
        ConfiguredText("${if (fund.amount > 0) "+" else ""}${formatCompactInt(fund.amount)} ${AppConfig.brandName}", color = colors.textPrimary, style = AppTheme.type.body)
    }
}

/** For someone without a family: what a family is, and create or join. */
@Composable
internal fun showFamilySection(onJoin: () -> Unit, onCreate: () -> Unit, config: FamilyConfig) {
    AppCard(testTag = "family-screen.none.card") {
        // The heading and the rules text come from the brand name and from FamilyConfig, so they
        // follow server settings.
        ConfiguredText("和家人一起攒${AppConfig.brandName}", color = AppTheme.colors.textPrimary, style = AppTheme.type.title)
        Spacer(Modifier.height(Dimens.spacing8))
        ConfiguredText(
            "满 ${config.formSize} 人成团，最多 ${config.maxSize} 人；成员收入的 ${config.formatIncomeRatio} 转入家庭账户，由家主提取。",
            color = AppTheme.colors.textSecondary,
            style = AppTheme.type.caption,
        )
        Spacer(Modifier.height(Dimens.spacing12))
        Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12)) {
            AppButton("创建家庭", onCreate, Modifier.weight(1f), testTag = "family-create")
            AppButton("加入家庭", onJoin, Modifier.weight(1f), variant = ButtonStyle.Outline, testTag = "family-join")
        }
    }
}

/** For a member: the family number, the fund, the actions, the members and the fund ledger. */
@Composable
internal fun joinedSection(
    state: FamilyState,
    onRetry: () -> Unit,
    onInvite: () -> Unit,
    onLeave: () -> Unit,
    onDissolve: () -> Unit,
    onExtract: () -> Unit,
    onLoadMore: () -> Unit,
    onMoreFunds: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Draws nothing unless both the member record and its family are loaded.
    val me = state.me ?: return
    val family = me.family ?: return
    val colors = AppTheme.colors
    AppCard(testTag = "family-screen.family.card") {
        ConfiguredText(family.name, color = colors.textPrimary, style = AppTheme.type.title)
        // The family number is grouped by formatFamilyNo; for example, 12345678 shows as "1234
        // 5678".
        ConfiguredText("编号 ${formatFamilyNo(family.familyNo)} · ${family.memberCount}/${family.maxSize} 人 · ${family.statusLabel}", color = colors.textSecondary, style = AppTheme.type.caption)
    }
    Spacer(Modifier.height(Dimens.spacing12))
    AppCard(testTag = "family-screen.balance.card") {
        renderBalance(state)
        // Only the leader sees the extract button, and it is disabled while state.busy is set so a
        // second tap cannot send a second request.
        if (me.isLeader) {
            Spacer(Modifier.height(Dimens.spacing8))
            AppButton("提取到个人账户", onExtract, enabled = !state.busy, testTag = "family-extract")
        }
    }
    Spacer(Modifier.height(Dimens.spacing12))
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12)) {
        AppButton("邀请家人", onInvite, Modifier.weight(1f), testTag = "family-invite")
        // The leader gets dissolve in place of leave; other members get leave.
        if (me.isLeader) {
            AppButton("解散家庭", onDissolve, Modifier.weight(1f), variant = ButtonStyle.Danger, testTag = "family-dissolve")
        } else {
            AppButton("退出家庭", onLeave, Modifier.weight(1f), variant = ButtonStyle.Outline, testTag = "family-leave")
        }
    }
    Spacer(Modifier.height(Dimens.spacing12))
    // The header count is the server total, which can exceed the rows loaded so far.
    ConfiguredText("成员（${state.membersTotal}）", color = colors.textPrimary, style = AppTheme.type.section)
    state.membersError?.let { ConfiguredText(it, color = colors.danger, style = AppTheme.type.caption) }
    state.members.forEach { row ->
        Spacer(Modifier.height(Dimens.spacing8))
        // A tap passes the row's memberId up through onSelect.
        AppCard { FamilyMemberRowItem(row, contributionMode = true, showContribution = true) { onSelect(row.memberId) } }
    }
    if (state.membersHasNext) {
        // Shown only while another page exists; while a page loads, the label changes and the
        // button is disabled, which prevents a second request.
        AppButton(if (state.membersLoadingMore) "加载中…" else "更多成员", onLoadMore, variant = ButtonStyle.Text, enabled = !state.membersLoadingMore)
    }
    Spacer(Modifier.height(Dimens.spacing12))
    ConfiguredText("家庭资金流水（${state.fundsTotal}）", color = colors.textPrimary, style = AppTheme.type.section)
    state.fundsError?.let { ConfiguredText(it, color = colors.danger, style = AppTheme.type.caption) }
    // Ledger lines are single-line and always show their time.
    state.funds.forEach { fund ->
        Spacer(Modifier.height(Dimens.spacing8))
        FamilyTopicChannels(fund, showLastPost = true, singleLine = true)
    }
    if (state.fundsHasNext) {
        // Same paging rule as the member list, but with the funds flags and onMoreFunds.
        AppButton(if (state.fundsLoadingMore) "加载中…" else "更多流水", onMoreFunds, variant = ButtonStyle.Text, enabled = !state.fundsLoadingMore)
    }
}

/**
 * Renames the family screen's arguments to the shared footer's: isLoading to loading, error to
 * retryText, stableKey to requestKey.
 */
@Composable
internal fun PaginationFooter(hasMore: Boolean, isLoading: Boolean, error: String?, stableKey: Any, onLoadMore: () -> Unit, enabled: Boolean) =
    app.ui.components.PaginationFooter(hasMore = hasMore, loading = isLoading, retryText = error, requestKey = stableKey, onLoadMore = onLoadMore, enabled = enabled)

internal val FamilyMemberDetail.isHistoryComplete: Boolean get() = historyComplete
