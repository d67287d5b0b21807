/*
 * Wraps clickable so that each tap plays a click through the ClickFeedback in LocalSoundPlayer
 * before running the caller's handler. Providing another ClickFeedback for LocalSoundPlayer
 * changes or mutes the sound for that subtree.
 */
package app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import app.sound.ClickFeedback
import app.sound.DefaultSoundPlayerImpl

/**
 * 点击音播放器，可通过 CompositionLocalProvider 替换。
 */
val LocalSoundPlayer = staticCompositionLocalOf<ClickFeedback> { DefaultSoundPlayerImpl }

/**
 * 带点击音的 clickable：先播放点击音，再执行 [onClick]。
 */
@Composable
fun Modifier.tappable(
    enabled: Boolean = true,
    role: Role? = Role.Button,
    indication: androidx.compose.foundation.Indication? = null,
    source: MutableInteractionSource? = null,
    interactionSource: MutableInteractionSource? = null,
    onClick: () -> Unit
): Modifier {
    // source wins when both are given; if both are null, clickable gets null.
    val source = source ?: interactionSource
    val soundPlayer = LocalSoundPlayer.current
    // Keyed on the player and onClick, so the lambda is rebuilt only when either changes. The
    // click plays before onClick runs, even if onClick then throws.
    val wrappedOnClick = remember(soundPlayer, onClick) {
        {
            soundPlayer.playClick()
            onClick()
        }
    }
    return this.clickable(
        interactionSource = source,
        indication = indication,
        enabled = enabled,
        role = role,
        onClick = wrappedOnClick
    )
}
