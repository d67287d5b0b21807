package app.ui.builder

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.model.TreeNode

/** TemplateRenderer under the names some screens call it by: renders [nodes], handing page blocks to [content]. */
@Composable
fun renderNodes(nodes: List<TreeNode>, modifier: Modifier = Modifier, content: @Composable (TreeNode) -> Unit) =
    TemplateRenderer(nodes, modifier, business = content)

@Composable
fun RenderNodes(nodes: List<TreeNode>, isRoot: Boolean = false, modifier: Modifier = Modifier, content: @Composable (TreeNode) -> Unit) =
    TemplateRenderer(nodes, modifier, fill = isRoot, business = content)
