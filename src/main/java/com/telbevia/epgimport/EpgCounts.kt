package com.telbevia.epgimport

/** Channel and programme totals for a stored or streamed EPG catalogue. */
data class EpgCounts(val channels: Int, val programs: Int)
