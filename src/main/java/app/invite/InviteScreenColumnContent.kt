/*
 * Lays out the invite screen column from an InviteState snapshot and an optional invite code, and
 * sends user actions back through the supplied callbacks. It picks one of three top panels: the
 * hero card when both a code and a share URL exist, a plain code card when only the code exists,
 * or the claim panel when there is no code. Invite counts and invitee rows appear only when the
 * state is identified and an invite is loaded. Otherwise the stats show dashes and an
 * empty-records card appears. Copy actions write to the clipboard, then show a confirmation
 * through the message state.
 */
package app.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.config.AppConfig
import app.locals.LocalBrandStyle
import app.model.JsonWrapper
import app.theme.AppColors
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppMessageState
import app.ui.components.ConfiguredText
import app.ui.components.MiniStatCard
import app.ui.components.SectionHead
import app.ui.components.formatCompactInt
import app.ui.components.offlineBanner

private class InviteScreenColumnContent(
	private val inviteState: InviteState,
	private val inviteCode: String?,
	private val onShare: () -> Unit,
	private val clipboard: ClipboardManager,
	private val messageState: AppMessageState,
	private val json: JsonWrapper,
	private val onMoreRecords: () -> Unit,
	private val onRetry: () -> Unit,
	private val colors: AppColors,
	private val onClaim: () -> Unit,
	private val claimState: MutableState<Boolean>,
) {
	/**
	 * The confirmation is shown after setText, so it appears only if the clipboard write returns
	 * normally.
	 */
	private fun copyText(manager: ClipboardManager, session: AppMessageState, text: String) {
		manager.setText(AnnotatedString(text))
		session.show("已复制")
	}

	@Composable
	fun ColumnScope.content() {
		val error = inviteState.error
		// The banner is added above the rest of the content rather than replacing it, so invite
		// data already in the state still renders below an error.
		if (error != null) offlineBanner(onRetry, text = error)
		val invite = inviteState.invite
		// shareUrl is null both when no invite is loaded and when the loaded invite has no URL,
		// and either case falls through to the simpler panels.
		val shareUrl = invite?.shareUrl
		if (inviteCode != null && shareUrl != null) {
			showInviteHeroCard(inviteCode, shareUrl, onShare, copyText = { copyText(clipboard, messageState, it) })
		} else if (inviteCode != null) {
			AppCard(key = "invite-screen.invite-screen.card", verticalArrangement = Arrangement.spacedBy(Dimens.spacing12)) {
				ConfiguredText("推荐码", color = colors.textPrimary(), style = AppTheme.type.body())
				InviteCodeBlock(code = inviteCode, onCopy = { copyText(clipboard, messageState, it) })
			}
		} else {
			// claimState is passed straight through to the claim panel; this class neither reads
			// nor writes it.
			AppCard(key = "invite-screen.invite-screen.card-2") {
				claimCodePanel(colors, inviteState = inviteState, onClaim = onClaim, claimState = claimState)
			}
		}
		val message = inviteState.message
		if (message != null) ConfiguredText(
			text = message,
			color = colors.textPrimary(),
			style = AppTheme.type.body(),
			modifier = Modifier.padding(top = Dimens.spacing8),
		)
		// Uses the invite screen's own section_gap when configured, otherwise the page-state
		// section_gap; the same gap closes the column at the end.
		Spacer(
			modifier = Modifier.height(
				Dp(LocalBrandStyle.current.screen("invite").dimenOr("section_gap", LocalBrandStyle.current.pageState.dimen("section_gap"))),
			),
		)
		Row(
			horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing48Alt),
			verticalAlignment = Alignment.Top,
		) {
			MiniStatCard(
				label = "已邀请",
				value = if (inviteState.identified && invite != null) invite.inviteeCount.toString() else "—",
				unit = "人",
				icon = AppIcons.users,
				modifier = Modifier.weight(1f),
			)
			MiniStatCard(
				label = "累计已解锁",
				value = if (inviteState.identified && invite != null) formatCompactInt(invite.unlocked) else "—",
				unit = AppConfig.brandName.toString(),
				icon = AppIcons.coin,
				modifier = Modifier.weight(1f),
			)
		}
		Spacer(modifier = Modifier.height(AppTheme.dimens.spacing52Alt))
		SectionHead(title = json.readString("records_title"), actionLabel = "邀请进度", onAction = onMoreRecords)
		// Rows are hidden unless identified, even if the loaded invite carries invitees, so the
		// empty-records card shows instead.
		val invitees = if (inviteState.identified) {
			invite?.invitees ?: emptyList()
		} else {
			emptyList()
		}
		if (invitees.isEmpty()) {
			AppCard(key = "invite-screen.invite-screen.card-3") {
				ConfiguredText("暂无邀请记录", color = colors.textPrimary(), style = AppTheme.type.body())
				ConfiguredText(
					text = if (inviteCode != null) "分享推荐码给好友开始报名" else "填写推荐码后可邀请好友记录",
					color = colors.textSecondary(),
					style = AppTheme.type.caption(),
					modifier = Modifier.padding(top = Dimens.spacing6),
				)
			}
		} else {
			AppCard(key = "invite-screen.invite-screen.card-4", contentPadding = PaddingValues(0.dp)) {
				invitees.forEachIndexed { index, item ->
					val invitee = item as InviteeRaw
					// Each row is keyed by both the item and its position in the list.
					useCompositeChildKey(item, index).use {
						ConfiguredText(
							text = invitee.inviteeNickname ?: invitee.nickname ?:
								invitee.displayName ?:
								invitee.inviteeName ?:
								"校友${index + 1}",
							color = colors.textPrimary(),
							style = AppTheme.type.body(),
							maxLines = 1,
							maxLinesAllowExpand = true,
							modifier = Modifier.weight(1f, fill = false),
						)
						ConfiguredText(
							text = "已报名",
							color = colors.textSecondary(),
							style = AppTheme.type.caption(),
							maxLines = 1,
							maxLinesAllowExpand = true,
						)
					}
					// Dividers go only between rows: with three invitees, indices 0 and 1 get one,
					// and index 2, the lastIndex, does not.
					if (index != invitees.lastIndex) {
						HorizontalDivider()
					}
				}
			}
		}
		Spacer(
			modifier = Modifier.height(
				Dp(LocalBrandStyle.current.screen("invite").dimenOr("section_gap", LocalBrandStyle.current.pageState.dimen("section_gap"))),
			),
		)
	}
}
