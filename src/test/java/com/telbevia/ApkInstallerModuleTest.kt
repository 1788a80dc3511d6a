/*
 * Runs ApkInstallerModule under Robolectric against a local HTTPS mock server, awaiting each
 * call's promise through PromiseResult. The tests compare the downloaded bytes with a 300000-byte
 * payload and its SHA-256. They also check the progress events, which update files stay in the
 * cache, and the view or settings activity an install starts.
 */
package com.telbevia

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkInstallerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = TestReactContext(app)
  private val module = ApkInstallerModule(context)
  private val server = TestServers.start(https = true)
  private val apk = ByteArray(300_000) { it.toByte() }
  /**
   * Lower-case hex of the digest, the form downloadApk is given here.
   */
  private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

  @After
  fun stop() = server.shutdown()

  /**
   * Defaults are version 23 and the right hash, so a test passes only what it varies.
   */
  private fun download(url: String = server.url("/app.apk").toString(), hash: String = sha256) =
      PromiseResult().also { module.downloadApk(url, 23.0, hash, it.promise) }.await()

  private fun install(path: String) = PromiseResult().also { module.installApk(path, it.promise) }.await()

  /**
   * Sorted so the file list compares the same whatever order the directory gives.
   */
  private fun cacheFiles() = app.cacheDir.list()!!.filter { it.startsWith("update-") }.sorted()

  @Test
  fun downloadsAVerifiedUpdateAndHandsItToTheInstaller() {
    server.enqueue(MockResponse().setBody(Buffer().write(apk)))

    val path = download().value as String
    assertArrayEquals(apk, File(path).readBytes())
    val progress = context.emitted.filter { it.first == module.constants["progressEvent"] }
    // More than one event, and the last reports every byte received.
    assertTrue(progress.size > 1)
    assertEquals(apk.size.toDouble(), (progress.last().second as ReadableMap).getDouble("received"), 0.0)

    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installing", install(path).value)
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The content URI names the file after the version 23 passed to download.
    assertEquals("content://com.telbevia.mobile.fileprovider/updates/update-23.apk", intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
  }

  @Test
  fun aVerifiedFileIsReusedAndOtherUpdateFilesAreRemoved() {
    server.enqueue(MockResponse().setBody(Buffer().write(apk)))
    download()
    File(app.cacheDir, "update-21.apk").writeText("old")

    assertTrue((download().value as String).endsWith("update-23.apk"))
    // One request for two downloads: the second reused the verified file.
    assertEquals(1, server.requestCount)
    // The old update-21.apk is gone after the second call.
    assertEquals(listOf("update-23.apk"), cacheFiles())
  }

  @Test
  fun downloadsThatCannotBeTrustedAreRejected() {
    server.enqueue(MockResponse().setBody(Buffer().write(apk)))
    assertEquals("E_HASH_MISMATCH", download(hash = "0".repeat(64)).code)
    // A mismatched download leaves no file behind.
    assertEquals(emptyList<String>(), cacheFiles())

    // A plain HTTP URL fails with the same code as a 404 answer.
    assertEquals("E_DOWNLOAD", download(url = "http://localhost/app.apk").code)
    server.enqueue(MockResponse().setResponseCode(404))
    assertEquals("E_DOWNLOAD", download().code)
  }

  @Test
  fun installWithoutPermissionOpensItsScreenAndAMissingFileIsRejected() {
    val file = File(app.cacheDir, "update-23.apk").apply { writeBytes(apk) }
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    // Without install permission the module resolves with permissionScreen and opens this app's
    // unknown-sources settings.
    assertEquals("permissionScreen", install(file.path).value)
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:com.telbevia.mobile", intent.dataString)

    assertEquals("E_APK_NOT_FOUND", install(File(app.cacheDir, "update-24.apk").path).code)
  }

  @Test
  fun removeInstalledUpdatesKeepsOnlyNewerVersions() {
    listOf("update-21.apk.part", "update-22.apk", "update-23.apk").forEach { File(app.cacheDir, it).writeText("x") }

    PromiseResult().also { module.removeInstalledUpdates(it.promise) }.await()
    // Of a partial update-21, update-22 and update-23, only update-23 remains.
    assertEquals(listOf("update-23.apk"), cacheFiles())
  }
}
