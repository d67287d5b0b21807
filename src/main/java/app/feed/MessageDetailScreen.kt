/*
 * Renders a single message's detail page and wires it to a per-message view model. The route reads
 * the SDK host from composition, gets a MessagesViewModel keyed by the message id, and passes that
 * view model's state and load function down to the stateless screen. From that state, the screen
 * shows one of three branches: a skeleton, an error with retry, or the scrollable content. A body
 * that contains HTML tags is parsed into annotated text with styled, underlined links. Any other
 * body is split into trimmed non-blank lines, and each line is drawn as its own paragraph.
 */
package app.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.bootstrap.LocalSdkHost
import app.bootstrap.SdkHost
import app.model.ContentMessageDetail
import app.theme.AppTheme
import app.ui.components.AppIcon
import app.ui.components.AppNavBar
import app.ui.components.ConfiguredAnnotatedText
import app.ui.components.ConfiguredText
import app.ui.components.PageSkeleton
import app.ui.components.ScrollColumn
import app.ui.components.errorState
import app.ui.components.pageWidth

@Composable
fun MessageDetailRoute(
    messageId: String,
    onBack: () -> Unit,
) {
    val sdkHost: SdkHost = LocalSdkHost.current
    // Keying by messageId gives each distinct message its own view model instance in the store.
    // The factory captures sdkHost and messageId so that the view model is built with both.
    val viewModel: MessagesViewModel = viewModel(
        key = messageId,
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                @Suppress("UNCHECKED_CAST")
                return MessagesViewModel(sdkHost, messageId) as T
            }
        },
    )
    val state: MessageDetailState = viewModel.state

    MessageDetailScreen(
        state = state,
        onBack = onBack,
        onRetry = viewModel::load,
    )
}

@Composable
fun MessageDetailScreen(
    state: MessageDetailState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = AppTheme.colors
    val dimens = AppTheme.dimens
    val detail: ContentMessageDetail? = state.detail

    Column(
        modifier
            .fillMaxSize()
            .background(Color.Transparent),
    ) {
        AppNavBar(title = "公告详情", onBack = onBack, testTag = "message-detail-screen.message-detail-screen.header")

        // The skeleton shows only while loading with nothing to display yet, so a reload that
        // happens after detail exists keeps the content on screen. For example, loading=true with
        // detail=null gives the skeleton, and loading=false with detail=null gives the error
        // branch.
        if (state.loading && detail == null) {
            PageSkeleton(
                AppIcon.Article,
                Modifier
                    .pageWidth()
                    .padding(
                        start = dimens.pageStart,
                        end = dimens.pageEnd,
                        top = dimens.pageVertical,
                        bottom = dimens.pageVertical,
                    ),
            )
        } else if (detail == null) {
            // Reached whenever detail is null and not loading. A null error falls back to a fixed
            // message, and retry calls the view model's load.
            errorState(message = state.error ?: "消息加载失败", onRetry = onRetry, modifier = Modifier.fillMaxSize())
        } else {
            ScrollColumn(modifier = Modifier.padding(start = dimens.pageStart, end = dimens.pageEnd)) {
                Column {
                    ConfiguredText(
                        text = detail.message.title,
                        color = t.textPrimary,
                        style = AppTheme.type.titleStyle,
                    )
                    Spacer(Modifier.height(12.dp))
                    ConfiguredText(
                        text = formatPublishDate(detail.message.publishDate),
                        color = t.textSecondary,
                        style = AppTheme.type.dateStyle,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Fall back to the summary when the body is blank.
                    val raw = detail.body.ifBlank { detail.message.summary.orEmpty() }
                    // A tag needs a letter right after the angle bracket. Text like "a < b" or
                    // "x<3" therefore stays plain, while "<p>" or "</b>" switches to HTML parsing.
                    if (htmlTagRegex.containsMatchIn(raw)) {
                        val linkColor = t.linkColor
                        // Parsing reruns only when the raw text or the theme's link color changes,
                        // not on every recomposition.
                        val annotated = remember(raw, linkColor) {
                            AnnotatedString.fromHtml(
                                htmlString = raw,
                                linkStyles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                            )
                        }
                        ConfiguredAnnotatedText(
                            text = annotated,
                            modifier = Modifier.padding(bottom = 16.dp),
                            color = t.textBody,
                            style = AppTheme.type.bodyStyle,
                        )
                    } else {
                        // Each non-blank line becomes a separate text with 16dp of spacing below
                        // it.
                        raw.toNonBlankLines().forEach { line ->
                            ConfiguredText(
                                text = line,
                                modifier = Modifier.padding(bottom = 16.dp),
                                color = t.textBody,
                                style = AppTheme.type.bodyStyle,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Matches an opening or closing HTML tag.
private val htmlTagRegex = Regex("</?[a-zA-Z][^>]*>")

/**
 * Splits on newlines and trims each piece, which also strips a trailing carriage return. For
 * example, "a\r\n\n  b " yields ["a", "b"], and an empty or all-blank string yields an empty list.
 */
private fun String.toNonBlankLines(): List<String> = split('\n').map { it.trim() }.filter { it.isNotEmpty() }
