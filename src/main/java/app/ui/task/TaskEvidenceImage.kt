/*
 * Shows one evidence image inline and opens it full screen when tapped. URLs that start with
 * "private:" are fetched as bytes through the task API inside a launched effect, and the bytes are
 * handed to Coil as the model. Other URLs are resolved through AppConfig and loaded by Coil
 * directly. Compose state, reset for each URL, holds the fetched bytes, any load error, the dialog
 * flag and the aspect ratio measured from the decoded image. The small private helpers at the end
 * only read or write those state holders.
 */
package app.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.auth.TaskApi
import app.api.ErrorMapper
import app.bootstrap.Result
import app.config.AppConfig
import app.theme.AppTheme
import app.theme.Dimens
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.ConfiguredText
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage

/**
 * The inline image and the dialog image share one model, so opening the dialog does not start a
 * second API fetch. The inline image gets its accessibility description through semantics instead
 * of through its own contentDescription.
 */
@Composable
internal fun showEvidenceImage(url: String, description: String, api: TaskApi? = null) {
    // Keyed on url, so a new URL starts with no bytes and no error rather than showing the
    // previous image's data.
    val imageBytes = remember(url) { mutableStateOf<ByteArray?>(null) }
    val loadError = remember(url) { mutableStateOf<String?>(null) }

    // Private URLs are loaded through the API as raw bytes
    LaunchedEffect(url, api) {
        // Public URLs need no fetch here, because Coil loads them from the resolved address
        // further down.
        if (!url.startsWith("private:")) return@LaunchedEffect
        // Without an API the private bytes are never fetched, so the model stays null.
        if (api == null) return@LaunchedEffect
        val portfileKey = url.removePrefix("private:")
        // Only the key after the prefix is sent, so "private:abc" reads asset "abc". On failure a
        // mapped message is stored and the bytes stay null.
        when (val result = api.readAsset(portfileKey)) {
            is Result.Success -> updateImageBytes(imageBytes, result.value)
            is Result.Failure -> updateLoadError(loadError, ErrorMapper.toMessage(result.error))
        }
    }

    // The error caption is drawn above the image. The image is still composed and shows its own
    // error slot.
    if (getLoadError(loadError) != null) {
        ConfiguredText(
            text = getLoadError(loadError) ?: "",
            color = AppTheme.colors.error,
            style = AppTheme.type.caption
        )
    }

    // In inspection mode, as in previews, the model is null, so neither the network nor the API is
    // touched.
    val imageModel: Any? = if (LocalInspectionMode.current) {
        null
    } else if (url.startsWith("private:")) {
        getImageBytes(imageBytes)
    } else {
        AppConfig.resolveUrl(url)
    }
    val fullImageOpen = remember(url) { mutableStateOf(false) }
    // Starts square (1f) until the first successful load reports the real ratio.
    val aspectRatio = remember(url) { mutableFloatStateOf(1f) }
    // Tapping opens the dialog. The indication is null, so no ripple is drawn.
    SubcomposeAsyncImage(
        model = imageModel,
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(getAspectRatio(aspectRatio))
            .clip(RoundedCornerShape(Dimens.cornerRadius))
            .background(AppTheme.colors.imageBackground)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = "查看大图",
                onClick = { openFullImage(fullImageOpen) }
            )
            .semantics { setImageDescription(description, this) },
        loading = { CircularProgressIndicator() },
        error = { Icon(imageVector = Icons.Default.Warning, contentDescription = null) },
        onSuccess = { state ->
            updateAspectRatioFromResult(
                aspectRatio,
                state
            )
        },
        contentScale = ContentScale.Fit
    )
    if (isFullImageOpen(fullImageOpen)) {
        // With usePlatformDefaultWidth set to false, the dialog content can fill the whole screen
        // instead of the platform's narrower default width.
        Dialog(
            onDismissRequest = { closeFullImage(fullImageOpen) },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // safeDrawingPadding keeps the header and the image clear of system bars and display
            // cutouts.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.colors.previewBackground)
                    .safeDrawingPadding()
                    .padding(Dimens.spacing16)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title the width left over, so the close button always
                    // sits at the end of the row.
                    ConfiguredText(
                        text = description,
                        modifier = Modifier.weight(1f),
                        color = AppTheme.colors.onPreviewBackground,
                        style = AppTheme.type.title
                    )
                    AppIconButton(
                        icon = AppIcons.close,
                        description = "关闭图片预览",
                        onClick = { dismissFullImage(fullImageOpen) }
                    )
                }
                // weight(1f) gives the image all the height below the header row. Fit keeps the
                // whole picture visible inside that space.
                SubcomposeAsyncImage(
                    model = imageModel,
                    contentDescription = description,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    loading = { CircularProgressIndicator() },
                    error = { Icon(imageVector = Icons.Default.Warning, contentDescription = null) },
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

private fun isFullImageOpen(state: MutableState<Boolean>): Boolean {
    return state
        .value
}

private fun setFullImageOpen(state: MutableState<Boolean>, value: Boolean) {
    state
        .value = value
}

private fun getAspectRatio(state: MutableFloatState): Float {
    return state
        .floatValue
}

private fun setAspectRatio(state: MutableFloatState, value: Float) {
    state
        .floatValue = value
}

private fun openFullImage(state: MutableState<Boolean>) {
    setFullImageOpen(state, true)
}

private fun setImageDescription(description: String, semantics: SemanticsPropertyReceiver) {
    semantics
        .contentDescription = description
}

private fun updateAspectRatioFromResult(
    state: MutableFloatState,
    result: AsyncImagePainter.State.Success
) {
    // Drawables report -1 for intrinsicWidth and intrinsicHeight when they have no intrinsic size,
    // so the guard skips those and also avoids dividing by zero. Example: a 1200×800 image gives
    // 1.5, making the inline box one and a half times wider than tall.
    result
        .result
        .drawable
        .let { drawable ->
            if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                setAspectRatio(
                    state,
                    drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
                )
            }
        }
}

private fun closeFullImage(state: MutableState<Boolean>) {
    setFullImageOpen(state, false)
}

private fun getImageBytes(state: MutableState<ByteArray?>): ByteArray? {
    return state
        .value
}

private fun setImageBytesState(state: MutableState<ByteArray?>, value: ByteArray?) {
    state
        .value = value
}

private fun getLoadError(state: MutableState<String?>): String? {
    return state
        .value
}

private fun setLoadErrorState(state: MutableState<String?>, value: String?) {
    state
        .value = value
}

private fun setFullImageOpenState(state: MutableState<Boolean>, value: Boolean) {
    setFullImageOpen(state, value)
}

/**
 * Called from the launched effect when readAsset succeeds. Writing the state recomposes the image
 * with the new byte model.
 */
private fun updateImageBytes(state: MutableState<ByteArray?>, value: ByteArray?) {
    setImageBytesState(state, value)
}

private fun updateLoadError(state: MutableState<String?>, value: String?) {
    setLoadErrorState(state, value)
}

/**
 * Used by the close button, while the dialog's dismiss request uses closeFullImage. Both set the
 * flag to false.
 */
private fun dismissFullImage(state: MutableState<Boolean>) {
    setFullImageOpenState(state, false)
}
