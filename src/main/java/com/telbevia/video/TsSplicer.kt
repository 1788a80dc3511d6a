package com.telbevia.video

import java.io.ByteArrayOutputStream

/**
 * Joins consecutive MPEG-TS connections into one linear stream.
 *
 * This rewrites the continuity counter so every elementary stream flows as one
 * unbroken sequence, and *drops* the overlap a reconnect re-delivers: after a
 * reconnect, PES packets whose timestamp does not lie past the last one
 * delivered on that PID are discarded.
 *
 * Only PIDs that have been seen starting a PES packet are ever held back; all
 * other packets flow straight through, since they carry no timestamp to drop by.
 *
 * Packets are realigned on the 0x47 sync byte and may arrive split across
 * calls to [process]; the pieces are joined before a packet is handled.
 */
internal class TsSplicer {
  companion object {
    const val PACKET_SIZE = 188
    private const val PROBE_MAX_SKIP = 1024
    /**
     * 1024 + 3 * 188 = 1588 bytes covers every start offset up to PROBE_MAX_SKIP.
     */
    const val PROBE_SIZE = PROBE_MAX_SKIP + PACKET_SIZE * 3
    private const val SYNC_BYTE: Byte = 0x47
    private const val TIMESTAMP_WRAP = 1L shl 33
    /** A rewind farther than this (two minutes at 90 kHz) on the primary PID marks the stream as not live. */
    private const val NOT_LIVE_REWIND_TICKS = 2 * 60 * 90_000L

    /**
     * True when [bytes] contain three sync bytes one packet apart, starting
     * within the first [PROBE_MAX_SKIP] bytes.
     */
    fun isMpegTs(bytes: ByteArray, length: Int): Boolean {
      // Highest start that keeps i + 2 * PACKET_SIZE inside length; for length 400 that is 23, and
      // below 377 bytes the loop never runs.
      val last = minOf(PROBE_MAX_SKIP, length - PACKET_SIZE * 2 - 1)
      for (i in 0..last) {
        if (
          bytes[i] == SYNC_BYTE &&
            bytes[i + PACKET_SIZE] == SYNC_BYTE &&
            bytes[i + PACKET_SIZE * 2] == SYNC_BYTE
        ) {
          return true
        }
      }
      return false
    }

    /** Signed difference `a - b` between two timestamps that wrap at 2^33. */
    fun timestampDiff(a: Long, b: Long): Long {
      var d = Math.floorMod(a - b, TIMESTAMP_WRAP)
      // Folds the wrapped difference into [-2^32, 2^32): a = 5, b = 2^33 - 5 gives 10; swapping
      // them gives -10.
      if (d >= TIMESTAMP_WRAP / 2) d -= TIMESTAMP_WRAP
      return d
    }
  }

  private class PesStart(val timestamp: Long?, val isVideo: Boolean)

  private class PidState {
    /** Last timestamp delivered on this PID. Survives reconnect. */
    var lastTimestamp: Long? = null
    /** Becomes true once this PID has been seen starting a PES packet. */
    var isPes = false
    /** True once this connection has passed the last delivered timestamp on this PID; never drop after. */
    var hasResumed = false
    /** True while a PES packet is being collected in [held]. */
    var isHolding = false
    val held = ByteArrayOutputStream()
    var heldTimestamp: Long? = null
    var heldIsVideo = false
    /** Last continuity_counter emitted; -1 until this PID's first packet. */
    var continuityCounter = -1
  }

  /** Media time delivered on the primary PID, in milliseconds. */
  val deliveredMediaMs: Long
    get() = deliveredTicks / 90

  /** True once a primary PID has been elected from a delivered timestamp. */
  val hasTimestamps: Boolean get() = primaryPid != null

  /**
   * True once a reconnect on the primary PID went back farther than
   * [NOT_LIVE_REWIND_TICKS] behind the last delivered timestamp.
   */
  var isNotLive = false
    private set

  private val pids = HashMap<Int, PidState>()
  /** Accumulates a packet the socket delivered in pieces. */
  private val partial = ByteArray(PACKET_SIZE)
  private var partialLength = 0
  private var isSplicing = false
  /** The PID whose timestamps drive [deliveredMediaMs]. */
  private var primaryPid: Int? = null
  private var primaryIsVideo = false
  private var lastPrimaryTimestamp: Long? = null
  private var deliveredTicks = 0L

  /** Marks the start of a fresh connection. */
  fun startConnection() {
    // A packet cut off by the old connection is thrown away.
    partialLength = 0
    for (pid in pids.values) {
      // An unfinished held PES packet is discarded; its timestamp never became lastTimestamp, so
      // the new connection can deliver it again whole.
      pid.held.reset()
      pid.isHolding = false
      pid.hasResumed = false
    }
    // Overlap can only be dropped once some PID has already delivered a timestamp.
    isSplicing = pids.values.any { it.lastTimestamp != null }
  }

  /**
   * Rewrites [length] bytes of [input] to [out]. Bytes that do not start a
   * packet are skipped — [out] receives only whole packets.
   */
  fun process(input: ByteArray, offset: Int, length: Int, out: ByteArrayOutputStream) {
    var pos = offset
    val end = offset + length
    while (pos < end) {
      // Sync is sought only at a packet boundary; bytes inside a partly filled packet are taken as
      // they come.
      if (partialLength == 0 && input[pos] != SYNC_BYTE) {
        pos++
        continue
      }
      // Takes the rest of the packet or whatever input remains, so one packet can fill up over
      // several calls.
      val wanted = minOf(PACKET_SIZE - partialLength, end - pos)
      System.arraycopy(input, pos, partial, partialLength, wanted)
      partialLength += wanted
      pos += wanted
      if (partialLength == PACKET_SIZE) {
        // Cleared before handling because partial is reused for the next packet; what is kept is
        // copied into held or out.
        partialLength = 0
        processPacket(partial, out)
      }
    }
  }

  private fun processPacket(packet: ByteArray, out: ByteArrayOutputStream) {
    val pid = ((packet[1].toInt() and 0x1F) shl 8) or (packet[2].toInt() and 0xFF)
    val state = pids.getOrPut(pid) { PidState() }

    val pesStart = readPesStart(packet)
    // Once a PID has started a PES packet, the flag never clears.
    if (pesStart != null) state.isPes = true

    // Everything on a PID not known to carry PES passes untouched: it carries
    // no timestamp to check against.
    if (!state.isPes) {
      emit(packet, state, out)
      return
    }

    when {
      // A new PES packet: deliver the one held before it, then decide whether
      // to hold this one or drop it as re-delivered overlap.
      pesStart != null -> {
        // Holding one PES packet per PID means a packet is delivered, and its timestamp recorded,
        // only once the next one on that PID starts.
        flushHeld(state, out)
        val last = state.lastTimestamp
        if (isSplicing && !state.hasResumed && last != null) {
          // A start without a timestamp cannot be compared, so it is dropped, and its
          // continuations with it, since nothing is held.
          val timestamp = pesStart.timestamp ?: return
          // A rewind this far on the primary PID is not reconnect overlap.
          if (
            pid == primaryPid &&
              timestampDiff(timestamp, last) < -NOT_LIVE_REWIND_TICKS
          ) {
            // The packet is dropped and hasResumed stays false, so later starts are still checked
            // against last.
            isNotLive = true
            return
          }
          // Anything else at or before the last delivery is a reconnect replay.
          if (timestampDiff(timestamp, last) <= 0) return
        }
        // After the first start past last, this PID is not filtered again on this connection.
        state.hasResumed = true
        state.isHolding = true
        state.heldTimestamp = pesStart.timestamp
        state.heldIsVideo = pesStart.isVideo
        state.held.write(packet, 0, PACKET_SIZE)
      }
      // Continuation of a packet already being held.
      state.isHolding -> state.held.write(packet, 0, PACKET_SIZE)
      // A continuation of a packet we dropped: drop it too.
      else -> Unit
    }
  }

  private fun flushHeld(state: PidState, out: ByteArrayOutputStream) {
    if (!state.isHolding) return
    val bytes = state.held.toByteArray()
    state.held.reset()
    state.isHolding = false
    for (i in 0 until bytes.size step PACKET_SIZE) {
      emit(bytes.copyOfRange(i, i + PACKET_SIZE), state, out)
    }
    // From here on these bytes are delivered, so they are the reference.
    state.heldTimestamp?.let {
      state.lastTimestamp = it
      // The PID is read back from the first held packet; bytes is never empty when isHolding was
      // set.
      val pid = ((bytes[1].toInt() and 0x1F) shl 8) or (bytes[2].toInt() and 0xFF)
      trackPrimary(pid, it, state.heldIsVideo)
    }
  }

  private fun emit(packet: ByteArray, state: PidState, out: ByteArrayOutputStream) {
    val adaptation = (packet[3].toInt() shr 4) and 0x3
    // Adaptation control 01 or 11 carries payload; 10 and 00 do not, and repeat the previous
    // counter.
    val hasPayload = adaptation == 0x1 || adaptation == 0x3
    // The first packet of a PID only establishes the counter.
    val previous = state.continuityCounter
    state.continuityCounter = when {
      previous < 0 -> packet[3].toInt() and 0xF
      !hasPayload -> previous
      else -> (previous + 1) and 0xF
    }
    // Keeps the scrambling and adaptation bits in the high nibble; the counter wraps from 15 to 0.
    packet[3] = ((packet[3].toInt() and 0xF0) or state.continuityCounter).toByte()
    out.write(packet, 0, PACKET_SIZE)
  }

  /**
   * Keeps the media clock following one primary PID, not whichever PID
   * emitted last. The first PID to deliver a timestamp becomes primary, and a
   * video PID replaces a non-video one, which resets the clock.
   */
  private fun trackPrimary(pid: Int, timestamp: Long, isVideo: Boolean) {
    // Switching to video restarts the clock, so deliveredTicks counts only the video PID.
    if (primaryPid == null || (!primaryIsVideo && isVideo)) {
      primaryPid = pid
      primaryIsVideo = isVideo
      lastPrimaryTimestamp = null
      deliveredTicks = 0
    }
    if (pid != primaryPid) return
    // The first timestamp after election only sets the baseline; backward steps add zero, so the
    // clock never decreases.
    lastPrimaryTimestamp?.let { last ->
      deliveredTicks += timestampDiff(timestamp, last).coerceAtLeast(0)
    }
    lastPrimaryTimestamp = timestamp
  }

  /** Reads the timestamp out of a packet that begins a PES packet, if it carries one. */
  private fun readPesStart(packet: ByteArray): PesStart? {
    // Only a packet with payload_unit_start_indicator set begins a PES packet.
    if (packet[1].toInt() and 0x40 == 0) return null
    val adaptation = (packet[3].toInt() shr 4) and 0x3
    if (adaptation == 0x0 || adaptation == 0x2) return null
    var pos = 4
    // Skips the adaptation_field_length byte and the field it counts.
    if (adaptation == 0x3) pos += 1 + (packet[4].toInt() and 0xFF)
    // From the start code through the end of a DTS spans 19 bytes.
    if (pos + 19 > PACKET_SIZE) return null
    if (packet[pos].toInt() != 0 || packet[pos + 1].toInt() != 0 ||
      packet[pos + 2].toInt() != 1
    ) return null
    val streamId = packet[pos + 3].toInt() and 0xFF
    // PTS_DTS_flags: 2 is PTS only, 3 is PTS then DTS; 0 and 1 yield no timestamp.
    return when ((packet[pos + 7].toInt() shr 6) and 0x3) {
      // PTS only.
      2 -> PesStart(readTimestamp(packet, pos + 9), (streamId and 0xF0) == 0xE0)
      // PTS and DTS: use the DTS.
      3 -> PesStart(readTimestamp(packet, pos + 14), (streamId and 0xF0) == 0xE0)
      else -> PesStart(null, (streamId and 0xF0) == 0xE0)
    }
  }

  private fun readTimestamp(p: ByteArray, at: Int): Long {
    // Assembles 33 bits (3 + 8 + 7 + 8 + 7), skipping the marker bits in bytes 0, 2 and 4.
    return (((p[at].toLong() and 0xE) shr 1) shl 30) or
      (p[at + 1].toLong() and 0xFF shl 22) or
      (((p[at + 2].toLong() and 0xFE) shr 1) shl 15) or
      (p[at + 3].toLong() and 0xFF shl 7) or
      ((p[at + 4].toLong() and 0xFE) shr 1)
  }
}
