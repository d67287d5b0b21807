package app.ui.legal

import androidx.compose.runtime.Composable
import app.model.LegalDocument

/** The settings page's name for the one legal document screen, [legal.LegalDocumentScreen]. */
@Composable
fun LegalDocumentScreen(document: LegalDocument, onBack: () -> Unit) = legal.LegalDocumentScreen(document, onBack)
