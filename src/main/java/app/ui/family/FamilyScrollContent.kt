/*
 * Chooses the family screen's scrolling body. It first shows an offline banner with retry when the
 * state holds an error. It then shows the join/create section for non-members, or the joined
 * section with member actions for members. Callbacks pass through unchanged. fundsState is the
 * only mutable state involved, and it is handed to setSelection.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.FamilyMe
import app.ui.components.offlineBanner

internal class FamilyScrollContent(
    private val state: FamilyState,
    private val me: FamilyMe,
    private val onJoin: () -> Unit,
    private val onCreate: () -> Unit,
    private val onRetry: () -> Unit,
    private val onInvite: () -> Unit,
    private val onLeave: () -> Unit,
    private val onDissolve: () -> Unit,
    private val onExtract: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val fundsState: MutableState<String>,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun Content(columnScope: ColumnScope) {
        // The banner appears in addition to the section below, so content still renders while an
        // error is present.
        state.error?.let { offlineBanner(onRetry, message = it) }
        if (!me.isMember) {
            showFamilySection(onJoin, onCreate, me.config)
        } else {
            joinedSection(
                state,
                onRetry,
                onInvite,
                onLeave,
                onDissolve,
                onExtract,
                onLoadMore,
                { setSelection(fundsState, "funds") },
                onSelect
            )
        }
    }
}
