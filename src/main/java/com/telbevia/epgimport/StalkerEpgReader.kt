/*
 * Walks a Stalker portal EPG JSON document with one streaming cursor, sends each channel and its
 * programmes to an EpgSink, and returns how many of each were sent. read goes from the top-level
 * object into "js", then into "data", where each member name is taken as a channel id. readChannel
 * and readProgram share that same cursor through forEachMember, so each step must consume exactly
 * one JSON value per member, or the reader falls out of step.
 */
package com.telbevia.epgimport

/**
 * Stalker Portal EPG Reader
 * Parses .json files in the format: "js": {"data": { "CHANNEL_ID": [programs] }}
 * where each channel's programs may be given as an array or as an object.
 */
class StalkerEpgReader(
    private val checkCancelled: () -> Unit = {},
) {
    // Holds one parsed entry: start and stop as XMLTV-formatted text, plus the same instants in
    // milliseconds.
    private class Program(
        val start: String,
        val stop: String,
        val title: String,
        val desc: String,
        val startMs: Long,
        val stopMs: Long,
    )

    fun read(json: EpgJson, sink: EpgSink): EpgCounts {
        var channels = 0
        var programs = 0

        /**
         * Any top-level member other than an object-valued "js" is skipped; a second "js" member
         * would be walked again.
         */
        forEachMember(json) { name ->
            if (name == "js" && json.peek() == EpgJson.Token.BEGIN_OBJECT) {
                forEachMember(json) { jsName ->
                    if (jsName == "data" && json.peek() == EpgJson.Token.BEGIN_OBJECT) {
                        forEachMember(json) { channelId ->
                            val programList = readChannel(json)
                            // A channel is emitted with an empty name and logo ahead of its
                            // programmes, even when its list is empty. A channel whose value is
                            // neither an array nor an object is left out and not counted.
                            if (programList != null) {
                                sink.channel(channelId, "", "")
                                for (p in programList) {
                                    sink.program(
                                        channelId,
                                        p.start,
                                        p.stop,
                                        p.title,
                                        p.desc,
                                        p.startMs,
                                        p.stopMs,
                                    )
                                }
                                channels++
                                programs += programList.size
                                // Cancellation is checked once per emitted channel, after all of
                                // its programmes have been sent.
                                checkCancelled()
                            }
                        }
                    } else {
                        json.skipValue()
                    }
                }
            } else {
                json.skipValue()
            }
        }

        return EpgCounts(channels, programs)
    }

    // onMember must read or skip the member's value, because the loop asks for the next name as
    // soon as it returns.
    private fun forEachMember(json: EpgJson, onMember: (String) -> Unit) {
        json.beginObject()
        while (json.hasNext()) {
            onMember(json.nextName())
        }
        json.endObject()
    }

    // Returns null only when the value is neither an array nor an object. In the object form the
    // keys are ignored. Entries that are not objects or lack valid times are dropped, so the list
    // may be empty.
    private fun readChannel(json: EpgJson): List<Program>? {
        val list = ArrayList<Program>()
        return when (json.peek()) {
            EpgJson.Token.BEGIN_ARRAY -> {
                json.beginArray()
                while (json.hasNext()) {
                    readProgram(json)?.let { list.add(it) }
                }
                json.endArray()
                list
            }
            EpgJson.Token.BEGIN_OBJECT -> {
                forEachMember(json) {
                    readProgram(json)?.let { list.add(it) }
                }
                list
            }
            else -> {
                json.skipValue()
                null
            }
        }
    }

    private fun readProgram(json: EpgJson): Program? {
        if (json.peek() != EpgJson.Token.BEGIN_OBJECT) {
            json.skipValue()
            return null
        }
        var timeStr: String? = null
        var timeToStr: String? = null
        var title: String? = null
        var desc: String? = null

        forEachMember(json) { name ->
            val v = when (json.peek()) {
                // Numbers are read as text, so "time": 5 and "time": "5" give the same string. Any
                // other value type is skipped and yields null.
                EpgJson.Token.STRING, EpgJson.Token.NUMBER -> json.nextString()
                else -> {
                    json.skipValue()
                    null
                }
            }
            // Unknown keys are ignored once their value has been consumed. A repeated key
            // overwrites the earlier value, even with null.
            when (name) {
                "time" -> timeStr = v
                "time_to" -> timeToStr = v
                "name" -> title = v
                "descr" -> desc = v
            }
        }

        // The programme is dropped if time or time_to is missing or stalkerTimeToMs yields null; a
        // missing title or desc becomes an empty string.
        val tStart = timeStr?.let { EpgDates.stalkerTimeToMs(it) } ?: return null
        val tEnd = timeToStr?.let { EpgDates.stalkerTimeToMs(it) } ?: return null

        return Program(
            start = EpgDates.formatXmltvDate(tStart),
            stop = EpgDates.formatXmltvDate(tEnd),
            title = title.orEmpty(),
            desc = desc.orEmpty(),
            startMs = tStart,
            stopMs = tEnd,
        )
    }
}
