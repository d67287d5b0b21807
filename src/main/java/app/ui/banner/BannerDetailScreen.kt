/*
 * Shows one banner's detail page. The route gets a ViewModel for the given id, built by a custom
 * factory around the SDK host from the composition. It then renders the ViewModel's Compose state
 * under a fixed nav bar. While loading it shows a skeleton, on error a retry view, and otherwise a
 * scrolling column. That column holds the title followed by the article body, which is split into
 * blocks and mapped block by block to text or image composables.
 */
package app.ui.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.article.ArticleBlock
import app.article.parseArticleBody
import app.config.AppConfig
import app.theme.AppTheme
import app.ui.components.AppIcon
import app.ui.components.AppNavBar
import app.ui.components.ConfiguredAnnotatedText
import app.ui.components.ConfiguredText
import app.ui.components.PageSkeleton
import app.ui.components.ScrollColumn
import app.ui.components.errorState
import app.ui.components.pageWidth
import coil.compose.SubcomposeAsyncImage
import app.bootstrap.LocalSdkHost

/** 轮播详情页路由：
 * 以资源 ID 通过 [BannerDetailViewModel] 加载详情：
 * 标题直接取详情字段，正文为文章体，按块分别渲染。 */
@Composable
fun BannerDetailRoute(
    id: String,
    onBack: () -> Unit,
) {
    // The factory captures this host. It runs only when no ViewModel exists yet for this key, so a
    // later change of the host does not reach a ViewModel already created.
    val container = LocalSdkHost.current
    // Keying by id gives each banner its own ViewModel in the same store. Opening another id
    // creates a fresh instance instead of reusing one loaded for a different banner.
    val viewModel: BannerDetailViewModel = viewModel(key = id, factory = object : ViewModelProvider.Factory {
        // The cast is needed because create is generic in T. It holds only while this factory is
        // asked for BannerDetailViewModel, which is the only type requested here.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            BannerDetailViewModel(container, id) as T
    })
    val colors = AppTheme.colors
    // detail is null until the first successful fetch, so the title and body below fall back to
    // empty strings through orEmpty.
    val detail = viewModel.detail

    // 文章体按正文内容缓存分块。
    val blocks = remember(detail?.body) { parseArticleBody(detail?.body.orEmpty()) }

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar(
            title = "轮播详情",
            onBack = onBack,
            configKey = "banner-detail-screen.banner-detail-screen.header",
        )
        // The order of the branches matters. loading is checked first, so the skeleton wins even
        // if an error is set. load also clears errorMessage before fetching, so a retry leaves the
        // error view at once.
        when {
            viewModel.loading -> PageSkeleton(AppIcon.Reading)
            // errorMessage is a delegated property, so it cannot be smart-cast after the null
            // check. That is why orEmpty is still needed to pass a non-null String.
            viewModel.errorMessage != null -> errorState(
                message = viewModel.errorMessage.orEmpty(),
                onRetry = { viewModel.load() },
            )
            else -> ScrollColumn(modifier = Modifier.pageWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The title comes from the detail's own field, not from the parsed body, and is
                // always drawn above the blocks.
                ConfiguredText(detail?.title.orEmpty(), style = AppTheme.type.title, color = colors.textPrimary)
                // Blocks are drawn in the order the parser returns them, each spaced 16dp apart by
                // the column's arrangement.
                for (block in blocks) {
                    // Html blocks go through AnnotatedString.fromHtml to keep inline markup.
                    // Heading, Quote and Paragraph render as plain text and differ only in style
                    // and color, with Quote using the secondary text color.
                    when (block) {
                        is ArticleBlock.Image -> {
                            // The block URL goes through AppConfig.resolveUrl before Coil loads
                            // it. While loading, a full-width 2:1 surface-colored spacer holds
                            // space, since the image height is unknown. On failure, a short hint
                            // text replaces the image.
                            SubcomposeAsyncImage(
                                model = AppConfig.resolveUrl(block.url),
                                contentDescription = block.alt,
                                modifier = Modifier.fillMaxWidth(),
                                contentScale = ContentScale.FillWidth,
                                loading = {
                                    Spacer(
                                        Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(2f)
                                            .background(colors.surface),
                                    )
                                },
                                error = {
                                    ConfiguredText(
                                        "图片暂不可用",
                                        style = AppTheme.type.hint,
                                        color = colors.textSecondary,
                                    )
                                },
                            )
                        }
                        is ArticleBlock.Html ->
                            ConfiguredAnnotatedText(
                                AnnotatedString.fromHtml(block.html),
                                style = AppTheme.type.body,
                                color = colors.textPrimary,
                            )
                        is ArticleBlock.Heading ->
                            ConfiguredText(
                                block.text,
                                style = AppTheme.type.heading,
                                color = colors.textPrimary,
                            )
                        is ArticleBlock.Quote ->
                            ConfiguredText(
                                block.text,
                                style = AppTheme.type.body,
                                color = colors.textSecondary,
                            )
                        is ArticleBlock.Paragraph ->
                            ConfiguredText(
                                block.text,
                                style = AppTheme.type.body,
                                color = colors.textPrimary,
                            )
                    }
                }
            }
        }
    }
}
