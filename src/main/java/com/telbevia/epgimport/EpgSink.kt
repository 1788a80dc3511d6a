package com.telbevia.epgimport

/**
 * Per-event sink. Parsers invoke these for each parsed channel / programme so callers choose whether
 * to keep, count, filter, or index it.
 */
interface EpgSink {
    fun channel(id: String, displayName: String, icon: String)
    /**
     * start and stop keep the source text; startMs and stopMs carry epoch ms.
     */
    fun program(
        channel: String,
        start: String,
        stop: String,
        title: String,
        desc: String,
        startMs: Long,
        stopMs: Long,
    )
}
