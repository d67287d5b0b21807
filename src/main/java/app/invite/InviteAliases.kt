/*
 * Maps the names the invite screens use onto members of state, models, brand style, app config,
 * services and UI components, mostly as one-line extensions or wrappers that forward to a single
 * target. It also reads the invite settings from a bundled properties file once, into
 * inviteSettings, and the app-config extensions read from it. Most wrappers only rename
 * parameters. A few carry logic: the bottom sheet's visible flag, the card's test-tag fallback,
 * the KeyValueRow padding branch and the session-store names that key the new-user reward prompt.
 */
package app.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.bootstrap.SdkHost
import app.config.AppConfig
import app.invite2.AdSession
import app.invite2.InviteLinkStore
import app.model.BrandStyle
import app.model.InviteMe
import app.model.InviteStage
import app.model.InviteeDetail
import app.model.JsonWrapper
import app.quavifen.RewardNotifier
import app.theme.AppColors
import app.ui.components.AppAvatar
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppDivider
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredText
import app.ui.components.KeyValueRow
import app.ui.components.MiniStatCard
import app.ui.components.NoticeBar
import app.ui.components.OfflineBanner
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.Tone
import java.util.Properties

// The invite screens were written against these names; each stands for the member or component
// that holds the value today.

// ---- state and models
internal val InviteState.invitee: InviteMe? get() = invite
/**
 * With no invite loaded this is an empty list, not null, so stage lists render nothing.
 */
internal val InviteState.stages: List<InviteStage> get() = invite?.stages.orEmpty()
internal val InviteState.loggedIn: Boolean get() = identified
/**
 * Both come from the same flag, so loggedIn and guest are always opposite.
 */
internal val InviteState.guest: Boolean get() = !identified
internal val InviteMe.unlockedAmount: Int get() = unlocked
internal val InviteMe.lockedAmount: Int get() = locked
internal val InviteMe.isBound: Boolean get() = bound
internal val InviteStage.type: String get() = conditionType
internal val InviteStage.target: Int get() = threshold
/**
 * These read as properties but call InviteStage's own methods on each access.
 */
internal val InviteStage.title: String get() = describeCondition()
internal val InviteStage.progressRatio: Float get() = getProgressRatio()
internal val InviteStage.isUnlocked: Boolean get() = isUnlocked()
internal fun InviteStage.formatStatLabel(): String = targetDescription()
internal fun InviteStage.formatStatValue(value: Int): String = formatStageValue(value)
internal val InviteeDetail.inviteeNickname: String? get() = nickname
internal val InviteeDetail.inviteeName: String get() = displayName

// ---- brand style and colours
internal fun BrandStyle.page(key: String): JsonWrapper = getPageModel(key)
/**
 * screen and page are the same lookup; both call getPageModel with the key unchanged.
 */
internal fun BrandStyle.screen(key: String): JsonWrapper = getPageModel(key)
internal val BrandStyle.pageState: JsonWrapper get() = getPageState()
/** A brand-style dimension (whole dp) as a Dp. */
internal fun Dp(value: Int): Dp = value.dp
/**
 * The three tiers map onto the theme's text colours.
 */
internal val AppColors.primaryColor: Color get() = textPrimary
internal val AppColors.secondaryColor: Color get() = textSecondary
internal val AppColors.tertiaryColor: Color get() = textTertiary

// ---- app config: the web invite page (served beside the API) and the invite switch of the build
private val inviteSettings = Properties().apply {
    // When the resource is missing, getResourceAsStream gives null and the set stays empty, so
    // every lookup below takes its fallback.
    AppConfig::class.java.getResourceAsStream("/app/config/app.properties")?.use { load(it.reader(Charsets.UTF_8)) }
}
/**
 * Without entry_full_url the page is taken beside the API: a baseUrl of X gives X/invite.html.
 */
internal val AppConfig.entryFullUrl: String get() = inviteSettings.getProperty("entry_full_url") ?: "$baseUrl/invite.html"
internal val AppConfig.version: Long get() = versionCode.toLong()
internal class InviteSwitch(val enable: Boolean?)
/**
 * A missing invite_enable gives a null enable. Kotlin's toBoolean makes "true" in any case true
 * and any other text false. Each read builds a new InviteSwitch.
 */
internal val AppConfig.invite: InviteSwitch get() = InviteSwitch(inviteSettings.getProperty("invite_enable")?.toBoolean())

// ---- services
internal val SdkHost.auth get() = authService
/**
 * Syncing the account is a fresh me() call.
 */
internal suspend fun app.auth.DefaultAuthService.syncAccount() = me()
internal val AdSession.accountId: String? get() = accountId()
internal fun RewardNotifier.show(title: String, rewardAmount: Int) = showReward(title, rewardAmount)

/** The invite-link prompt is "popped" by dropping the pending code it shows. */
internal class InviteLinkNavigator(private val store: InviteLinkStore) {
    // Popping just clears the pending code in the store; no screen stack is touched.
    fun pop() = store.clearPendingCode()
}
/**
 * A new navigator is built on each access; it holds nothing but the store.
 */
internal val SdkHost.navigator: InviteLinkNavigator get() = InviteLinkNavigator(inviteLinkStore)

// ---- components under the names and parameters these screens use
@Composable
internal fun inviteStatus(invitee: InviteeDetail) = InviteStatus(invitee)

@Composable
internal fun inlineWarning(message: String, onRetry: () -> Unit) = OfflineBanner(onRetry = onRetry, message = message)

@Composable
internal fun HorizontalDivider() = AppDivider()

/**
 * style is passed through as the component's variant.
 */
@Composable
internal fun AppButton(text: String, onClick: () -> Unit, style: ButtonStyle, enabled: Boolean = true) =
    AppButton(text, onClick, variant = style, enabled = enabled)

@Composable
internal fun AppAvatar(uri: String?, size: Dp) = AppAvatar(url = uri, size = size)

/**
 * The modifier named valueModifier is applied to the whole row.
 */
@Composable
internal fun KeyValueRow(key: String, value: String, valueModifier: Modifier) = KeyValueRow(key, value, modifier = valueModifier)

/**
 * Padding is forwarded only when given, so the component's own default applies otherwise.
 */
@Composable
internal fun KeyValueRow(label: String, value: String, modifier: Modifier = Modifier, verticalPadding: Dp? = null, mono: Boolean = false) =
    if (verticalPadding != null) KeyValueRow(label, value, modifier, verticalPadding = verticalPadding) else KeyValueRow(label, value, modifier)

@Composable
internal fun NoticeBar(text: String, semanticTone: Tone, icon: @Composable () -> Unit) = NoticeBar(text, tone = semanticTone, icon = icon)

/**
 * The next page number is the request key, and the load-more error becomes the retry text.
 */
@Composable
internal fun PaginationFooter(hasMore: Boolean, loadingMore: Boolean, moreError: String?, nextPage: Int, onLoadMore: () -> Unit, enabled: Boolean) =
    PaginationFooter(hasMore = hasMore, loading = loadingMore, retryText = moreError, requestKey = nextPage, onLoadMore = onLoadMore, enabled = enabled)

@Composable
internal fun RefreshBox(refreshing: Boolean, onRefresh: () -> Unit, modifier: Modifier, content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit) =
    app.ui.components.RefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)

/**
 * The unit is shown as the card's footer.
 */
@Composable
internal fun MiniStatCard(label: String, value: String, unit: String, icon: ImageVector, modifier: Modifier) =
    MiniStatCard(label, value, modifier, icon = icon, footer = unit)

/**
 * The test tag is the first non-null of key, name and testTag: key null and name "x" gives "x";
 * all three null gives null.
 */
@Composable
internal fun AppCard(
    key: String? = null,
    name: String? = null,
    testTag: String? = null,
    contentPadding: PaddingValues? = null,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) = AppCard(padding = contentPadding, arrangement = verticalArrangement, testTag = key ?: name ?: testTag, content = content)

@Composable
internal fun ConfiguredText(text: String, color: Color, style: TextStyle, maxLines: Int, maxLinesAllowExpand: Boolean, modifier: Modifier = Modifier) =
    ConfiguredText(text, modifier, color = color, maxLines = maxLines, style = style)

/** Keys one invitee row by its item and position and lays the row out in a line. */
internal class CompositeChildKey(private val item: Any?, private val index: Int) {
    // Compose keys the row's remembered state to the (item, index) pair.
    @Composable
    fun use(content: @Composable RowScope.() -> Unit) = key(item, index) {
        Row(verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

/**
 * Builds a new key holder on each call.
 */
internal fun useCompositeChildKey(item: Any?, index: Int) = CompositeChildKey(item, index)

// ---- session store and reward gate under the names the prompts use (one prompt per account and
// session version: the account id stands for the code the prompt remembers)
internal val SdkHost.prefsCache: AdSession get() = session
/**
 * The screens' retry policy is the reward gate itself.
 */
internal val SdkHost.retryPolicy get() = rewardGate
internal val reward.RewardGate.visibilityFlow get() = visibleFlow
internal val AdSession.rewardFlow get() = versionFlow
/**
 * The remembered code is the current user id, and the last-seen stamp is the session version, so
 * the prompt is tracked per account.
 */
internal val AdSession.inviteCode: String? get() = currentUserId()
internal val AdSession.lastSeen: Long get() = sessionVersion()
/**
 * Both use AdSession's per-user shown list under the id "new_user_reward". bindInviteCode goes
 * through the (profileId, id) overload of markShown, which returns false when the id was already
 * recorded.
 */
internal fun AdSession.isInviteCodeUsed(code: String): Boolean = isShown(code, "new_user_reward")
internal fun AdSession.bindInviteCode(code: String) = markShown(code, "new_user_reward")

@Composable
internal fun AppNavBar(title: String, onBack: () -> Unit, testTag: String, menuActions: Map<String, () -> Unit>, after: @Composable RowScope.() -> Unit) =
    app.ui.components.AppNavBar(title, onBack = onBack, menus = menuActions, trailingContent = after, testTag = testTag)

/**
 * onLeadingClick becomes the back action and name becomes the test tag.
 */
@Composable
internal fun AppNavBar(title: String, onLeadingClick: () -> Unit, name: String) =
    app.ui.components.AppNavBar(title, onBack = onLeadingClick, testTag = name)

/**
 * body is passed as the dialog's content.
 */
@Composable
internal fun AppDialog(title: String, onDismiss: () -> Unit, testTag: String, body: @Composable ColumnScope.() -> Unit, actions: @Composable () -> Unit) =
    app.ui.components.AppDialog(title, content = body, actions = actions, onDismiss = onDismiss)

@Composable
internal fun PageSkeleton(variant: app.ui.components.SkeletonKind) = app.ui.components.PageSkeleton(variant)

/**
 * Arguments are passed by position in the component's order: message, modifier, description, icon,
 * ctaLabel, cta.
 */
@Composable
internal fun EmptyState(message: String, description: String, icon: ImageVector, cta: () -> Unit, ctaLabel: String, modifier: Modifier) =
    app.ui.components.EmptyState(message, modifier, description, icon, ctaLabel, cta)

@Composable
internal fun ConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmLabel: String,
    confirmLoading: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) = app.ui.components.ConfirmDialog(title, message, onConfirm, onDismiss, confirmText = confirmLabel, loading = confirmLoading, content = content)

@Composable
internal fun AppBottomSheet(onDismiss: () -> Unit, name: String, content: @Composable ColumnScope.() -> Unit) =
    app.ui.components.AppBottomSheet(onDismiss, testTag = name, content = content)

/** The invite-link sheet is hidden while its bind request runs. */
@Composable
internal fun AppBottomSheet(onDismissRequest: () -> Unit, visible: Boolean, title: String, contentTag: String, content: @Composable ColumnScope.() -> Unit) {
    // With visible false the sheet leaves composition, so its content's remembered state is
    // dropped; onDismissRequest is not called.
    if (visible) app.ui.components.AppBottomSheet(onDismissRequest, title = title, testTag = contentTag, content = content)
}

/**
 * An unspecified tint leaves the colour to the component.
 */
@Composable
internal fun ConfiguredIcon(name: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = Color.Unspecified) =
    app.ui.components.ConfiguredIcon(name, contentDescription, modifier, tint)
/**
 * Session recovery goes to the same auth service as auth.
 */
internal val SdkHost.sessionRecovery get() = authService
