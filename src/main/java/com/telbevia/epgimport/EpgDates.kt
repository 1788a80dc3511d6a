package com.telbevia.epgimport

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * EPG date handling. XMLTV offsets are applied with exact integer timestamp arithmetic. The
 * whitespace test is the ECMAScript WhiteSpace plus LineTerminator set; `\u001C`..`\u001F` are not
 * included even though Java's Character.isWhitespace accepts them.
 *
 * Stalker `start` values use "YYYY-MM-DD HH:MM:SS" and are read as civil fields in a given timezone.
 */
object EpgDates {

    /** Stalker dates: "YYYY-MM-DD HH:MM:SS" (seconds optional). */
    private val STALKER_TIME = Regex("""^(\d{4})-(\d{2})-(\d{2}) (\d{2}):(\d{2})(?::(\d{2}))?$""")

    /**
     * February is listed as 29 days so leap days pass this table; non-leap February 29 is rejected
     * separately below.
     */
    private val DAYS_IN_MONTH = intArrayOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

    /**
     * Parse an XMLTV timestamp ("YYYYMMDDHHMMSS ±HHMM"; offset optional, default +0000) to epoch
     * ms, or null when unparsable. Validates month/day/leap-day and allows hour 24 only at midnight.
     */
    fun parseXmltvDate(value: String): Long? {
        if (value.length < 14) return null
        for (i in 0 until 14) if (value[i] !in '0'..'9') return null
        var tz = 0
        var rest = 14
        // Whitespace between the timestamp and the offset is skipped, so a value with only
        // trailing whitespace keeps the default +0000.
        while (rest < value.length && value[rest].isJsWhitespace()) rest++
        if (rest < value.length) {
            // The offset must be exactly a sign and four digits.
            if (value.length - rest != 5) return null
            val sign = value[rest]
            if (sign != '+' && sign != '-') return null
            for (i in rest + 1 until value.length) if (value[i] !in '0'..'9') return null
            val tzHr = digits(value, rest + 1, 2)
            val tzMin = digits(value, rest + 3, 2)
            // Offsets range from -2359 to +2359; anything beyond is treated as unparsable, not
            // clamped.
            if (tzHr > 23 || tzMin > 59) return null
            tz = (if (sign == '-') -1 else 1) * (tzHr * 60 + tzMin)
        }
        val y = digits(value, 0, 4)
        val m = digits(value, 4, 2)
        val d = digits(value, 6, 2)
        val hh = digits(value, 8, 2)
        val mm = digits(value, 10, 2)
        val ss = digits(value, 12, 2)
        if (m !in 1..12) return null
        if (d !in 1..DAYS_IN_MONTH[m - 1] || (m == 2 && d == 29 && !isLeapYear(y)) || mm > 59 || ss > 59) return null
        // "240000" is allowed and lands on the next day's midnight, because 24 * 3600 seconds is
        // added to the day start.
        if (hh > 24 || (hh == 24 && (mm > 0 || ss > 0))) return null
        val dayStart = daysFromCivil(y, m, d) * 86_400L
        val civilSeconds = dayStart + hh * 3_600L + mm * 60L + ss
        // Subtracting the offset converts local to UTC, e.g. "20240101120000 +0130" gives 12:00
        // minus 90 minutes, which is 10:30 UTC.
        return (civilSeconds - tz * 60L) * 1_000L
    }

    /** Format epoch ms back to XMLTV ("YYYYMMDDHHMMSS ±HHMM") in the given timezone. */
    fun formatXmltvDate(ms: Long, timeZone: TimeZone = TimeZone.getDefault()): String {
        val cal = GregorianCalendar(timeZone).apply { timeInMillis = ms }
        // The offset is taken at this instant, so daylight saving is included, in whole minutes.
        val off = timeZone.getOffset(ms) / 60000
        val absOff = abs(off)
        return "%04d%02d%02d%02d%02d%02d %s%02d%02d".format(
            Locale.ROOT,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND),
            if (off < 0) "-" else "+",
            absOff / 60,
            absOff % 60,
        )
    }

    /**
     * Stalker programme `start` ("YYYY-MM-DD HH:MM:SS") -> epoch ms in the given timezone, or
     * null when the shape is wrong.
     */
    fun stalkerTimeToMs(value: String, timeZone: TimeZone = TimeZone.getDefault()): Long? {
        val g = STALKER_TIME.matchEntire(value)?.groupValues ?: return null
        val cal = GregorianCalendar(timeZone).apply {
            // clear() drops the milliseconds the calendar picked up from the current time, which
            // set() below does not overwrite.
            clear()
            // Lenient mode rolls out-of-range fields into the next unit instead of throwing.
            isLenient = true
            set(
                g[1].toInt(), g[2].toInt() - 1, g[3].toInt(),
                g[4].toInt(), g[5].toInt(), g[6].ifEmpty { "0" }.toInt(),
            )
        }
        return cal.timeInMillis
    }

    /** ECMAScript WhiteSpace + LineTerminator code points. */
    private fun Char.isJsWhitespace(): Boolean = when (this) {
        ' ', '\t', '\n', '\u000B', '\u000C', '\r', '\u00A0', '\u1680', '\u202F', '\u205F', '\u3000', '\uFEFF' ->
            true
        '\u2028', '\u2029' ->
            true
        else ->
            code in 0x2000..0x200A
    }

    private fun isLeapYear(y: Int): Boolean = y % 4 == 0 && y % 100 != 0 || y % 400 == 0

    private fun digits(str: String, start: Int, count: Int): Int {
        var n = 0
        for (i in start until start + count) n = n * 10 + (str[i] - '0')
        return n
    }

    /** Days since 1970-01-01 for a proleptic-Gregorian (y, m 1..12, d). */
    private fun daysFromCivil(y: Int, m: Int, d: Int): Long {
        val yy = (if (m <= 2) y - 1 else y).toLong()
        // floorDiv keeps the era correct for years below zero.
        val era = Math.floorDiv(yy, 400L)
        val yoe = yy - era * 400L
        // Days are counted from March 1, so a leap day falls at the end of the shifted year. Check
        // for 1970-01-01: yy=1969, era=4, yoe=369, doy=306, doe=135080, and
        // 584388+135080-719468=0.
        val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146_097 + doe - 719_468L
    }

}
