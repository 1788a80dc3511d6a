/*
 * Reads an XMLTV document in one forward pass of an XmlPullParser. Local variables track the
 * channel or programme element that is currently open, and each one goes to an EpgSink when its
 * end tag arrives. The first start tag must be tv. Once it has been seen, broken or truncated
 * input ends the pass quietly with the counts so far, while earlier failures propagate. Character
 * data is gathered in a single buffer that every start tag clears, so a child element's text is
 * taken at its end tag.
 */
package com.telbevia.epgimport

import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Streams XMLTV documents into an [EpgSink]. Channels are emitted when their
 * element closes; programmes are emitted only once both their start and stop
 * instants parse (else dropped).
 */
class XmltvReader(
    private val parser: XmlPullParser,
    private val checkCancelled: () -> Unit = {},
) {
    @Throws(IOException::class, XmlPullParserException::class)
    fun read(input: InputStream, sink: EpgSink): EpgCounts {
        // A null encoding leaves the parser to detect the encoding itself.
        parser.setInput(input, null)
        val text = StringBuilder()
        var rootOk = false
        var channels = 0
        var programs = 0
        // chanId and progChan are non-null exactly while a channel or programme element is open,
        // and they decide which child elements are recorded.
        var chanId: String? = null
        var chanName = ""
        var chanLogo = ""
        var progChan: String? = null
        var progStart = ""
        var progStop = ""
        var progTitle = ""
        var progDesc = ""

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    if (!rootOk) {
                        if (name != "tv") throw NotXmltvException("Root element <$name>, not <tv>")
                        rootOk = true
                    }
                    // Clearing here means an end tag sees only the text after the most recent
                    // start tag; for example, <title>News</title> yields News.
                    text.setLength(0)
                    when (name) {
                        "channel" -> {
                            // A missing id attribute becomes an empty string, so the channel is
                            // still emitted.
                            chanId = parser.getAttributeValue(null, "id").orEmpty()
                            chanName = ""
                            chanLogo = ""
                        }
                        "icon" -> if (chanId != null) chanLogo = parser.getAttributeValue(null, "src").orEmpty()
                        "programme" -> {
                            progChan = parser.getAttributeValue(null, "channel").orEmpty()
                            progStart = parser.getAttributeValue(null, "start").orEmpty()
                            progStop = parser.getAttributeValue(null, "stop").orEmpty()
                            progTitle = ""
                            progDesc = ""
                        }
                    }
                }
                // Text can arrive in several TEXT events, so it is appended rather than assigned.
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.END_TAG -> {
                    val name = parser.name
                    when (name) {
                        "channel" -> if (chanId != null) {
                            // Channels are emitted only on their end tag, so a channel cut off by
                            // a truncated stream is never sent.
                            sink.channel(chanId, chanName, chanLogo)
                            channels++
                            chanId = null
                        }
                        "display-name" -> if (chanId != null) chanName = text.toString().trim()
                        "title" -> if (progChan != null) progTitle = text.toString().trim()
                        "desc" -> if (progChan != null) progDesc = text.toString().trim()
                        "programme" -> if (progChan != null) {
                            // The sink gets the original attribute text for start and stop
                            // alongside the parsed milliseconds; if either fails to parse, the
                            // programme is dropped.
                            val startMs = EpgDates.parseXmltvDate(progStart)
                            val stopMs = EpgDates.parseXmltvDate(progStop)
                            if (startMs != null && stopMs != null) {
                                sink.program(progChan, progStart, progStop, progTitle, progDesc, startMs, stopMs)
                                programs++
                            }
                            // Cancellation is checked after every closed programme, whether or not
                            // it was emitted.
                            checkCancelled()
                            progChan = null
                        }
                    }
                }
            }
            // Once the root element has been seen, a parse error or a read
            // error (a cut gzip stream) only ends reading and what was parsed
            // so far is kept. Before the root is seen, propagate so a garbage
            // input isn't silently accepted.
            try {
                event = parser.next()
            } catch (e: XmlPullParserException) {
                if (!rootOk) throw e
                break
            } catch (e: IOException) {
                if (!rootOk) throw e
                break
            }
        }

        // Reached when the document ends without any start tag, as with empty input.
        if (!rootOk) throw NotXmltvException("No XML element")
        return EpgCounts(channels, programs)
    }
}
