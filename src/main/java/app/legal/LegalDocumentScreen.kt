package app.legal

import androidx.compose.runtime.Composable
import app.model.LegalDocument

/** A legal document page, as the WeChat login page opens it; the page itself is legal.LegalDocumentScreen. */
@Composable
fun LegalDocumentScreen(document: LegalDocument, onClose: () -> Unit) {
    legal.LegalDocumentScreen(document, onClose)
}
