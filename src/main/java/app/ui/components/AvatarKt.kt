/*
 * Draws a square avatar of a given size that shows an image loaded from a URL, or a person icon
 * when there is none. AppAvatar merges its alias parameters into one URL and one description,
 * clips the box to the chosen shape over the theme background, and hands the empty, loading and
 * failed states to AvatarPlaceholder.
 */
package app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import app.theme.AppTheme
import coil.compose.SubcomposeAsyncImage

@Composable
fun AppAvatar(
    url: String? = null,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: AvatarShape = AvatarShape.Circle,
    contentDescription: String? = null,
    // Other names callers give url and contentDescription.
    avatar: String? = null,
    avatarUrl: String? = null,
    imageUrl: String? = null,
    uri: String? = null,
    contentDesc: String? = null,
) {
    // The first non-null value wins in the listed order, so a blank url still outranks a usable
    // avatar and leads to the placeholder.
    val url = url ?: avatar ?: avatarUrl ?: imageUrl ?: uri
    val contentDescription = contentDescription ?: contentDesc
    Box(
        modifier = modifier
            .size(size)
            .clip(
                when (shape) {
                    // Each new AvatarShape entry needs its own branch here, since this when must
                    // be exhaustive.
                    AvatarShape.Circle -> CircleShape
                }
            )
            .background(AppTheme.colors.avatarBackground),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // A null or blank URL skips the image request entirely.
            url.isNullOrBlank() -> AvatarPlaceholder(size)
            else -> SubcomposeAsyncImage(
                model = url,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                loading = { AvatarPlaceholder(size) },
                error = { AvatarPlaceholder(size) },
            )
        }
    }
}

@Composable
private fun AvatarPlaceholder(size: Dp) {
    ConfiguredIcon(
        icon = AppIcons.person,
        contentDescription = null,
        modifier = Modifier.size(size * 0.48f),
        tint = AppTheme.colors.iconTint,
    )
}

/** Avatar outline; only the circle is used. */
enum class AvatarShape { Circle }
