/*
 * Lays out the sign-in scroll body: the rewards section, then a padded rule line below it. Neither
 * child gets caller callbacks for these actions; each writes straight into a MutableState the
 * caller owns, either the selected date or the calendar visibility flag.
 */
package app.ui.signin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.SignInStatus

@Composable
internal fun ColumnScope.SignInScrollContent(
    state: SignInState,
    onRetry: () -> Unit,
    selectedDate: MutableState<String?>,
    status: SignInStatus,
    showCalendar: MutableState<Boolean>,
) {
    SignInRewardsContent(
        state = state,
        onRetry = onRetry,
        onDateSelected = remember(selectedDate) { { date: String -> selectedDate.value = date } },
    )
    Box(
        modifier = Modifier.padding(horizontal = 20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        SignInRuleLine(status, onClick = remember(showCalendar) { { showCalendar.value = true } })
    }
}
