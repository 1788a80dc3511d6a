/*
 * Tests of LiveTsReconnectPlugin and TsSplicer, which together make a live MPEG-TS HTTP stream
 * that drops and is reopened read as one unbroken stream. The helpers build synthetic 188-byte
 * transport packets with a PTS on each PES start, and inspect decodes a byte stream back into PES
 * indexes and a continuity check. A mock server serves a first connection that breaks mid-body and
 * a second one that overlaps it. The tests expect the wrapped data source to reconnect, drop the
 * repeated PES and keep the continuity counters running, to leave sources with a known length and
 * non-TS media unchanged, and to be applied only to the URL shapes the plugin accepts.
 */
package com.telbevia.video

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import com.brentvatne.common.api.Source
import com.brentvatne.react.ReactNativeVideoManager
import com.facebook.react.bridge.JavaOnlyMap
import com.telbevia.TestServers
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Elementary stream PID carried by every packet these helpers build.
 */
private const val PID = 0x100
/**
 * At the standard 90 kHz PTS clock, 3600 ticks put consecutive PES 40 ms apart, and BASE_PTS of 90
 * 000 is one second.
 */
private const val TICKS_PER_PES = 3600L
private const val BASE_PTS = 90_000L

/** PES [index] of a live video stream: a start packet with its PTS and one continuation, counters from [cc]. */
private fun pes(index: Int, cc: Int, base: Long = BASE_PTS): ByteArray {
  // Masked to 33 bits, the width of a PTS, so indexes past the wrap point start again near 0.
  val pts = (base + index * TICKS_PER_PES) and ((1L shl 33) - 1)
  val start = ByteArray(188) { 0xFF.toByte() }
  // Sync byte 0x47, the payload-unit-start bit, payload-only with the counter, then a PES header
  // for video stream 0xE0 with only a PTS flagged, written across 5 bytes with marker bits; the
  // rest of the packet stays 0xFF.
  byteArrayOf(0x47, (0x40 or (PID shr 8)).toByte(), PID.toByte(), (0x10 or (cc and 0xF)).toByte(),
      0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
      (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(), (((pts shr 14) and 0xFE) or 1).toByte(),
      (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte()).copyInto(start)
  val next = ByteArray(188) { 0xFF.toByte() }
  // Continuation packet: no start bit, and the counter is one past the start packet's.
  byteArrayOf(0x47, (PID shr 8).toByte(), PID.toByte(), (0x10 or ((cc + 1) and 0xF)).toByte()).copyInto(next)
  return start + next
}

/** One connection's bytes: PES [range], continuity counters starting at 0 as a fresh server connection does. */
private fun ts(range: IntRange, base: Long = BASE_PTS) =
    range.withIndex().fold(ByteArray(0)) { bytes, (i, index) -> bytes + pes(index, 2 * i, base) }

/** The PES indexes that start in [bytes], and whether the continuity counters run on without a break. */
private fun inspect(bytes: ByteArray, base: Long = BASE_PTS): Pair<List<Int>, Boolean> {
  val packets = bytes.toList().chunked(188).map { it.toByteArray() }
  val counters = packets.map { it[3].toInt() and 0xF }
  // Counters must rise by one modulo 16 from each packet to the next.
  val continuous = counters.zipWithNext().all { (a, b) -> b == (a + 1) and 0xF }
  val starts = packets.filter { it[1].toInt() and 0x40 != 0 }.map { p ->
    val pts = ((p[13].toLong() and 0x0E) shl 29) or ((p[14].toLong() and 0xFF) shl 22) or ((p[15].toLong() and 0xFE) shl 14) or
        ((p[16].toLong() and 0xFF) shl 7) or ((p[17].toLong() and 0xFE) shr 1)
    (Math.floorMod(pts - base, 1L shl 33) / TICKS_PER_PES).toInt()
  }
  return starts to continuous
}

@RunWith(RobolectricTestRunner::class)
class LiveTsReconnectTest {
  private val server = TestServers.start()
  /**
   * Registers the plugin so that overrideMediaDataSourceFactory can wrap matching sources.
   */
  private val manager = ReactNativeVideoManager.getInstance().apply { registerPlugin(LiveTsReconnectPlugin) }

  @After
  fun stop() = server.shutdown()

  private fun source(path: String) = Source.parse(JavaOnlyMap.of("uri", server.url(path).toString()), RuntimeEnvironment.getApplication())

  /**
   * Returns null when the plugin doesn't wrap the source.
   */
  private fun wrapped(path: String) = manager.overrideMediaDataSourceFactory(source(path), DefaultHttpDataSource.Factory())

  /**
   * Reads until `bytes` bytes have arrived or the source reports end of input, so a shorter result
   * means the stream ended early.
   */
  private fun read(dataSource: DataSource, bytes: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (out.size() < bytes) {
      val read = dataSource.read(buffer, 0, minOf(buffer.size, bytes - out.size()))
      if (read == C.RESULT_END_OF_INPUT) break
      out.write(buffer, 0, read)
    }
    return out.toByteArray()
  }

  @Test
  fun aDroppedLiveStreamContinuesAsOneStreamWithoutRepeats() {
    // The first response breaks off during its body, and the second restarts at PES 20, so the PES
    // it shares with the first response arrive twice.
    server.enqueue(MockResponse().setChunkedBody(Buffer().write(ts(0..49)), 1000).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
    server.enqueue(MockResponse().setChunkedBody(Buffer().write(ts(20..99)), 1000))

    val dataSource = wrapped("/live/1234.ts")!!.createDataSource()
    // A chunked live response has no length, so open reports LENGTH_UNSET.
    assertEquals(C.LENGTH_UNSET.toLong(), dataSource.open(DataSpec(source("/live/1234.ts").uri!!)))
    // Reads 99 PES of two packets each, enough to go past the point where the first connection
    // broke.
    val (starts, continuous) = inspect(read(dataSource, 99 * 2 * 188))
    dataSource.close()

    assertEquals((0..98).toList(), starts)
    assertTrue(continuous)
    // Two requests means exactly one reconnect was made.
    assertEquals(2, server.requestCount)
  }

  @Test
  fun onlyLiveTsSourcesAreWrapped() {
    assertNull(wrapped("/hls/index.m3u8"))
    assertNull(wrapped("/live.php?extension=ts&stream=1"))
    assertNull(wrapped("/live.php?extension=m3u8&play_token=t"))
    assertTrue(wrapped("/live.php?extension=ts&play_token=t") != null)
    // Only the last two URL shapes are wrapped: an HLS playlist, a live.php stream with no
    // play_token and an m3u8 stream with one are all left alone.
    assertTrue(wrapped("/play/1234") != null)
  }

  @Test
  fun knownLengthsAndOtherMediaPassThroughUnchanged() {
    // Setting byte 3 to 0x17 changes the first packet's counter from 0 to 7, which breaks
    // continuity in recorded content.
    val recorded = ts(0..9, base = 0).also { it[3] = 0x17 }
    server.enqueue(MockResponse().setBody(Buffer().write(recorded)))
    server.enqueue(MockResponse().setChunkedBody("#EXTM3U not a transport stream ".repeat(100), 512))

    for ((expected, length) in listOf(recorded to recorded.size.toLong(), "#EXTM3U not a transport stream ".repeat(100).toByteArray() to C.LENGTH_UNSET.toLong())) {
      val dataSource = wrapped("/live/1.ts")!!.createDataSource()
      assertEquals(length, dataSource.open(DataSpec(source("/live/1.ts").uri!!)))
      // Asking for one more byte than expected checks that nothing is added or held back, for a
      // response with a known length and for chunked text that isn't TS.
      assertArrayEquals(expected, read(dataSource, expected.size + 1))
      dataSource.close()
    }
  }

  @Test
  fun splicerDropsRepeatsAcrossTheTimestampWrapAndJoinsSplitPackets() {
    // The base sits three PES before 2^33, so PES 3 onward have wrapped to small PTS values.
    val base = (1L shl 33) - 3 * TICKS_PER_PES
    val splicer = TsSplicer()
    val out = ByteArrayOutputStream()
    splicer.startConnection()
    // 100-byte chunks split packets across process calls, so the splicer has to join them.
    ts(0..5, base).toList().chunked(100).forEach { splicer.process(it.toByteArray(), 0, it.size, out) }
    splicer.startConnection()
    val second = ts(3..8, base)
    // The offset of 2 skips the two leading bytes that don't belong to the stream.
    splicer.process(byteArrayOf(0x12, 0x34) + second, 2, second.size, out)

    // The second connection's PES 3 to 5 repeat output that has already been written and are
    // dropped, leaving PES 0 to 7 once each with unbroken counters.
    assertEquals((0..7).toList() to true, inspect(out.toByteArray(), base))
    assertFalse(splicer.isNotLive)
  }

  @Test
  fun aLargeRewindOnThePrimaryPidIsNotLive() {
    val splicer = TsSplicer()
    val out = ByteArrayOutputStream()
    splicer.startConnection()
    ts(3000..3005).let { splicer.process(it, 0, it.size, out) }
    splicer.startConnection()
    ts(0..3).let { splicer.process(it, 0, it.size, out) }

    // Going back from PES 3000 to PES 0 rewinds the PTS by 3000 × 3600 ticks, 120 seconds, and the
    // splicer then reports the stream as not live.
    assertTrue(splicer.isNotLive)
  }
}
