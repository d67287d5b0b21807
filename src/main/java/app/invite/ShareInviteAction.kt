/*
 * Shares the invite poster for the state's share URL, shows any failure as a message, and clears
 * the visible flag in every case.
 */
package app.invite

import android.content.Context

import androidx.compose.runtime.MutableState

import app.ui.components.AppMessageState

internal suspend fun ShareInviteAction(
	context: Context,
	title: String,
	subtitle: String,
	state: InviteState,
	session: AppMessageState,
	visible: MutableState<Boolean>,
) {
	try {
		// A missing URL throws here, so the catch shows this text as the message.
		val url = state.invite?.shareUrl ?: error("邀请分享地址暂不可用")
		PosterRenderer.sharePoster(context, title, subtitle, url)
	} catch (exception: Exception) {
		session.show(exception.message ?: "海报分享失败，请重试")
	} finally {
		visible.value = false
	}
}
