/*
 * Shows modal dialogs built on one shared frame: a fixed-width column that scrolls once it reaches
 * its height cap, holding an optional header, a title, caller content and caller actions, with a
 * message overlay drawn on top. ConfirmDialog and TypeConfirmDialog each build their message text
 * and a stacked pair of buttons, then hand them to AppDialog. AppDialog lets back presses and
 * outside taps close the dialog only when it is given an onDismiss callback, and ConfirmDialog
 * withholds that callback while it is loading.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.text.style.TextOverflow
import app.theme.AppTheme
import app.theme.Dimens

/**
 * Width is fixed whatever the screen size, while height is capped separately from the screen
 * height.
 */
private val dialogWidth: Dp = 300.dp

/**
 * Several parameters are aliases of one another; each alias group is resolved to a single value
 * before anything is drawn.
 */
@Composable
fun AppDialog(
        title: String,
        content: @Composable ColumnScope.() -> Unit = {},
        actions: @Composable () -> Unit = {},
        modifier: Modifier = Modifier,
        onDismiss: (() -> Unit)? = null,
        styleTag: String = "dialog",
        // Other names callers give content, actions and the tag.
        description: (@Composable ColumnScope.() -> Unit)? = null,
        footer: (@Composable () -> Unit)? = null,
        confirmButton: (@Composable () -> Unit)? = null,
        testTag: String? = null,
        body: (@Composable ColumnScope.() -> Unit)? = null,
        buttons: (@Composable () -> Unit)? = null,
        tag: String? = null,
        header: (@Composable () -> Unit)? = null,
        trailingContent: (@Composable ColumnScope.() -> Unit)? = null
) {
    // Shadows the parameter, with description taking precedence over body, then trailingContent,
    // then content; if both body and content are passed, body is shown and content is ignored.
    val content = description ?: body ?: trailingContent ?: content
    // Same precedence scheme for actions: footer first, then confirmButton, buttons and finally
    // actions.
    val actions = footer ?: confirmButton ?: buttons ?: actions
    // testTag takes precedence over tag when both are given.
    val modifier = modifier.optionalTestTag(testTag ?: tag)
    // Caps the dialog at 80% of screen height; on a screen 800dp tall that is 640dp, and any
    // taller content scrolls.
    val maxDialogHeightDp = (LocalConfiguration.current.screenHeightDp * 0.8f).dp

    // With a null onDismiss both dismiss properties are false, so the dialog stays until the
    // caller removes it from composition, for example from an action button.
    Dialog(
            onDismissRequest = { invokeIfPresent(onDismiss) },
            properties = DialogProperties(
                    dismissOnBackPress = onDismiss != null,
                    dismissOnClickOutside = onDismiss != null
            )
    ) {
        Box(
                contentAlignment = Alignment.Center
        ) {
            // heightIn comes before verticalScroll so the scroll container is measured against a
            // bounded height; the caller's modifier is applied first.
            Column(
                    modifier = modifier
                            .width(dialogWidth)
                            .heightIn(max = maxDialogHeightDp)
                            .applyDialogStyle(componentStyle("dialog", styleTag))
                            .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
            ) {
                // Descendants that read LocalComponentStyle get the same style that
                // applyDialogStyle used on the container.
                CompositionLocalProvider(
                        LocalComponentStyle provides componentStyle("dialog", styleTag)
                ) {
                    // The spacer is added only with the header, so a dialog without a header
                    // starts directly at the title.
                    if (header != null) {
                        header()
                        Spacer(modifier = Modifier.height(Dimens.spacing12))
                    }
                    // Long titles are cut to two lines with an ellipsis instead of pushing the
                    // content down.
                    ConfiguredText(
                            text = title,
                            color = AppTheme.colors.textPrimary,
                            style = AppTheme.type.titleMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(Dimens.spacing12))
                    content()
                    // A wider gap separates the content from the action area.
                    Spacer(modifier = Modifier.height(Dimens.spacing20))
                    actions()
                }
            }
            // Overlay spanning the dialog so messages show at its bottom edge
            Box(modifier = Modifier.matchParentSize()) {
                // This box comes after the column inside the same Box, so the messages are drawn
                // above the dialog contents.
                messageHost(
                        messages = LocalAppMessage.current,
                        modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}

/**
 * Two-button confirmation, with the confirm button on top and cancel below, and an optional extra
 * content block under the message.
 */
@Composable
fun ConfirmDialog(
        title: String,
        message: String,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
        confirmText: String = "确认",
        cancelText: String = "取消",
        danger: Boolean = false,
        loading: Boolean = false,
        // Other names callers give confirmText, loading and content; lockConfirm (confirm locked while loading) is what loading already does.
        confirmLabel: String? = null,
        confirmLoading: Boolean = false,
        isBusy: Boolean = false,
        lockConfirm: Boolean = false,
        body: (@Composable ColumnScope.() -> Unit)? = null,
        content: (@Composable ColumnScope.() -> Unit)? = null
) {
    // confirmLabel overrides confirmText; lockConfirm is not read anywhere, so a loading flag is
    // what locks the buttons.
    val confirmText = confirmLabel ?: confirmText
    // Loading if any one of the three flags is true.
    val loading = loading || confirmLoading || isBusy
    val content = content ?: body
    val haptic = rememberHaptic()
    val loadingMessage = "处理中…"
    // While loading, dismissal by back press or outside tap is switched off, so the user cannot
    // close the dialog in the middle of an operation.
    val dismissAction: (() -> Unit)? = if (loading) null else onDismiss

    AppDialog(
            title = title,
            content = {
                ConfiguredText(
                        text = message,
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.type.bodyMedium
                )
                if (content != null) {
                    // The spacer is added only when extra content exists; content(this) runs it in
                    // the column scope of AppDialog.
                    Spacer(modifier = Modifier.height(Dimens.spacing12))
                    content(this)
                }
            },
            actions = {
                Column(
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                        horizontalAlignment = Alignment.Start
                ) {
                    // While loading, the label switches to the loading message and the button is
                    // disabled. On click, danger picks the haptic: a tick for danger, a long-press
                    // effect otherwise.
                    RenderBlockButton(
                            text = if (loading) loadingMessage else confirmText,
                            onClick = {
                                if (danger) haptic.performTickHaptic() else haptic.performLongPressHaptic()
                                onConfirm()
                            },
                            style = if (danger) ButtonStyle.Danger else ButtonStyle.Primary,
                            size = ButtonSize.Lg,
                            enabled = !loading,
                            busy = loading
                    )
                    // Cancel calls onDismiss directly and is disabled while loading, like the back
                    // and outside-tap routes.
                    RenderBlockButton(
                            text = cancelText,
                            onClick = onDismiss,
                            style = ButtonStyle.Quiet,
                            size = ButtonSize.Lg,
                            enabled = !loading
                    )
                }
            },
            modifier = modifier,
            onDismiss = dismissAction
    )
}

/**
 * The confirm button unlocks only after the user types the keyword.
 */
@Composable
fun TypeConfirmDialog(
        title: String,
        message: String,
        keyword: String,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit,
        modifier: Modifier = Modifier,
        confirmText: String = "确认",
        danger: Boolean = false
) {
    val haptic = rememberHaptic()
    // The typed text is remembered, so it lasts through recomposition while the dialog remains in
    // composition.
    var input by remember { mutableStateOf("") }
    // Only the input is trimmed, and the match is case-sensitive: for keyword "DELETE", the input
    // " DELETE " matches but "delete" does not. An empty keyword is matched by blank input.
    val matched = input.trim() == keyword

    AppDialog(
            title = title,
            content = {
                ConfiguredText(
                        text = message,
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.type.bodyMedium
                )
                Spacer(modifier = Modifier.height(Dimens.spacing12))
                TextField(
                        value = input,
                        onValueChange = { input = it },
                        placeholder = "请输入：$keyword"
                )
            },
            actions = {
                Column(
                        verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
                        horizontalAlignment = Alignment.Start
                ) {
                    // Always uses the Danger style whatever danger is set to, and is enabled only
                    // while the input matches.
                    RenderBlockButton(
                            text = confirmText,
                            onClick = {
                                haptic.performTickHaptic()
                                onConfirm()
                            },
                            style = ButtonStyle.Danger,
                            size = ButtonSize.Lg,
                            enabled = matched
                    )
                    // This cancel button has no enabled argument, unlike the one in ConfirmDialog.
                    RenderBlockButton(
                            text = "取消",
                            onClick = onDismiss,
                            style = ButtonStyle.Quiet,
                            size = ButtonSize.Lg
                    )
                }
            },
            modifier = modifier,
            onDismiss = onDismiss
    )
}

/**
 * Calls the callback only when it is non-null, so a dialog without onDismiss ignores dismiss
 * requests.
 */
private fun invokeIfPresent(callback: (() -> Unit)?) {
    callback?.invoke()
}
