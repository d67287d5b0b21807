/*
 * Shows legal agreements in two ways: a full-screen reader for one document, and a startup consent
 * panel listing the agreements still pending. The panel keeps only the documents that match a
 * pending brief on code, version and consentKey, and passes a tapped one to onRead. Agreeing is
 * allowed only when every pending brief has a matching document with a non-blank body and nothing
 * is loading. Otherwise the panel offers a reload through onRetry.
 */
package legal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.article.ArticleBlock
import app.article.parseArticleBody
import app.model.AgreementBrief
import app.model.LegalDocument
import app.theme.AppTheme
import app.theme.Dimens
import components.AppButtonRow
import components.AppIcons
import components.AppNavBar
import components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import components.RenderButton
import app.ui.components.ScrollColumn
import components.appDivider
import components.pressable

@Composable
fun LegalDocumentScreen(
    document: LegalDocument,
    onClose: () -> Unit,
) {
    // System back calls the same onClose as the nav bar's back action, so both ways of leaving
    // behave alike.
    BackHandler(onBack = onClose)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppNavBar(
            title = document.title,
            subtitle = "版本 ${document.version}",
            onBack = onClose,
            testTag = "legal-sheet.legal-document-screen.header"
        )
        ScrollColumn(
            modifier = Modifier.padding(start = AppTheme.dimens.spacing16Third, end = AppTheme.dimens.spacing18Alt),
        ) {
            // A blank body is replaced by a fallback notice before parsing, so the reader shows
            // that notice instead of an empty page. Every block is drawn as plain text. Image
            // blocks show only their alt text, and Html blocks show their raw markup string. Only
            // headings get the heading style.
            parseArticleBody(document.body.ifBlank { "正文暂未下发，请稍后再试。" }).forEach { block ->
                val isHeading = block is ArticleBlock.Heading
                ConfiguredText(
                    when (block) {
                        is ArticleBlock.Heading -> block.text
                        is ArticleBlock.Paragraph -> block.text
                        is ArticleBlock.Quote -> block.text
                        is ArticleBlock.Image -> block.alt
                        is ArticleBlock.Html -> block.html
                    },
                    color = AppTheme.colors.textPrimary,
                    style = if (isHeading) AppTheme.type.heading else AppTheme.type.body
                )
                // The fixed 12dp gap follows every block, including the last one.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

@Composable
fun StartupAgreements(
    documents: List<LegalDocument>,
    pending: List<AgreementBrief>,
    onAgree: () -> Unit,
    onRead: (LegalDocument) -> Unit,
    onExit: () -> Unit,
    onRetry: () -> Unit,
    loading: Boolean
) {
    // A document is kept only if one pending brief matches it on all three of code, version and
    // consentKey. For example, the same code with an older version is dropped. The list order
    // follows documents, not pending.
    val startupDocuments = documents.filter { document ->
        pending.any {
            it.code == document.code && it.version == document.version && it.consentKey == document.consentKey
        }
    }
    // Every pending agreement needs a matching document with a non-blank body.
    val contentReady = pending.isNotEmpty() && pending.all { agreement ->
        startupDocuments.any { document ->
            document.code == agreement.code &&
                document.version == agreement.version &&
                document.consentKey == agreement.consentKey &&
                !document.body.isBlank()
        }
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f, fill = false) lets this scrolling area shrink to fit its content but never
        // grow past the space left. This keeps the button row below it on screen while long lists
        // scroll inside.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ConfiguredText(
                "请阅读以下协议，了解我们如何保护你的个人信息。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.body
            )
            Spacer(Modifier.height(Dimens.spacing8))
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                startupDocuments.forEach { document ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .pressable({ onRead(document) })
                            .heightIn(min = Dimens.spacing52)
                            .padding(vertical = Dimens.spacing8),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.spacing12),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ConfiguredText(
                            document.title,
                            Modifier.weight(1f),
                            color = AppTheme.colors.textTitle,
                            style = AppTheme.type.body
                        )
                        ConfiguredIcon(
                            AppIcons.chevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = AppTheme.colors.iconTint
                        )
                    }
                    appDivider()
                }
            }
            // The notice and the reload button also appear when pending is empty, because
            // contentReady requires at least one pending brief. With two pending briefs where one
            // matching document has a blank body, contentReady is false and the notice appears as
            // well.
            if (!contentReady) {
                ConfiguredText(
                    "协议内容暂不可用，请重试后继续。",
                    color = AppTheme.colors.textMuted,
                    style = AppTheme.type.caption
                )
                // Reload is disabled while loading, so a tap cannot start another load before the
                // current one finishes.
                RenderButton("重新加载协议", onRetry, style = ButtonStyle.Text, size = ButtonSize.Sm, enabled = !loading, tag = "legal-sheet.startup-agreements.button")
            }
            Spacer(Modifier.height(Dimens.spacing16))
            ConfiguredText(
                "点击「同意并继续」即表示同意以上协议。",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.caption
            )
        }
        Spacer(Modifier.height(Dimens.spacing16))
        AppButtonRow {
            RenderButton("不同意并退出", onExit, Modifier.weight(1f), style = ButtonStyle.Ghost, size = ButtonSize.Lg, tag = "legal-sheet.startup-agreements.button-2")
            // Agreeing needs both contentReady and not loading, while the exit button is always
            // enabled, so the user can leave even when the agreements never load.
            RenderButton("同意并继续", onAgree, Modifier.weight(1f), enabled = contentReady && !loading, size = ButtonSize.Lg, tag = "legal-sheet.startup-agreements.button-3")
        }
    }
}
