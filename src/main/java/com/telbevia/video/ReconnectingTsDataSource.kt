package com.telbevia.video

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Plays a live MPEG-TS stream over a series of upstream connections: when a connection
 * ends, stalls or stops delivering new media, it is reopened and the new data is passed
 * through [TsSplicer], which joins it to what was already delivered.
 *
 * Streams with a known length or that are not MPEG-TS are passed through unchanged.
 */
class ReconnectingTsDataSource(private val upstream: DataSource) : DataSource {
    private companion object {
        const val TAG = "ReconnectingTs"

        // Upstream calls that block for longer than this are aborted by closing the upstream.
        const val STALL_MS = 5000L
        // Single daemon thread that aborts stalled upstream calls.
        val WATCHDOG = ScheduledThreadPoolExecutor(1) { task ->
            Thread(task, "ReconnectingTsWatchdog").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
        // Interval at which transfer listeners get a fresh transfer for bandwidth estimates.
        const val BANDWIDTH_SAMPLE_MS = 3000L
        /**
         * 47 × 1024 = 48128 bytes, exactly 256 MPEG-TS packets of 188 bytes.
         */
        const val READ_BUFFER_SIZE = 47 * 1024
        // Reconnecting waits until no more than this much media is buffered ahead.
        const val RECONNECT_BELOW_BUFFER_MS = 15_000L
        // A connection that delivers no new media for this long is dropped.
        const val NO_PROGRESS_MS = 8_000L
        // Reconnects in a row without any new media before the stream is ended.
        const val MAX_UNPRODUCTIVE_RECONNECTS = 5
        const val MAX_OPEN_ATTEMPTS = 5
        const val OPEN_RETRY_DELAY_MS = 1000L
        const val WAIT_STEP_MS = 200L
    }

    private val splicer = TsSplicer()
    private val readBuffer = ByteArray(READ_BUFFER_SIZE)
    private val spliced = ByteArrayOutputStream()
    private var dataSpec: DataSpec? = null

    private val transferListeners = mutableListOf<TransferListener>()

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners.add(transferListener)
        upstream.addTransferListener(transferListener)
    }

    // Ends and restarts the transfer for the listeners every BANDWIDTH_SAMPLE_MS, so the
    // endless stream still yields bandwidth samples.
    private fun cutBandwidthSample() {
        val now = SystemClock.elapsedRealtime()
        // Cuts at most once per BANDWIDTH_SAMPLE_MS; the clock also restarts on every open.
        if (now - lastBandwidthSampleAt < BANDWIDTH_SAMPLE_MS) return
        lastBandwidthSampleAt = now
        val spec = dataSpec ?: return
        for (listener in transferListeners) {
            listener.onTransferEnd(this, spec, true)
            listener.onTransferStart(this, spec, true)
        }
    }
    private var isUpstreamOpen = false

    // Decided on the first open: spliced MPEG-TS, or passing the upstream through.
    private enum class Mode { UNDECIDED, TS, PASSTHROUGH }
    private var mode = Mode.UNDECIDED

    // Probe data read on the first open, fed to the splicer before the next upstream read.
    private var replay: ByteArray? = null

    // Data still to be handed out by read.
    private var pending = ByteArray(0)
    private var pendingOffset = 0

    private var playbackStartedAt = 0L
    private var connectionStartedAt = 0L
    private var connectionBytesReceived = 0L
    private var connectionBytesPassed = 0L

    private var lastProgressAt = 0L
    private var lastBandwidthSampleAt = 0L
    private var unproductiveReconnects = 0

    @Volatile private var stalled = false

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        return when (mode) {
            Mode.TS -> {
                // A reopen ignores the given position and uses the default spec, from position 0
                // with unset length. The length is reported as unknown.
                openUpstream()
                C.LENGTH_UNSET.toLong()
            }
            Mode.PASSTHROUGH -> {
                // Leftover probe bytes belong to the earlier connection and are discarded.
                pending = ByteArray(0)
                pendingOffset = 0
                upstream.open(dataSpec)
            }
            Mode.UNDECIDED -> {
                val length = openUpstream(dataSpec)
                val head = readHead()
                when {
                    length != C.LENGTH_UNSET.toLong() || !TsSplicer.isMpegTs(head, head.size) -> {
                        Log.d(TAG, if (length != C.LENGTH_UNSET.toLong()) "known length, passing through" else "not MPEG-TS, passing through")
                        mode = Mode.PASSTHROUGH
                        // The probe bytes are kept in pending, so the first passthrough reads
                        // still return them.
                        pending = head
                        pendingOffset = 0
                        length
                    }
                    else -> {
                        mode = Mode.TS
                        // The probe is handed to the splicer as the first upstream read instead of
                        // being read again.
                        replay = head
                        C.LENGTH_UNSET.toLong()
                    }
                }
            }
        }
    }

    // Reads up to TsSplicer.PROBE_SIZE bytes from the freshly opened upstream to decide the mode.
    private fun readHead(): ByteArray {
        val probe = ByteArray(TsSplicer.PROBE_SIZE)
        var total = 0
        try {
            while (total < probe.size) {
                val read = withStallWatchdog { upstream.read(probe, total, probe.size - total) }
                if (stalled) throw IOException("Connection stalled for $STALL_MS ms")
                if (read == C.RESULT_END_OF_INPUT) break
                total += read
            }
        } catch (e: IOException) {
            // A failed probe leaves no open connection behind.
            closeUpstreamQuietly()
            throw e
        }
        return probe.copyOf(total)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Once the probe bytes are used up, passthrough reads go straight to the upstream.
        if (mode == Mode.PASSTHROUGH && pendingOffset == pending.size) {
            return upstream.read(buffer, offset, length)
        }
        while (pendingOffset == pending.size) {
            // After closeUpstream nothing is read; end of input leads straight to a reconnect.
            val read = if (isUpstreamOpen) readUpstream() else C.RESULT_END_OF_INPUT
            if (read == C.RESULT_END_OF_INPUT) {
                if (!reconnect()) return C.RESULT_END_OF_INPUT
                continue
            }
            connectionBytesReceived += read
            cutBandwidthSample()

            splicer.process(readBuffer, 0, read, spliced)
            if (splicer.isNotLive) return C.RESULT_END_OF_INPUT

            if (spliced.size() > 0) {
                // Playback time counts from the first spliced output, and bufferedAheadMs measures
                // from this moment.
                if (playbackStartedAt == 0L) playbackStartedAt = SystemClock.elapsedRealtime()
                unproductiveReconnects = 0
                lastProgressAt = SystemClock.elapsedRealtime()
                connectionBytesPassed += spliced.size()
                pending = spliced.toByteArray()
                pendingOffset = 0
                spliced.reset()
                continue
            }

            // Data arrives, but the splicer passes nothing new on.
            if (SystemClock.elapsedRealtime() - lastProgressAt > NO_PROGRESS_MS) {
                Log.w(TAG, "no new media for $NO_PROGRESS_MS ms, dropping the connection")
                if (!reconnect()) return C.RESULT_END_OF_INPUT
            }
        }

        val available = minOf(length, pending.size - pendingOffset)
        System.arraycopy(pending, pendingOffset, buffer, offset, available)
        pendingOffset += available
        return available
    }

    private fun readUpstream(): Int {
        replay?.let {
            replay = null
            // The probe holds at most TsSplicer.PROBE_SIZE bytes, which fits in readBuffer.
            System.arraycopy(it, 0, readBuffer, 0, it.size)
            return it.size
        }
        return try {
            val read = withStallWatchdog { upstream.read(readBuffer, 0, readBuffer.size) }
            // A stalled read may still return a value from the closed upstream. It is turned into
            // end of input so that read reconnects.
            if (stalled) C.RESULT_END_OF_INPUT else read
        }
        catch (e: IOException) {
            if (!stalled) {
                Log.w(TAG, "read failed: $e")
            }
            C.RESULT_END_OF_INPUT
        }
    }

    private fun reconnect(): Boolean {
        logConnectionEnd()
        // Reconnecting needs splicer timestamps. The counter resets only when spliced data is
        // passed on, so five reconnects in a row without new media end the stream.
        if (!splicer.hasTimestamps || unproductiveReconnects >= MAX_UNPRODUCTIVE_RECONNECTS) return false
        closeUpstream()
        // Example: 40000 ms delivered and 20000 ms played since the start leave 20000 ms buffered
        // ahead. This then polls every 200 ms for about 5000 ms.
        while (bufferedAheadMs() > RECONNECT_BELOW_BUFFER_MS) sleep(WAIT_STEP_MS)
        unproductiveReconnects++
        Log.d(TAG, "reconnecting (delivered ${splicer.deliveredMediaMs} ms, ~${bufferedAheadMs()} ms buffered)")
        var attempt = 1
        while (true) {
            try {
                openUpstream()
                return true
            } catch (e: IOException) {
                // Up to five opens, one second apart; the fifth failure propagates out of read.
                if (attempt >= MAX_OPEN_ATTEMPTS) throw e
                Log.w(TAG, "reconnect attempt $attempt failed: $e")
                attempt++
                sleep(OPEN_RETRY_DELAY_MS)
            }
        }
    }

    private fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag; InterruptedIOException lets the interruption leave read
            // as an IOException.
            Thread.currentThread().interrupt()
            throw InterruptedIOException()
        }
    }

    // Media delivered so far minus the time played since playback started.
    private fun bufferedAheadMs() = splicer.deliveredMediaMs -
        (SystemClock.elapsedRealtime() - playbackStartedAt)

    // Opens a new upstream connection, by default for the whole stream from its start.
    private fun openUpstream(spec: DataSpec =
        checkNotNull(dataSpec).buildUpon().setPosition(0).setLength(C.LENGTH_UNSET.toLong()).build(),
    ): Long {
        splicer.startConnection()
        connectionStartedAt = SystemClock.elapsedRealtime()
        lastProgressAt = connectionStartedAt
        lastBandwidthSampleAt = connectionStartedAt
        connectionBytesReceived = 0
        connectionBytesPassed = 0
        val length = try {
            withStallWatchdog { upstream.open(spec) }
        } catch (e: IOException) {
            closeUpstreamQuietly()
            throw if (stalled) IOException("Connection stalled for $STALL_MS ms while opening", e) else e
        }
        // The watchdog can fire just as the call returns. The upstream is then already closed, so
        // the open counts as failed.
        if (stalled) {
            closeUpstreamQuietly()
            throw IOException("Connection stalled for $STALL_MS ms while opening")
        }
        isUpstreamOpen = true
        return length
    }

    // Runs a blocking upstream call; if it takes longer than STALL_MS, the upstream is
    // closed to unblock it and [stalled] is set.
    private fun <T> withStallWatchdog(call: () -> T): T {
        // Cleared before each call and checked by the caller right after it returns. It is
        // volatile because the watchdog thread sets it.
        stalled = false
        val abort = Runnable {
            stalled = true
            Log.w(TAG, "no data for $STALL_MS ms, dropping the connection")
            try { upstream.close() } catch (_: IOException) {}
        }
        val watchdog = WATCHDOG.schedule(abort, STALL_MS, TimeUnit.MILLISECONDS)
        try {
            return call()
        } finally {
            // cancel(false) does not interrupt an abort that is already running.
            // removeOnCancelPolicy drops cancelled tasks from the queue.
            watchdog.cancel(false)
        }
    }

    private fun logConnectionEnd() {
        val seconds = (SystemClock.elapsedRealtime() - connectionStartedAt) / 1000.0
        Log.d(TAG, "connection ended${if (stalled) " (stalled)" else ""} after ${"%.1f".format(seconds)} s: " +
            "received ${connectionBytesReceived / 1024} KB, passed on ${connectionBytesPassed / 1024} KB")
    }

    /**
     * The flag is cleared before close, so it stays false even if close throws.
     */
    private fun closeUpstream() { isUpstreamOpen = false; upstream.close() }
    private fun closeUpstreamQuietly() { try { closeUpstream() } catch (_: IOException) {} }
    override fun getUri(): Uri? = upstream.uri
    override fun getResponseHeaders(): Map<String, List<String>> = upstream.getResponseHeaders()
    /**
     * mode is kept, so a later open reuses the decision made on the first one.
     */
    override fun close() = closeUpstream()
}
