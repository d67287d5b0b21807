package app.ui.channel

import androidx.compose.ui.Modifier
import app.model.ChannelCommission
import app.model.ChannelMember
import app.model.ChannelProfile
import app.ui.components.StyleConfig
import app.ui.components.applyStyleModifier
import app.ui.components.formatLong
import app.ui.components.formatWanUnits
import org.json.JSONObject

// The channel screens were written against these names; each stands for the member or component
// that holds the value today.

internal val ChannelState.profileLoading: Boolean get() = loading && profile == null
internal val ChannelState.editorError: String? get() = editError
internal val ChannelState.isBusy: Boolean get() = busy
internal val ChannelState.isRefreshing: Boolean get() = refreshing
internal val ChannelState.isShowCommissions: Boolean get() = showCommissions
internal val ChannelState.itemCount: Int get() = if (showCommissions) commissions.size else members.size

internal val ChannelProfile.paidAmount: Long get() = paid
internal val ChannelMember.avatar: String? get() = avatarUrl
internal val ChannelCommission.type: String get() = category
internal val ChannelCommission.amountFen: Long get() = amount

internal fun Long.formatWanUnits(): String = formatWanUnits(this)
internal fun Long.formatLong(): String = formatLong(this)

/** A copy of the style's JSON, safe to change. */
internal fun StyleConfig.json(): JSONObject = copyJson()
internal fun Modifier.cardStyle(style: StyleConfig, applyPadding: Boolean): Modifier = applyStyleModifier(style, applyPadding)
