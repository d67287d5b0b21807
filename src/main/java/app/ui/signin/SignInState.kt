/*
 * Holds the immutable UI state of the sign-in screen: loading, signing and make-up progress, error
 * and message text, and both the chosen and the current calendar month.
 */
package app.ui.signin

import app.model.SignInCalendar
import app.model.SignInStatus

data class SignInState(
    val currentCalendar: SignInCalendar? = null,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val status: SignInStatus? = null,
    val calendar: SignInCalendar? = null,
    val year: Int? = null,
    val month: Int? = null,
    val currentYear: Int = 0,
    val currentMonth: Int = 0,
    val isCalendarLoading: Boolean = false,
    val calendarError: String? = null,
    val isSigning: Boolean = false,
    val makingUpDate: String? = null,
    val makeupErrorDate: String? = null,
    val makeupError: String? = null,
    val error: String? = null,
    val message: String? = null,
) {
    // No year selected counts as current; otherwise both year and month must match the current ones.
    val isCalendarCurrent: Boolean
        get() = year == null || (year == currentYear && month == currentMonth)

    /**
     * Falls back to currentYear when no year is chosen. currentYear is 0 until set, so this yields
     * 0 if neither is filled in. A year equal to currentYear with month still null still makes
     * isCalendarCurrent false.
     */
    val yearOrDefault: Int
        get() = year ?: currentYear

    val monthOrDefault: Int
        get() = month ?: currentMonth
}
