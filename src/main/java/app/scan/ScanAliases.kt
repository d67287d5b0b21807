package app.scan

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import app.model.FamilyPeek
import app.model.InviteMe
import app.ui.components.AppIcons

// The names the scan screen and its nav content call, joined to the declarations that do the work.

internal val ScanState.judging: Boolean get() = joining
internal val ScanState.isPeekLoading: Boolean get() = peekLoading
internal val FamilyPeek.message: String? get() = reasonMessage
internal val AppIcons.Photo: ImageVector get() = Image

/** The invite link handleInviteUri compares a scanned https link with (the user's own share link). */
internal val InviteMe.inviteCode: String? get() = shareUrl

@Composable
internal fun AppButton(text: String, onClick: () -> Unit, disabled: Boolean, loading: Boolean = false) =
    app.ui.components.AppButton(text, onClick, enabled = !disabled, loading = loading)

/** The scan page as the nav content calls it, in ScanScreen's parameter order. */
@Composable
fun scanScreen(
    state: ScanState,
    onCameraPermission: (Boolean) -> Unit,
    onCode: (String) -> Unit,
    onAlbumCode: (String) -> Unit,
    onRetryPeek: () -> Unit,
    onDismissPeek: () -> Unit,
    onConfirmJoin: () -> Unit,
    onJoined: () -> Unit,
    onConsumeMessage: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) = ScanScreen(state, onCameraPermission, onCode, onAlbumCode, onRetryPeek, onDismissPeek, onConfirmJoin, onJoined, onConsumeMessage, onBack, modifier)
