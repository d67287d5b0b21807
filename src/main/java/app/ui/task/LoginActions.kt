/*
 * Renders two stacked block buttons in the caller's column, each forwarding straight to one
 * constructor callback, with no local state.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.ButtonStyle
import app.ui.components.RenderBlockButton

class LoginActions(
    private val onWechatLogin: () -> Unit,
    private val onLater: () -> Unit
) {
    @Composable
    fun LoginActionsContent(scope: ColumnScope) {
        with(scope) {
            RenderBlockButton(
                text = "微信登录后报名",
                onClick = onWechatLogin
            )
            // The Quiet variant styles this second choice apart from the default-styled first
            // button.
            RenderBlockButton(
                text = "稍后再说",
                variant = ButtonStyle.Quiet,
                onClick = onLater
            )
        }
    }
}
