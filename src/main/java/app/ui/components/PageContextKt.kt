package app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal holding a per-page boolean flag.
 * Defaults to false.
 */
val LocalPageFlag = staticCompositionLocalOf { false }

/**
 * CompositionLocal providing a registry of page-scoped actions keyed by name.
 */
val LocalPageActions = staticCompositionLocalOf { PageActionRegistry() }

/**
 * Register actions for the current screen.
 * When the screen is disposed, the actions it registered are removed again.
 */
@Composable
fun RegisterPageActions(actions: Map<String, () -> Unit>) {
    val registry = LocalPageActions.current
    // A new actions map instance disposes the old registration and registers again.
    DisposableEffect(registry, actions) {
        // Same-named entries from another screen are overwritten.
        registry.actions.putAll(actions)
        onDispose {
            // Removal is by identity, so an entry since replaced by another screen stays.
            actions.forEach { (k, v) ->
                // only remove if same lambda reference (best-effort heuristic)
                if (registry.actions[k] === v) registry.actions.remove(k)
            }
        }
    }
}

/** Page-scoped actions by name; RegisterPageActions fills it, server-driven blocks call into it. */
class PageActionRegistry {
    val actions: MutableMap<String, () -> Unit> = mutableMapOf()
}

@Composable
fun registerPageActions(actions: Map<String, () -> Unit>) = RegisterPageActions(actions)
