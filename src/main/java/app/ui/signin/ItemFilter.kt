package app.ui.signin

import java.time.YearMonth

/** Month paging for the sign-in calendar. */
internal object ItemFilter {
    /** The (year, month) that lies [offset] months from [year]-[month]; offset -1 from 2026-01 gives 2025-12. */
    fun forRange(year: Int, month: Int, offset: Int): Pair<Int, Int> =
        YearMonth.of(year, month).plusMonths(offset.toLong()).let { it.year to it.monthValue }
}
