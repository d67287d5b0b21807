/*
 * Holds one shared, empty composable lambda with a RowScope receiver.
 */
package app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object NavBarSingletons {
    val navBarLambda: @Composable RowScope.() -> Unit = {}
}
