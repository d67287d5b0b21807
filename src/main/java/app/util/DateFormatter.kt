/*
 * Turns server time text into an Instant by trying four ISO-8601 shapes in turn, then renders it
 * in the Asia/Shanghai zone with one of the fixed patterns. Every text formatter goes through the
 * private format, which returns "" for null or blank text and the input unchanged when no shape
 * parses. relative() takes the current time as a parameter, so its buckets can be checked against
 * a fixed now.
 */
package app.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats the server's ISO-8601 times for display, in the server's zone (Asia/Shanghai). Text
 * that does not parse is shown as it came.
 */
object DateFormatter {
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val date = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val time = DateTimeFormatter.ofPattern("HH:mm")
    private val longDate = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")

    /**
     * Tries the shapes from strictest to loosest: Instant.parse takes a trailing Z, OffsetDateTime
     * takes an explicit offset, text with no zone is read as Shanghai wall time, and a bare date
     * becomes its Shanghai midnight. Returns null when all four fail.
     */
    fun parseInstant(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        return runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).atZone(zone).toInstant() }.getOrNull()
            ?: runCatching { LocalDate.parse(text).atStartOfDay(zone).toInstant() }.getOrNull()
    }

    fun parse(text: String?): LocalDate? = parseInstant(text)?.atZone(zone)?.toLocalDate()

    private fun format(text: String?, formatter: DateTimeFormatter): String {
        if (text.isNullOrBlank()) return ""
        // A null from parseInstant falls through the safe calls to the elvis, so text that cannot
        // be read is shown exactly as it came.
        return parseInstant(text)?.atZone(zone)?.format(formatter) ?: text
    }

    fun format(text: String?): String = format(text, dateTime)

    /** The day key ("yyyy-MM-dd") of an epoch-millisecond time. */
    fun format(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).atZone(zone).format(date)

    fun formatDateTime(text: String?): String = format(text, dateTime)

    fun formatDisplay(text: String?): String = format(text, dateTime)

    fun formatIso(text: String?): String = format(text, dateTime)

    fun formatDate(text: String?): String = format(text, date)

    fun formatTime(text: String?): String = format(text, time)

    fun formatShanghaiLong(text: String?): String = format(text, longDate)

    /** "刚刚" / "N分钟前" / "N小时前" / "N天前", then the date. */
    fun relative(text: String?, nowMillis: Long = System.currentTimeMillis()): String {
        // Unparseable text is returned as is, and null becomes empty.
        val instant = parseInstant(text) ?: return text.orEmpty()
        // Long division truncates toward zero: 59 999 ms gives 0 minutes (刚刚), and 90 minutes
        // gives 1小时前. A time in the future gives zero or negative minutes and also lands on 刚刚.
        val minutes = (nowMillis - instant.toEpochMilli()) / 60_000L
        return when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "${minutes}分钟前"
            minutes < 24 * 60 -> "${minutes / 60}小时前"
            // 10 080 minutes (seven days) or more falls through to the plain yyyy-MM-dd date.
            minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)}天前"
            else -> instant.atZone(zone).format(date)
        }
    }
}
