/*
 * Runs EpgImportModule end to end against a local mock server under Robolectric and reads what it
 * produces: the resolved summary map, the EpgImportPartReady events and the SQLite part files.
 * Every import starts from options(), which names a list and an import and sets partPrograms 0. It
 * also sets a 2000 ms idle timeout and a fallback URL with a token. A direct URL is added only
 * where a test wants one. The server answers in enqueue order, so a test queues the direct answer
 * first and the fallback answer after it.
 */
package com.telbevia.epgimport

import android.database.sqlite.SQLiteDatabase
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.telbevia.PromiseResult
import com.telbevia.TestReactContext
import com.telbevia.TestServers
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgImportModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = TestReactContext(app)
  private val module = EpgImportModule(context)
  private val server = TestServers.start()

  @After
  fun stop() = server.shutdown()

  /**
   * JavaOnlyMap.of puts the pairs in order, so a key repeated in values, like partPrograms,
   * replaces its default.
   */
  private fun options(vararg values: Any?) = JavaOnlyMap.of(
      "listId", "list", "importId", "import", "partPrograms", 0.0, "idleTimeoutMs", 2000.0,
      "fallbackUrl", server.url("/fallback").toString(), "fallbackToken", "token", *values)

  private fun importXmltv(vararg values: Any?) =
      PromiseResult().also { module.importXmltv(options(*values), it.promise) }.await().value as ReadableMap

  /**
   * Stalker imports send a Cookie header, checked against the recorded request.
   */
  private fun importStalker(body: MockResponse): ReadableMap {
    server.enqueue(body)
    val options = options("url", server.url("/portal").toString(), "headers", JavaOnlyMap.of("Cookie", "mac=1"))
    return PromiseResult().also { module.importStalker(options, it.promise) }.await().value as ReadableMap
  }

  private fun feed(body: String) = MockResponse().setBody(body)

  /**
   * Closing the sink writes the gzip trailer, the last 8 bytes, which a later test drops.
   */
  private fun gzip(text: String) = Buffer().also { GzipSink(it).buffer().use { sink -> sink.writeUtf8(text) } }

  private fun direct() = server.url("/direct").toString()

  private fun parts(result: ReadableMap) = result.getArray("parts")!!.toArrayList().map { it as String }

  /**
   * Every column is read as a string, so times compare as text.
   */
  private fun rows(part: String, sql: String) = SQLiteDatabase.openDatabase(part, null, SQLiteDatabase.OPEN_READONLY).use { db ->
    db.rawQuery(sql, null).use { c -> List(c.count) { c.moveToNext(); List(c.columnCount) { i -> c.getString(i) } } }
  }

  @Test
  fun importsAGzippedXmltvFeedIntoAnnouncedParts() {
    server.enqueue(MockResponse().setBody(gzip(XMLTV)))

    val result = importXmltv("directUrl", direct(), "partPrograms", 2.0)

    // The programme whose start is soon is dropped, leaving 3 of 4.
    assertEquals(listOf("ok", "direct", 2, 3), listOf(result.getString("status"), result.getString("source"), result.getInt("channels"), result.getInt("programs")))
    val parts = parts(result)
    assertEquals(2, parts.size)
    // Each part is announced with an event carrying its path, in part order.
    assertEquals(parts, context.emitted.filter { it.first == "EpgImportPartReady" }.map { (it.second as ReadableMap).getString("path") })
    // The display name is trimmed, and a channel without an icon stores an empty string.
    assertEquals(listOf(listOf("one", "One", "http://logo/one.png"), listOf("two", "Two", "")), rows(parts[0], "SELECT * FROM channels"))
    // 12:00 +0100 is 11:00 UTC, 1704106800000, one hour before 1704110400000.
    assertEquals(
        listOf(listOf("one", "News", "Daily", "1704106800000", "1704110400000"), listOf("one", "Film", "", "1704110400000", "1704114000000")),
        rows(parts[0], "SELECT channel, title, desc, start_ms, stop_ms FROM programs"))
    // With partPrograms 2, channel one's two programmes fill the first part and Kids starts the
    // second.
    assertEquals(listOf(listOf("two", "Kids")), rows(parts[1], "SELECT channel, title FROM programs"))
  }

  @Test
  fun importsStalkerChannelsGivenAsArrayOrObject() {
    val result = importStalker(feed(STALKER))

    // Status is the HTTP code here, and head is empty on success.
    assertEquals(listOf(200, 2, 2, ""), listOf(result.getInt("status"), result.getInt("channels"), result.getInt("programs"), result.getString("head")))
    // Channel 10 gives its programmes as an array and 11 as an object of objects; both are read.
    assertEquals(listOf(listOf("10", "News"), listOf("11", "Kids")), rows(parts(result).single(), "SELECT channel, title FROM programs"))
    assertEquals("mac=1", server.takeRequest().getHeader("Cookie"))
  }

  @Test
  fun cancelRejectsAnImportThatIsDownloading() {
    // At 4096 bytes a second, the download is still running when cancel is called.
    server.enqueue(feed(XMLTV.repeat(2000)).throttleBody(4096, 1, TimeUnit.SECONDS))
    val promise = PromiseResult().also { module.importXmltv(options("directUrl", direct()), it.promise) }

    // Waits until the request reached the server before cancelling by list id.
    server.takeRequest(5, TimeUnit.SECONDS)
    module.cancel("list")

    assertEquals("E_CANCELLED", promise.await().code)
  }

  @Test
  fun deletePartOnlyDeletesInTheStagingDirectory() {
    val part = File(app.filesDir, "epg-staging").apply { mkdirs() }.resolve("import-0.db").apply { writeText("x") }
    val outside = File(app.filesDir, "import-0.db").apply { writeText("x") }

    PromiseResult().also { module.deletePart(part.path, it.promise) }.await()
    // Both calls settle; only the file inside epg-staging is deleted.
    PromiseResult().also { module.deletePart(outside.path, it.promise) }.await()

    assertFalse(part.exists())
    assertTrue(outside.exists())
  }

  @Test
  fun aFailingOrEmptyDirectFeedFallsBackToTheServerWithTheToken() {
    // The direct feed fails with 500, so the fallback feed is used.
    server.enqueue(MockResponse().setResponseCode(500))
    server.enqueue(feed(XMLTV))
    assertEquals("server", importXmltv("directUrl", direct()).getString("source"))
    // The first request was the direct one; the fallback gets the token as a bearer header.
    server.takeRequest()
    assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"))

    // A direct feed with no programmes also falls through to the fallback.
    server.enqueue(feed("<tv></tv>"))
    server.enqueue(feed(XMLTV))
    val result = importXmltv("directUrl", direct())
    assertEquals(listOf("server", 3), listOf(result.getString("source"), result.getInt("programs")))
  }

  @Test
  fun failedAttemptsAreReportedWithoutQueriesOrCredentials() {
    server.enqueue(feed("<html><body>Portal</body></html>"))
    server.enqueue(MockResponse().setResponseCode(401))
    val directUrl = server.url("/feed.xml?password=secret").newBuilder().username("user").password("secret").build()

    val result = importXmltv("directUrl", directUrl.toString(), "fallbackUrl", server.url("/epg?token=secret").toString())

    assertEquals("unauthorized", result.getString("status"))
    // The error names each attempt without its URL, so no query or credential appears.
    assertEquals("direct: NotXmltvException: Root element <html>, not <tv>; server: HTTP 401", result.getString("error"))

    server.enqueue(MockResponse().setResponseCode(503))
    assertEquals(listOf("failed", "direct: none; server: HTTP 503"), importXmltv().let { listOf(it.getString("status"), it.getString("error")) })

    server.enqueue(feed("{}").setHeader("Content-Type", "application/x-ndjson"))
    server.enqueue(feed("no markup at all"))
    // An NDJSON content type and a body without markup are each reported by kind.
    assertEquals("direct: NDJSON answer; server: not XML", importXmltv("directUrl", direct()).getString("error"))
  }

  @Test
  fun rowsAreWrittenInBatchesOfAHundredAndTheTail() {
    // 130 channels and 250 programmes leave tails of 30 and 50 after the full hundreds; c99 closes
    // a full batch, and c129 and c249 sit in the tails.
    val channels = (0 until 130).joinToString("") { """<channel id="c$it"><display-name>C$it</display-name></channel>""" }
    val programmes = (0 until 250).joinToString("") { """<programme channel="c$it" start="20240101120000" stop="20240101130000"><title>P$it</title></programme>""" }
    server.enqueue(feed("<tv>$channels$programmes</tv>"))

    val part = parts(importXmltv("directUrl", direct())).single()

    assertEquals(listOf(listOf("130", "C99", "C129")), rows(part, "SELECT count(*), (SELECT display_name FROM channels WHERE id = 'c99'), (SELECT display_name FROM channels WHERE id = 'c129') FROM channels"))
    // A start with no offset is read as UTC, so the latest start is noon.
    assertEquals(listOf(listOf("250", "P249", "1704110400000")), rows(part, "SELECT count(*), (SELECT title FROM programs WHERE channel = 'c249'), max(start_ms) FROM programs"))
  }

  @Test
  fun aDownloadCutWithinTheLast64KiBIsStillParsed() {
    // Dropping the 8-byte gzip trailer while Content-Length still counts it cuts the body short,
    // yet the import succeeds with all 3 programmes.
    val gzipCut = Buffer().write(gzip(XMLTV).readByteArray().dropLast(8).toByteArray())
    server.enqueue(MockResponse().setBody(gzipCut).setHeader("Content-Length", gzipCut.size + 8).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
    assertEquals(listOf("ok", 3), importXmltv("directUrl", direct()).let { listOf(it.getString("status"), it.getInt("programs")) })

    val cut = XMLTV.dropLast(20)
    // Here 70000 bytes are missing, more than 64 KiB, so the direct attempt fails with
    // ProtocolException and the fallback answers 404.
    server.enqueue(feed(cut).setHeader("Content-Length", cut.length + 70_000).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
    server.enqueue(MockResponse().setResponseCode(404))
    assertTrue(importXmltv("directUrl", direct()).getString("error")!!.startsWith("direct: ProtocolException"))
  }

  @Test
  fun stalkerErrorsReturnTheHeadOfTheBodyAndStrayValuesAreSkipped() {
    val refused = importStalker(feed("Forbidden by portal").setResponseCode(403))
    // A refused Stalker request reports its HTTP status, no channels and the start of the body as
    // head.
    assertEquals(listOf(403, 0, "Forbidden by portal"), listOf(refused.getInt("status"), refused.getInt("channels"), refused.getString("head")))

    val odd = importStalker(feed(
        """{"status":1,"js":{"total":2,"data":{"10":"none","11":[{"time":1,"time_to":"2024-01-01 12:30","name":"Bad"},
           {"time":"2024-01-01 12:00","name":"No end"},"stray",{"time":"2024-01-01 12:00","time_to":"2024-01-01 12:30"}]}}}"""))
    // Channel 10's string value is skipped, and of channel 11's four entries only one becomes a
    // programme.
    assertEquals(listOf(1, 1), listOf(odd.getInt("channels"), odd.getInt("programs")))
  }

  private companion object {
    /**
     * Fixture with a padded display name, a channel without an icon, times with and without
     * offsets, and a programme with an unparseable start.
     */
    val XMLTV = """<?xml version="1.0" encoding="UTF-8"?>
      <tv>
        <channel id="one"><display-name> One </display-name><icon src="http://logo/one.png"/></channel>
        <channel id="two"><display-name>Two</display-name></channel>
        <programme channel="one" start="20240101120000 +0100" stop="20240101130000 +0100"><title>News</title><desc>Daily</desc></programme>
        <programme channel="one" start="20240101130000 +0100" stop="20240101140000 +0100"><title>Film</title><icon src="x"/></programme>
        <programme channel="two" start="20240101120000" stop="20240101123000"><title>Kids</title></programme>
        <programme channel="two" start="soon" stop="20240101130000"><title>Dropped</title></programme>
      </tv>
    """.trimIndent()

    /**
     * Channel 10 lists its programmes in an array and channel 11 in an object.
     */
    const val STALKER = """{"js":{"data":{
      "10":[{"time":"2024-01-01 12:00:00","time_to":"2024-01-01 13:00:00","name":"News","descr":"Daily"}],
      "11":{"a":{"time":"2024-01-01 12:00","time_to":"2024-01-01 12:30","name":"Kids"}}}}}"""
  }
}
