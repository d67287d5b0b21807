/*
 * Renders a requirement's qualified-example section: a fixed heading, followed by the example
 * image only when requirement.exampleUrl is non-null.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import app.model.TaskRequirement

import app.theme.AppTheme
import app.theme.Dimens

import app.ui.components.ConfiguredText

class QualifiedExampleContent(
    private val requirement: TaskRequirement,
) {
    @Composable
    fun renderQualifiedExample() {
        Column(
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing8),
            horizontalAlignment = Alignment.Start,
        ) {
            ConfiguredText(
                text = "\u5408\u683c\u793a\u4f8b",
                color = AppTheme.colors.textPrimary,
                style = AppTheme.type.body,
            )
            // With a null exampleUrl only the heading is drawn. Otherwise the image description
            // combines requirement.title with a fixed suffix.
            requirement.exampleUrl?.let { imageUrl ->
                val description = "${requirement.title}\u5408\u683c\u793a\u4f8b"
                showEvidenceImage(imageUrl, description)
            }
        }
    }
}
