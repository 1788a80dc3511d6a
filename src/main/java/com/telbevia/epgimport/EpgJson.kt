package com.telbevia.epgimport

/**
 * Minimal pull-read surface the EPG parser needs from a JSON stream: begin/end structure,
 * traversal, and string/skip reads.
 */
interface EpgJson {
    /**
     * Any token outside these four kinds is reported as OTHER.
     */
    enum class Token { BEGIN_OBJECT, BEGIN_ARRAY, STRING, NUMBER, OTHER }

    fun peek(): Token
    fun hasNext(): Boolean
    fun beginObject()
    fun endObject()
    fun beginArray()
    fun endArray()
    fun nextName(): String
    fun skipValue()
    fun nextString(): String
}
