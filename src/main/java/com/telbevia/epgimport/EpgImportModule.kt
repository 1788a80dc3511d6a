/*
 * Runs EPG imports for React Native on one background thread. Each call registers a Job under its
 * importId. runImport then builds a part writer and an OkHttp client and settles the promise with
 * the work's result. XMLTV imports download the feed to a staging file, detect gzip and parse it,
 * trying the direct URL first and then the server URL with a bearer token. Stalker imports stream
 * the JSON reply straight into the reader. Parts are announced to JS by event and later removed
 * through deletePart, while cancel flags jobs and cancels their in-flight calls so the readers'
 * polling stops them.
 */
package com.telbevia.epgimport

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.util.Xml
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.xmlpull.v1.XmlPullParserException

class EpgImportModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * A single thread means imports run one at a time in submission order, so only one run ever
   * performs the leftover sweep.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Keyed by importId; entries are added on the calling thread and removed in runImport's finally,
   * and cancel scans the values by listId.
   */
  private val jobs = ConcurrentHashMap<String, Job>()
  /**
   * Created under the app's files directory on first use, with mkdirs making sure it exists before
   * any feed or part is written.
   */
  private val stagingDir: File by lazy {
    File(reactContext.filesDir, STAGING_DIR).apply { mkdirs() }
  }

  // Files left in the staging directory by earlier runs are swept once, on
  // the first import after the module is created.
  @Volatile
  private var leftoversRemoved = false

  override fun getName() = "EpgImportModule"

  @ReactMethod
  fun importXmltv(options: ReadableMap, promise: Promise) {
    // Registering before queuing lets cancel reach a job that is still waiting behind another
    // import.
    val job = register(options)
    executor.execute {
      runImport(job, options, promise) { writer, client ->
        val feed = File(stagingDir, "${options.getString("importId")}.feed")
        // Stays "direct: none" when no directUrl is given, so a failure message always has both a
        // direct and a server half.
        var directFailure = "direct: none"
        val directUrl = options.getStringOrNull("directUrl")
        if (directUrl != null) {
          try {
            // Returning from the lambda with the direct result skips the server attempt entirely.
            return@runImport okResult(
              "direct",
              readXmltv(job, client, directUrl, emptyMap(), feed, writer),
              writer,
            )
          } catch (e: EpgImportCancelled) {
            // Cancellation bypasses the fallback and reaches runImport's rejection.
            throw e
          } catch (e: Exception) {
            // A cancelled call can surface as an ordinary IOException; the flag turns it back into
            // a cancellation.
            if (job.cancelled) throw EpgImportCancelled()
            // The failed direct attempt's unfinished part is discarded, and the parts it already
            // closed are deleted, before the server attempt writes through the same writer.
            writer.dropOpenPart()
            writer.closedParts.onEach { File(it).delete() }.clear()
            directFailure = "direct: ${describe(e)}"
            Log.w(TAG, "EPG from the provider failed ($directFailure), trying the server")
          }
        }
        val fallbackHeaders = mapOf(
          "Authorization" to "Bearer ${options.getString("fallbackToken")}",
          "Accept" to "application/xml",
        )
        try {
          okResult(
            "server",
            readXmltv(job, client, options.getString("fallbackUrl")!!, fallbackHeaders, feed, writer),
            writer,
          )
        } catch (e: EpgImportCancelled) {
          throw e
        } catch (e: Exception) {
          if (job.cancelled) throw EpgImportCancelled()
          // The server attempt's closed parts are kept and listed in the failure result.
          writer.dropOpenPart()
          // A failure of both sources still resolves the promise; "unauthorized" is chosen only
          // when the server answered 401.
          failedResult(
            if (e is AttemptFailed && e.unauthorized) "unauthorized" else "failed",
            "$directFailure; server: ${describe(e)}",
            writer,
          )
        }
      }
    }
  }

  @ReactMethod
  fun importStalker(options: ReadableMap, promise: Promise) {
    val job = register(options)
    executor.execute {
      runImport(job, options, promise) { writer, client ->
        val headers = options.getMap("headers")
          ?.toHashMap()
          ?.mapValues { it.value.toString() }
          .orEmpty()
        // Without any answer, the result keeps status 0 and an empty head.
        var status = 0
        var head = ""
        try {
          status = execute(job, client, options.getString("url")!!, headers).use { response ->
            var code = response.code
            // Wrapping the body keeps its first bytes so an empty or failed reply can be shown to
            // JS.
            val body = HeadRecordingStream(response.body!!.byteStream())
            try {
              // A non-success reply is not parsed; only its head is read.
              if (!response.isSuccessful) {
                body.readHead()
              } else {
                JsonReader(InputStreamReader(body, Charsets.UTF_8)).use { reader ->
                  StalkerEpgReader(job::checkCancelled)
                    .read(AndroidEpgJson(reader), writer)
                }
              }
            } catch (e: IOException) {
              if (job.cancelled) throw EpgImportCancelled()
              // A body read that failed before any channel arrived is
              // reported as status 0, not as an empty answer.
              if (body.failed && writer.channels == 0) code = 0
              Log.w(TAG, "Stalker EPG read ended: ${e.javaClass.simpleName} after ${writer.channels} channels")
            } catch (e: IllegalStateException) {
              // A malformed or truncated body: whatever was already read is
              // counted and returned.
            }
            // The head is returned only when no channel was read.
            if (writer.channels == 0) head = body.head()
            code
          }
        } catch (e: IOException) {
          if (job.cancelled) throw EpgImportCancelled()
          // No answer: reported with status 0 and an empty head.
        }
        writer.closePart()
        // Unlike the XMLTV result, status here is the numeric HTTP code, or 0.
        Arguments.createMap().apply {
          putInt("status", status)
          putInt("channels", writer.channels)
          putInt("programs", writer.programs)
          putString("head", head)
          putArray("parts", Arguments.fromList(writer.closedParts))
        }
      }
    }
  }

  @ReactMethod
  fun cancel(listId: String) {
    // Both queued and running jobs of the list are cancelled.
    jobs.values.filter { it.listId == listId }.forEach { it.cancel() }
  }

  @ReactMethod
  fun deletePart(path: String, promise: Promise) {
    // Only ever inside our own staging directory.
    val file = File(path)
    // Canonical paths resolve ".." and links, so only direct children of the staging directory are
    // deleted. Any other path is ignored, and the promise always resolves with null.
    if (file.parentFile?.canonicalPath == stagingDir.canonicalPath) file.delete()
    promise.resolve(null)
  }

  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  private fun register(options: ReadableMap): Job {
    // The job is stored under importId and keeps listId for cancel's matching.
    return Job(options.getString("listId")!!).also {
      jobs[options.getString("importId")!!] = it
    }
  }

  private fun runImport(
    job: Job,
    options: ReadableMap,
    promise: Promise,
    work: (writer: EpgPartWriter, client: OkHttpClient) -> WritableMap,
  ) {
    val importId = options.getString("importId")!!
    // Built before the try so both catches can drop its open part and list its closed ones.
    // partPrograms arrives from JS as a double and is truncated to an int, and each part the
    // writer hands to the callback is emitted to JS.
    val writer = EpgPartWriter(
      stagingDir,
      importId,
      options.getDouble("partPrograms").toInt(),
      { part -> emitPartReady(importId, part) },
    )
    try {
      // A job cancelled while it waited in the queue is rejected before any network or disk work.
      job.checkCancelled()
      removeLeftovers()
      val timeout = options.getDouble("idleTimeoutMs").toLong()
      // The client derives from React Native's shared client, with caching disabled. Connect and
      // read timeouts are both the idle timeout, so a stalled connection ends the attempt.
      val client = OkHttpClientProvider.getOkHttpClient()
        .newBuilder()
        .cache(null)
        .connectTimeout(timeout, TimeUnit.MILLISECONDS)
        .readTimeout(timeout, TimeUnit.MILLISECONDS)
        .build()
      promise.resolve(work(writer, client))
    } catch (e: EpgImportCancelled) {
      // Even on cancellation, parts closed so far are listed so JS can keep or delete them.
      writer.dropOpenPart()
      promise.reject(
        "E_CANCELLED",
        "EPG import cancelled",
        Arguments.createMap().apply { putArray("parts", Arguments.fromList(writer.closedParts)) },
      )
    } catch (e: Exception) {
      // Only the exception class name reaches JS or the log, never its message.
      writer.dropOpenPart()
      Log.w(TAG, "EPG import failed: ${e.javaClass.simpleName}")
      promise.reject(
        "E_IMPORT",
        e.javaClass.simpleName,
        Arguments.createMap().apply { putArray("parts", Arguments.fromList(writer.closedParts)) },
      )
    } finally {
      jobs.remove(importId)
    }
  }

  private fun readXmltv(
    job: Job,
    client: OkHttpClient,
    url: String,
    headers: Map<String, String>,
    feed: File,
    writer: EpgPartWriter,
  ): EpgCounts {
    // A retried source must not count the programs of the attempt that failed.
    writer.resetCounts()
    try {
      // use closes the response even when the checks below throw.
      execute(job, client, url, headers).use { response ->
        if (!response.isSuccessful) {
          // A 401 marks the failure unauthorized, which importXmltv reports as its own status.
          throw AttemptFailed("HTTP ${response.code}", response.code == 401)
        }
        // An NDJSON answer is treated as a failed attempt, so a direct source falls back to the
        // server.
        if (response.header("Content-Type")?.contains("ndjson") == true) {
          throw AttemptFailed("NDJSON answer", unauthorized = false)
        }
        val body = response.body!!
        // The whole body is written to disk before parsing, and the response is closed before the
        // parse starts.
        download(job, body.byteStream(), body.contentLength(), feed)
      }
      return Xml.newPullParser().let { parser ->
        parser.setFeature(RELAXED_FEATURE, true)
        FileInputStream(feed).use { input ->
          XmltvReader(parser, job::checkCancelled).read(ungzip(input), writer)
        }
      }.also {
        // A feed with no programs counts as a failure, so an empty direct feed falls back to the
        // server.
        if (it.programs == 0) throw AttemptFailed("No programs", unauthorized = false)
      }
    } finally {
      // The downloaded feed is deleted whether the attempt succeeded or not.
      feed.delete()
    }
  }

  // A read that fails within the last TRUNCATED_TAIL_BYTES of the announced
  // length keeps what arrived and lets the parser read it; an earlier failure
  // fails the attempt.
  private fun download(job: Job, input: InputStream, contentLength: Long, feed: File) {
    val buffer = ByteArray(BUFFER_SIZE)
    var received = 0L
    // Example: with a length of 1,000,000 and 950,000 received, missing is 50,000, at most 65,536,
    // so the loop ends and the file is parsed. With 900,000 received, missing is 100,000 and the
    // attempt fails. An unknown length of -1 always fails.
    FileOutputStream(feed).use { output ->
      while (true) {
        job.checkCancelled()
        val read = try {
          input.read(buffer)
        } catch (e: IOException) {
          // When cancelled, the raw IOException propagates and the caller's flag check turns it
          // into a cancellation.
          if (job.cancelled) throw e
          val missing = contentLength - received
          if (contentLength > 0 && missing <= TRUNCATED_TAIL_BYTES) {
            Log.w(TAG, "EPG download ended $missing B short of $contentLength B (${describe(e)}), reading what came")
            break
          }
          throw AttemptFailed("${describe(e)} after $received of $contentLength B")
        }
        if (read < 0) break
        output.write(buffer, 0, read)
        received += read
      }
    }
  }

  private fun execute(job: Job, client: OkHttpClient, url: String, headers: Map<String, String>): Response {
    val request = Request.Builder().url(url).apply {
      headers.forEach { (name, value) -> header(name, value) }
    }.build()
    val call = client.newCall(request)
    // The call is published before the flag is checked, so a cancel() in
    // between still reaches it.
    job.call = call
    job.checkCancelled()
    // Blocks until headers arrive; Job.cancel aborts it from another thread.
    return call.execute()
  }

  private fun ungzip(input: InputStream): InputStream {
    val buffered = input.buffered(BUFFER_SIZE)
    // Marking two bytes lets the gzip magic (0x1f 0x8b) be peeked and then unread. An empty stream
    // reads -1 and is returned as plain input.
    buffered.mark(2)
    val first = buffered.read()
    val second = buffered.read()
    buffered.reset()
    return if (first == 0x1f && second == 0x8b) {
      GZIPInputStream(buffered, BUFFER_SIZE).buffered(BUFFER_SIZE)
    } else {
      buffered
    }
  }

  private fun okResult(source: String, counts: EpgCounts, writer: EpgPartWriter): WritableMap {
    // Closing the open part first makes sure the last part is in the listed paths.
    writer.closePart()
    return Arguments.createMap().apply {
      putString("status", "ok")
      putString("source", source)
      putInt("channels", counts.channels)
      putInt("programs", counts.programs)
      putArray("parts", Arguments.fromList(writer.closedParts))
    }
  }

  private fun failedResult(status: String, error: String, writer: EpgPartWriter): WritableMap {
    return Arguments.createMap().apply {
      putString("status", status)
      putString("error", error)
      putArray("parts", Arguments.fromList(writer.closedParts))
    }
  }

  private fun removeLeftovers() {
    // Set before sweeping, so even a sweep that fails part-way is not repeated.
    if (leftoversRemoved) return
    leftoversRemoved = true
    // listFiles returns null if the directory is unreadable; only top-level files are deleted.
    stagingDir.listFiles()?.forEach { it.delete() }
  }

  private fun emitPartReady(importId: String, part: File) {
    val params = Arguments.createMap().apply {
      putString("importId", importId)
      // The absolute path is what deletePart later compares against the staging directory.
      putString("path", part.absolutePath)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(PART_READY_EVENT, params)
  }

  // Strips query strings and credentials from a failure message: they may
  // carry tokens.
  private fun describe(e: Exception): String = when (e) {
    is AttemptFailed -> e.message ?: "failed"
    is XmlPullParserException -> "not XML"
    else -> {
      // A "?" and everything after it up to whitespace becomes "?…", and "//u:p@h" becomes "//h".
      // A message without these patterns passes unchanged.
      val text = e.message
        ?.replace(Regex("\\?\\S*"), "?…")
        ?.replace(Regex("//[^/\\s@]*@"), "//")
      if (text == null) e.javaClass.simpleName else "${e.javaClass.simpleName}: $text"
    }
  }

  private fun ReadableMap.getStringOrNull(key: String): String? {
    return if (hasKey(key) && !isNull(key)) getString(key) else null
  }

  /**
   * As an IOException, it travels the same failure paths as network errors.
   */
  private class AttemptFailed(message: String, val unauthorized: Boolean = false) : IOException(message)

  // Keeps the first HEAD_BYTES of the body that passed through it, for the
  // result's head when no channels came.
  private class HeadRecordingStream(input: InputStream) : FilterInputStream(input) {
    private val head = ByteArrayOutputStream()
    // Set when a read from the underlying stream threw.
    var failed = false
      private set

    override fun read(): Int = guard {
      // Single-byte reads are recorded too, so the head matches the bytes the reader consumed.
      super.read().also { if (it >= 0) record(byteArrayOf(it.toByte()), 0, 1) }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int = guard {
      super.read(b, off, len).also { if (it > 0) record(b, off, it) }
    }

    /**
     * Reads until HEAD_BYTES are kept or the stream ends. For example, with 1,000 bytes already
     * kept, it asks for at most 3,096 more.
     */
    fun readHead() {
      val scratch = ByteArray(HEAD_BYTES)
      while (head.size() < HEAD_BYTES) {
        val read = read(scratch, 0, HEAD_BYTES - head.size())
        if (read <= 0) return
      }
    }

    fun head(): String = head.toString(Charsets.UTF_8.name())

    // Copies read bytes into the head until it is full.
    private fun record(b: ByteArray, off: Int, len: Int) {
      val room = HEAD_BYTES - head.size()
      if (room > 0) head.write(b, off, minOf(room, len))
    }

    /**
     * Only read failures set failed; the exception still propagates to the reader.
     */
    private inline fun guard(read: () -> Int): Int = try {
      read()
    } catch (e: IOException) {
      failed = true
      throw e
    }
  }

  /**
   * The flag and call are volatile because cancel runs on the JS-module thread while the executor
   * thread reads them.
   */
  private class Job(val listId: String) {
    @Volatile var cancelled = false
    @Volatile var call: Call? = null

    fun cancel() {
      cancelled = true
      // Before execute publishes a call this is null, and the flag alone stops the job at its next
      // check.
      call?.cancel()
    }

    fun checkCancelled() {
      if (cancelled) throw EpgImportCancelled()
    }
  }

  // Adapts Android's JsonReader to the token interface the Stalker reader reads.
  private class AndroidEpgJson(private val reader: JsonReader) : EpgJson {
    /**
     * Booleans, nulls, names and end tokens all map to OTHER.
     */
    override fun peek(): EpgJson.Token = when (reader.peek()) {
      JsonToken.BEGIN_OBJECT -> EpgJson.Token.BEGIN_OBJECT
      JsonToken.BEGIN_ARRAY -> EpgJson.Token.BEGIN_ARRAY
      JsonToken.STRING -> EpgJson.Token.STRING
      JsonToken.NUMBER -> EpgJson.Token.NUMBER
      else -> EpgJson.Token.OTHER
    }

    override fun beginObject() = reader.beginObject()
    override fun endObject() = reader.endObject()
    override fun beginArray() = reader.beginArray()
    override fun endArray() = reader.endArray()
    override fun hasNext() = reader.hasNext()
    override fun nextName() = reader.nextName()
    override fun nextString() = reader.nextString()
    override fun skipValue() = reader.skipValue()
  }

  companion object {
    // Read and stream buffer size.
    private const val BUFFER_SIZE = 64 * 1024

    // How much of a Stalker reply body is kept for the result's head.
    private const val HEAD_BYTES = 4 * 1024

    // How far short of the announced length a failed download may end and
    // still be parsed.
    private const val TRUNCATED_TAIL_BYTES = 64 * 1024L

    /**
     * XmlPullParser's relaxed feature, letting the parser accept input that is not strictly
     * well-formed.
     */
    private const val RELAXED_FEATURE = "http://xmlpull.org/v1/doc/features.html#relaxed"

    private const val STAGING_DIR = "epg-staging"

    /**
     * Event that JS subscribes to, with importId and path in its payload, once per finished part.
     */
    private const val PART_READY_EVENT = "EpgImportPartReady"

    private const val TAG = "EpgImport"
  }
}
