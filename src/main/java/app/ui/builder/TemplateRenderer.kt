package app.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import app.config.AppConfig
import app.model.TreeNode
import app.ui.components.ButtonSize
import app.ui.components.LocalPageActions
import app.ui.components.PageNavigation
import app.ui.components.applyStyleModifier
import app.ui.components.componentStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.ConfiguredText
import app.ui.components.RenderButton
import app.ui.components.StyledSeparator
import coil.compose.AsyncImage
import locals.AppLocals
import res.StringIds

/**
 * Template Renderer
 *
 * Recursively renders a [TreeNode] tree using Compose primitives.
 *
 * Supports layout containers ([section], [stack], [shared_ref], [row], [grid]),
 * simple components, and hands page components to the provided content slot
 * or to a fallback renderer.
 */

// ---------------------------------------------------------------------------
// Fallback renderer — overridable via CompositionLocal
// ---------------------------------------------------------------------------

/**
 * CompositionLocal that provides a fallback renderer for node types that do not
 * belong to the current page.
 */
val LocalFallbackRenderer = staticCompositionLocalOf<@Composable (TreeNode) -> Unit> {
    // By default, nodes of other pages render nothing unless a provider overrides this local.
    // Because it is static, changing it recomposes the whole subtree that reads it.
    defaultFallbackRenderer()
}

private fun defaultFallbackRenderer(): @Composable (TreeNode) -> Unit =
    TemplateRendererSingletons.templateRendererLambda

private object TemplateRendererSingletons {
    val templateRendererLambda: @Composable (TreeNode) -> Unit = { _: TreeNode ->
    }
}

// ---------------------------------------------------------------------------
// RenderNode
// ---------------------------------------------------------------------------

/**
 * Renders a single [TreeNode] and all its descendants.
 *
 * Node rendering rules:
 * - [section], [stack], [shared_ref]: vertical containers — recursively render children
 * - [row]: children side by side, each with equal weight
 * - [grid]: children in rows of "columns" cells, padded with spacers
 * - Other types: [content] when the type's suffix names the current page,
 *   otherwise [LocalFallbackRenderer]
 *
 * @param node The node to render.
 * @param fill Whether the node fills the available height.
 * @param content Caller-supplied composable invoked for nodes of the current page.
 *                Receives the [TreeNode] so callers can inspect type/settings.
 */
@Composable
fun RenderNode(
    node: TreeNode,
    fill: Boolean = false,
    content: @Composable (TreeNode) -> Unit,
    horizontal: Alignment.Horizontal = Alignment.Start
) {
    val brand = AppLocals.brandStyle.current
    // Descendants see the brand with this node's path as prefix. The code below still reads the
    // outer brand for gaps and the page match.
    val shapes = remember(brand, node.path) { brand.withPrefix(node.path) }
    androidx.compose.runtime.CompositionLocalProvider(
        AppLocals.brandStyle provides shapes,
        app.theme.AppTheme2.LocalAppShapes provides app.theme.AppDimens.fromPageState(shapes.pageState)
    ) {

    val settings = node.settings
    // "shared_ref" is not in this list, so it stacks its children with no gap.
    val gap = if (node.type in listOf("section", "stack", "row", "grid")) {
        // "item" and "section" pick brand presets. Any other value uses the node's "gap", which
        // defaults to the section gap.
        when (settings.readString("spacing")) {
            "item" -> brand.pageState.readInt("item_gap").dp
            "section" -> brand.pageState.readInt("section_gap").dp
            else -> settings.readIntOr("gap", brand.pageState.readInt("section_gap")).dp
        }
    } else 0.dp
    // An unknown or missing alignment inherits the parent's value, and that value is then passed
    // down to every child.
    val contentAlign = when (settings.json.optString("alignment")) {
        "start" -> Alignment.Start
        "end" -> Alignment.End
        "center" -> Alignment.CenterHorizontally
        else -> horizontal
    }

    val spec = componentStyle("section")
    val baseModifier = Modifier.applyStyleModifier(spec, applyPadding = false)

    when (node.type) {
        "button" -> {
            val localActions = LocalPageActions.current
            val onPageClick = PageNavigation.localPageClickHandler.current
            val target = settings.readString("target")
            val isInternalPage = settings.readString("action") == "page"
            val session = AppLocals.session.current
            val enabled = if (isInternalPage) {
                // An internal page link is disabled only when its page kind resolves and the
                // session reports it as disabled. An unknown target stays enabled.
                PageNavigation.resolvePageKind(target)?.let(session::isFeatureEnabled) ?: true
            } else {
                // For any other action, the button is enabled only when an action is registered
                // under the target.
                localActions.actions[target] != null
            }
            RenderButton(
                text = settings.readString("label"),
                enabled = enabled,
                modifier = Modifier,
                size = ButtonSize.Lg,
                onClick = androidx.compose.runtime.remember(isInternalPage, onPageClick, target, localActions) {
                    {
                        if (isInternalPage) onPageClick(target)
                        else localActions.actions[target]?.invoke()
                    }
                }
            )
        }
        "spacer" -> Spacer(
            Modifier.height(settings.readInt("height").dp).applyStyleModifier(componentStyle("section"))
        )
        "icon" -> ConfiguredIcon(
            icon = PageNavigation.iconForName(settings.readString("icon")),
            contentDescription = settings.readString("description"),
            modifier = Modifier
        )
        "text" -> {
            val textSpec = componentStyle("item")
            val binding = settings.readString("binding")
            // A known binding takes precedence over the literal "text" setting.
            val staticText = when(binding) {
                "app_name" -> stringResource(StringIds.app_name)
                "slogan" -> stringResource(StringIds.slogan)
                else -> settings.readString("text")
            }
            ConfiguredText(
                text = staticText,
                modifier = Modifier.applyStyleModifier(textSpec),
                spec = textSpec
            )
        }
        "image" -> {
            val source = AppConfig.resolveUrl(settings.readString("source"))
            val description = settings.readString("description")
            // Only "cover" crops the image. Every other value, including an empty one, fits it.
            val contentScale = if (settings.readString("fit") == "cover") {
                androidx.compose.ui.layout.ContentScale.Crop
            } else {
                androidx.compose.ui.layout.ContentScale.Fit
            }
            AsyncImage(
                model = source,
                contentDescription = description,
                modifier = Modifier.fillMaxWidth().height(settings.readInt("height").dp).applyStyleModifier(componentStyle("image")),
                contentScale = contentScale
            )
        }
        "divider" -> {
            val dividerSpec = componentStyle("list")
            Box(modifier = Modifier.applyStyleModifier(dividerSpec)) { StyledSeparator(dividerSpec, false) }
        }

        // ------------------------------------------------------------------
        // Layout containers — unified section/stack layout
        // ------------------------------------------------------------------

        "section", "stack", "shared_ref" -> {
            if (fill) Column(baseModifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = contentAlign) {
                node.children.forEach {
                    key(it.path) {
                        // Inside a filling container, only custom children stretch. All others
                        // wrap their content.
                        val childFill = it.isCustomComponent()
                        Box((if (childFill) Modifier.weight(1f) else Modifier).fillMaxWidth()) {
                            RenderNode(it, childFill, content, contentAlign)
                        }
                    }
                }
            }
            else VisibleTemplateColumn(baseModifier, gap, contentAlign) {
                node.children.forEach {
                    key(it.path) {
                        Box(Modifier.fillMaxWidth()) {
                            RenderNode(it, false, content, contentAlign)
                        }
                    }
                }
            }
        }

        "row" -> Row(
            modifier = baseModifier,
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top
        ) {
            node.children.forEach {
                key(it.path) {
                    // Every child gets an equal share of the row width. The row passes its own
                    // fill through unchanged.
                    Box(Modifier.weight(1f)) {
                        RenderNode(it, fill, content, contentAlign)
                    }
                }
            }
        }

        "grid" -> Column(
            modifier = baseModifier,
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = contentAlign
        ) {
            val columns = settings.readIntOr("columns", 1).coerceAtLeast(1)
            // chunked needs columns > 0, so a missing or zero "columns" setting gives one column. Example: 5
            // children with 3 columns give rows of 3 and 2, and the second row gets one spacer.
            node.children.chunked(columns).forEach { rowNodes ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top
                ) {
                    rowNodes.forEach {
                        key(it.path) {
                            Box(Modifier.weight(1f)) {
                                RenderNode(it, false, content, contentAlign)
                            }
                        }
                    }
                    // Pad an incomplete last row so cells keep their width
                    repeat(columns - rowNodes.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // ------------------------------------------------------------------
        // All other types: page content slot or fallback renderer
        // ------------------------------------------------------------------
        else -> {
            val colMod = if (fill) Modifier.fillMaxSize() else Modifier.fillMaxWidth()
            Column(
                modifier = colMod,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = contentAlign
            ) {
                // A type without '.' is compared whole. So a bare type equal to the page name also
                // reaches the content slot. Types are "<page>.<block>": "home.notice" matches page "home".
                if (node.type.substringBefore('.') == brand.page) {
                    // Node belongs to the current page: delegate to the provided content slot
                    content(node)
                } else {
                    // Other type: use fallback renderer
                    LocalFallbackRenderer.current.invoke(node)
                }
            }
        }
    }
    }
}

/**
 * Renders a list of [TreeNode] items vertically.
 */
@Composable
fun TemplateRenderer(
    nodes: List<TreeNode>,
    modifier: Modifier = Modifier,
    fill: Boolean = false,
    business: @Composable (TreeNode) -> Unit
) {
    val brand = AppLocals.brandStyle.current
    // On the base brand, the page is taken from the node types. When no type contains '.', prefix
    // is null and rendering continues with the base brand.
    if (brand.page == "_base") {
        // On the base brand, take the page from the first node type carrying a '.' (its page part)
        val first = with(app.model.TemplateValidator) { nodes.flattenNodes() }.firstOrNull { it.type.contains('.') }
        val prefix = first?.type?.substringBefore('.')
        if (prefix != null) {
            CompositionLocalProvider(AppLocals.brandStyle provides brand.withPageAndPrefix(prefix)) {
                // The nested call reads the provided brand. The return keeps the outer call from
                // also rendering the column.
                TemplateRenderer(nodes, modifier, fill, business)
            }
            return
        }
    }

    Column(
        modifier = modifier,

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        nodes.forEach { node ->
            key(node.path) {
                // Only custom components receive fill. They share the remaining height through
                // weight(1f), while other nodes keep their own height.
                val nodeFill = fill && node.isCustomComponent()
                Box(modifier = (if (nodeFill) Modifier.weight(1f) else Modifier).fillMaxWidth()) {
                    RenderNode(node, fill = nodeFill, content = business)
                }
            }
        }
    }
}

/**
 * Stacks children vertically with [spacing] between them, skipping children that
 * measure to zero height so they leave no gap.
 */
@Composable
private fun VisibleTemplateColumn(
    modifier: Modifier,
    spacing: Dp,
    horizontalAlignment: Alignment.Horizontal,
    content: @Composable () -> Unit,
) {
    val measurePolicy = remember(spacing, horizontalAlignment) {
        MeasurePolicy { measurables, constraints ->
            val layoutDirection = this.layoutDirection
            // Children are measured with minHeight 0 so an empty child can report zero height and
            // be dropped. The parent's minimum height would otherwise force a height on every
            // child.
            val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }
            val visible = placeables.filter { it.height > 0 }
            val spacingPx = spacing.roundToPx()
            // The width is that of the widest visible child, clamped to the constraints.
            // Zero-height children never widen the column.
            val width = constraints.constrainWidth(visible.maxOfOrNull { it.width } ?: 0)
            val height = constraints.constrainHeight(
                visible.sumOf { it.height } + spacingPx * (visible.size - 1).coerceAtLeast(0),
            )
            layout(width, height) {
                var y = 0
                visible.forEach { placeable ->
                    placeable.place(horizontalAlignment.align(placeable.width, width, layoutDirection), y)
                    // The gap after the last child is never placed, which matches the height
                    // computed above.
                    y += placeable.height + spacingPx
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = measurePolicy)
}

/**
 * This walks the whole subtree on every call, and it runs once per child whenever a filling
 * container composes.
 */
private fun TreeNode.isCustomComponent(): Boolean =
    type.contains('.') || with(app.model.TemplateValidator) { children.flattenNodes() }.any { it.type.contains('.') }
