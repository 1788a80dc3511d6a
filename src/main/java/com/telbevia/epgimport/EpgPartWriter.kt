/*
 * Each sink call lazily opens a part file, buffers its row, and writes buffered rows to SQLite
 * once BATCH_ROWS have gathered. After a part closes, the next channel or programme opens a fresh
 * part with the next index, so one writer can produce any number of parts. The running totals span
 * all parts. Callers must end with closePart or dropOpenPart, or the last part stays in an
 * uncommitted transaction with its database open.
 */
package com.telbevia.epgimport

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.io.File

/**
 * Writes channels and programmes into SQLite part files in [BATCH_ROWS]-row batches. A part is
 * closed once it holds [partPrograms] programmes (when positive); [closePart] flushes the last
 * partial batch, commits, closes the part and hands the file to [onPartReady].
 * [dropOpenPart] rolls back the active transaction and deletes the part.
 */
class EpgPartWriter(
    private val dir: File,
    private val importId: String,
    private val partPrograms: Int,
    private val onPartReady: (File) -> Unit,
) : EpgSink {

    /**
     * A non-null db means a part is open; file and all four statements are set together in open
     * and cleared together in release.
     */
    private var db: SQLiteDatabase? = null
    private var file: File? = null
    private var insertChannel: SQLiteStatement? = null
    private var insertProgram: SQLiteStatement? = null
    private var insertChannels: SQLiteStatement? = null
    private var insertPrograms: SQLiteStatement? = null
    /**
     * Incremented on every open and never reset, so dropped parts also use up an index and names
     * do not repeat within one writer.
     */
    private var partIndex = 0
    private var programsInPart = 0
    /**
     * Rows are held here until a batch fills or the part closes, and are cleared after each flush.
     */
    private val pendingChannels = ArrayList<Array<String>>(BATCH_ROWS)
    private val pendingPrograms = ArrayList<PendingProgram>(BATCH_ROWS)

    /**
     * Cumulative across parts, including rows of parts later dropped; only resetCounts clears
     * them.
     */
    var channels = 0
        private set
    var programs = 0
        private set
    /**
     * Absolute paths of committed parts in closing order; dropped parts are never added.
     */
    val closedParts = ArrayList<String>()

    override fun channel(id: String, displayName: String, icon: String) {
        open()
        pendingChannels += arrayOf(id, displayName, icon)
        // Flushing at exactly BATCH_ROWS lets flushChannels use the multi-row statement; channels
        // never trigger a part close.
        if (pendingChannels.size == BATCH_ROWS) flushChannels()
        channels++
    }

    override fun program(
        channel: String,
        start: String,
        stop: String,
        title: String,
        desc: String,
        startMs: Long,
        stopMs: Long,
    ) {
        open()
        pendingPrograms += PendingProgram(channel, start, stop, title, desc, startMs, stopMs)
        if (pendingPrograms.size == BATCH_ROWS) flushPrograms()
        // With partPrograms 250, the 250th programme closes the part: 200 rows went out in two
        // full batches, and closePart inserts the other 50 one at a time.
        programs++
        programsInPart++
        if (partPrograms > 0 && programsInPart >= partPrograms) closePart()
    }

    fun resetCounts() {
        channels = 0
        programs = 0
    }

    /** Finalize any partial batch and commit the active part. */
    fun closePart() {
        // With no open part this returns without effect, so a second call does nothing.
        val database = db ?: return
        val path = file!!
        // Buffered rows are flushed before the commit so they land inside this part's transaction.
        flushChannels()
        flushPrograms()
        database.setTransactionSuccessful()
        database.endTransaction()
        // The database is closed before onPartReady runs, so the callback receives a file no
        // longer held open here.
        release()
        closedParts += path.absolutePath
        onPartReady(path)
    }

    private fun flushChannels() {
        if (pendingChannels.isEmpty()) return
        // A full buffer binds all 300 placeholders of one statement at offsets i*3; a smaller one
        // reuses the single-row statement, rebinding and executing per row.
        val full = pendingChannels.size == BATCH_ROWS
        val stmt = if (full) insertChannels!! else insertChannel!!
        if (full) {
            for ((i, row) in pendingChannels.withIndex()) {
                val base = i * 3
                stmt.bindString(base + 1, row[0])
                stmt.bindString(base + 2, row[1])
                stmt.bindString(base + 3, row[2])
            }
            stmt.executeInsert()
        } else {
            for (row in pendingChannels) {
                stmt.bindString(1, row[0])
                stmt.bindString(2, row[1])
                stmt.bindString(3, row[2])
                stmt.executeInsert()
            }
        }
        pendingChannels.clear()
    }

    private fun flushPrograms() {
        if (pendingPrograms.isEmpty()) return
        val full = pendingPrograms.size == BATCH_ROWS
        val stmt = if (full) insertPrograms!! else insertProgram!!
        for ((i, row) in pendingPrograms.withIndex()) {
            val base = i * 7
            // Full batches place row i at parameters i*7+1..i*7+7; partial ones always bind 1..7
            // and execute each row.
            val offset = if (full) base else 0
            stmt.bindString(offset + 1, row.channel)
            stmt.bindString(offset + 2, row.start)
            stmt.bindString(offset + 3, row.stop)
            stmt.bindString(offset + 4, row.title)
            stmt.bindString(offset + 5, row.desc)
            stmt.bindLong(offset + 6, row.startMs)
            stmt.bindLong(offset + 7, row.stopMs)
            if (!full) stmt.executeInsert()
        }
        if (full) stmt.executeInsert()
        pendingPrograms.clear()
    }

    /** Roll back the open transaction and delete the part file. */
    fun dropOpenPart() {
        val database = db ?: return
        val path = file!!
        pendingChannels.clear()
        pendingPrograms.clear()
        try {
            // No setTransactionSuccessful precedes this, so the transaction is rolled back; the
            // finally block still closes and deletes the file if it throws.
            database.endTransaction()
        } finally {
            release()
            path.delete()
        }
    }

    private fun open() {
        if (db != null) return
        // For importId "abc" the first part is "abc-0.db"; any existing file with that name is
        // deleted first.
        val path = File(dir, "$importId-${partIndex++}.db")
        path.delete()
        val database = SQLiteDatabase.openDatabase(
            path.absolutePath,
            null,
            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or
                SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        )
        // PRAGMA journal_mode answers with a row, so it runs as a query.
        database.rawQuery("PRAGMA journal_mode = OFF", null).use { it.moveToFirst() }
        // Disables waiting for writes to reach disk.
        database.execSQL("PRAGMA synchronous = OFF")
        // No keys or indexes, so duplicate channel ids or programmes are stored as given.
        database.execSQL("CREATE TABLE channels (id TEXT NOT NULL, display_name TEXT, icon TEXT)")
        database.execSQL(
            "CREATE TABLE programs (channel TEXT NOT NULL, start TEXT NOT NULL, stop TEXT NOT NULL, " +
                "title TEXT, desc TEXT, start_ms INTEGER NOT NULL, stop_ms INTEGER NOT NULL)",
        )
        // One transaction per part.
        database.beginTransaction()
        db = database
        file = path
        insertChannel = database.compileStatement("INSERT INTO channels (id, display_name, icon) VALUES (?, ?, ?)")
        insertProgram = database.compileStatement(
            "INSERT INTO programs (channel, start, stop, title, desc, start_ms, stop_ms) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)",
        )
        // Batch statements are compiled once per part and reused for every full flush.
        val channelSlot = "(?, ?, ?)"
        insertChannels = database.compileStatement(
            "INSERT INTO channels (id, display_name, icon) VALUES " +
                List(BATCH_ROWS) { channelSlot }.joinToString(", "),
        )
        val programSlot = "(?, ?, ?, ?, ?, ?, ?)"
        insertPrograms = database.compileStatement(
            "INSERT INTO programs (channel, start, stop, title, desc, start_ms, stop_ms) VALUES " +
                List(BATCH_ROWS) { programSlot }.joinToString(", "),
        )
        // The per-part counter restarts here, so partPrograms applies to each part separately.
        programsInPart = 0
    }

    /**
     * Statements are closed before their database.
     */
    private fun release() {
        insertChannel?.close()
        insertProgram?.close()
        insertChannels?.close()
        insertPrograms?.close()
        db?.close()
        insertChannel = null
        insertProgram = null
        insertChannels = null
        insertPrograms = null
        db = null
        file = null
    }

    private class PendingProgram(
        val channel: String,
        val start: String,
        val stop: String,
        val title: String,
        val desc: String,
        val startMs: Long,
        val stopMs: Long,
    )

    /**
     * A full programme batch binds 700 parameters and a channel batch 300.
     */
    private companion object {
        /** Rows per multi-row insert batch. */
        const val BATCH_ROWS = 100
    }
}
