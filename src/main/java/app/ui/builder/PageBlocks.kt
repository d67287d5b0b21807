package app.ui.builder

import androidx.compose.runtime.Composable
import app.ui.locals.LocalConfigBlocks
import app.model.JsonWrapper

/**
 * `PageBlocks` — renders the config nodes of [page]. Each node is drawn by the entry of `content[node.simpleType]`;
 * nodes without an entry are skipped.
 */
@Composable
fun PageBlocks(page: String = "", content: Map<String, @Composable (settings: Any?) -> Unit> = emptyMap(), pageId: String? = null, registry: Map<String, @Composable (JsonWrapper) -> Unit>? = null) {
    val page = pageId ?: page
    val content: Map<String, @Composable (settings: Any?) -> Unit> =
        registry?.mapValues { (_, slot) -> @Composable { settings: Any? -> slot(settings as JsonWrapper) } } ?: content
    // Nodes are matched by simpleType; a type with no entry in content draws nothing instead of
    // failing.
    renderNodes(LocalConfigBlocks.current.nodesForPage(page)) { node ->
        content[node.simpleType]?.invoke(node.settings)
    }
}
