/*
 * Checks EpgDates: XMLTV timestamps with and without offsets, their calendar limits, Stalker civil
 * times in a zone, and formatting back to XMLTV.
 */
package com.telbevia.epgimport

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EpgDatesTest {
  private val noon = 1704110400000L // 2024-01-01 12:00 UTC

  @Test
  fun xmltvOffsetsAreSubtractedFromTheLocalTime() {
    assertEquals(noon, EpgDates.parseXmltvDate("20240101120000"))
    // +0130 is ahead of UTC, so 12:00 +0130 is 10:30 UTC, 90 minutes before noon.
    assertEquals(noon - 90 * 60_000L, EpgDates.parseXmltvDate("20240101120000 +0130"))
    // A tab separates too, and -0500 adds five hours.
    assertEquals(noon + 5 * 3_600_000L, EpgDates.parseXmltvDate("20240101120000\t-0500"))
    assertEquals(noon, EpgDates.parseXmltvDate("20240101120000 \u3000"))
    // Rejected: offsets of 24 hours or 60 minutes, three offset digits, a Z, and a 13-digit time.
    listOf("20240101120000 +2400", "20240101120000 +0160", "20240101120000 +100", "20240101120000 Z", "2024010112000").forEach {
      assertNull(it, EpgDates.parseXmltvDate(it))
    }
  }

  @Test
  fun xmltvDatesCheckTheCalendarAndAllowHour24OnlyAtMidnight() {
    assertEquals(1709164800000L, EpgDates.parseXmltvDate("20240229000000"))
    // 2000 is a leap year; 2100 below is not, and April has no 31st.
    assertEquals(951782400000L, EpgDates.parseXmltvDate("20000229000000"))
    // 24:00:00 is the next midnight, twelve hours after noon.
    assertEquals(noon + 12 * 3_600_000L, EpgDates.parseXmltvDate("20240101240000"))
    assertEquals(-86_400_000L, EpgDates.parseXmltvDate("19691231000000"))
    listOf("20230229000000", "21000229000000", "20240431000000", "20241301000000", "20240101240100", "20240101126000").forEach {
      assertNull(it, EpgDates.parseXmltvDate(it))
    }
  }

  @Test
  fun stalkerTimesAreCivilTimesInTheGivenZone() {
    val utc = TimeZone.getTimeZone("UTC")
    val berlin = TimeZone.getTimeZone("Europe/Berlin")
    assertEquals(noon, EpgDates.stalkerTimeToMs("2024-01-01 12:00", utc))
    assertEquals(noon + 30_000L, EpgDates.stalkerTimeToMs("2024-01-01 12:00:30", utc))
    // Berlin is an hour ahead in January, so its noon is 11:00 UTC.
    assertEquals(noon - 3_600_000L, EpgDates.stalkerTimeToMs("2024-01-01 12:00:00", berlin))
    // Hour 36 rolls over to noon the next day.
    assertEquals(noon + 86_400_000L, EpgDates.stalkerTimeToMs("2024-01-01 36:00:00", utc))
    assertNull(EpgDates.stalkerTimeToMs("2024-01-01T12:00:00", utc))

    assertEquals("20240701140000 +0200", EpgDates.formatXmltvDate(1719835200000L, berlin))
    assertEquals("20240101070000 -0500", EpgDates.formatXmltvDate(noon, TimeZone.getTimeZone("America/New_York")))
  }
}
