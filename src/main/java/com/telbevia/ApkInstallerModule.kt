package com.telbevia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request

class ApkInstallerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * One thread runs both downloads and cleanup in submission order, so cleanup never deletes a
     * file mid-download and two downloads never write the same partial at once.
     */
    private val downloadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun getName(): String = "ApkInstallerModule"

    override fun getConstants(): Map<String, Any> = mapOf(
        "flavor" to BuildConfig.FLAVOR,
        "versionCode" to BuildConfig.VERSION_CODE,
        "progressEvent" to PROGRESS_EVENT,
    )

    /**
     * Downloads the APK for `versionCode` to the app cache, verifying its sha256.
     *
     * The file name is fixed, so there is one slot per version. Every other update file in
     * the cache, partials included, is deleted first, and an already downloaded file whose
     * hash matches is returned without downloading again.
     *
     * Resolves with the file path, or rejects — `E_HASH_MISMATCH` when the bytes don't match,
     * `E_DOWNLOAD` on other failures. Progress is reported through [PROGRESS_EVENT], as
     * `{ received, total }`, each time the whole percentage changes, or each whole MiB when the
     * size is unknown.
     */
    @ReactMethod
    fun downloadApk(url: String, versionCode: Double, sha256: String, promise: Promise) {
        if (!url.startsWith("https://")) {
            promise.reject("E_DOWNLOAD", "Not an https URL: $url")
            return
        }
        downloadExecutor.execute {
            // JS numbers arrive as Double, and toInt truncates, so 23.0 gives "update-23.apk".
            val target = File(reactContext.cacheDir, "update-${versionCode.toInt()}.apk")
            val partial = File(reactContext.cacheDir, "${target.name}.part")
            // toHex emits lowercase, so the caller's hash may use either case.
            val expected = sha256.lowercase()
            // clear out every other update file, partials included
            updateFiles()
                .filter { it != target }
                .forEach(File::delete)
            // A leftover target is reused only if its hash matches. Otherwise it is deleted, so a
            // failed download leaves no target for this version.
            if (target.isFile && hashOf(target) == expected) {
                promise.resolve(target.absolutePath)
                return@execute
            }
            target.delete()
            try {
                // This builds on React Native's shared client and keeps its settings. The 30 s
                // read timeout caps the wait between reads, not the whole download.
                val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                val response = client.newCall(Request.Builder().url(url).build()).execute()
                response.use {
                    val body = it.body
                    // A non-2xx status becomes an IOException and is rejected as E_DOWNLOAD.
                    if (!it.isSuccessful || body == null) throw IOException("HTTP ${it.code}")
                    // This is -1 when the server sends no Content-Length.
                    val total = body.contentLength()
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(65536)
                    var received = 0L
                    var lastPercent = -1
                    body.byteStream().use { input ->
                        partial.outputStream().use { output ->
                            var read = input.read(buffer)
                            while (read != -1) {
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                received += read
                                // emit only when the whole percentage changes, or, when the
                                // server sent no Content-Length, the count of whole MiB received
                                val percent = if (total > 0) (received * 100 / total).toInt() else (received shr 20).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    emitProgress(received, total)
                                }
                                read = input.read(buffer)
                            }
                        }
                    }
                    // The digest covers exactly the bytes written, so the partial is never read
                    // back.
                    if (digest.digest().toHex() != expected) {
                        partial.delete()
                        promise.reject("E_HASH_MISMATCH", "Downloaded APK does not match its sha256")
                        return@execute
                    }
                }
                // Only a hash-verified file ever gets the target name.
                if (!partial.renameTo(target)) {
                    throw IOException("Could not rename ${partial.name}")
                }
                promise.resolve(target.absolutePath)
            } catch (e: IOException) {
                // There is no resume: any I/O failure drops the partial, and the next call starts
                // from zero.
                partial.delete()
                promise.reject("E_DOWNLOAD", e)
            } catch (e: IllegalArgumentException) {
                promise.reject("E_DOWNLOAD", e)
            }
        }
    }

    /**
     * Update APKs and partials this module has written to the cache, any version.
     */
    private fun updateFiles(): List<File> =
        reactContext.cacheDir.listFiles { file -> UPDATE_FILE.matches(file.name) }?.toList()
        ?: emptyList()

    /**
     * Stream the file through the digest instead of loading it whole.
     */
    private fun hashOf(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        file.inputStream().use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Each byte becomes two lowercase hex digits, so byte -1 gives "ff" and a SHA-256 gives 64
     * characters.
     */
    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it) }

    private fun emitProgress(received: Long, total: Long) {
        val event = Arguments.createMap().apply {
            // The bridge map has no long type. Doubles hold these exactly up to 2^53, and total is
            // -1 when unknown.
            putDouble("received", received.toDouble())
            putDouble("total", total.toDouble())
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(PROGRESS_EVENT, event)
    }

    /** True when the app may launch an APK installer (the "unknown sources" permission). */
    @ReactMethod
    fun canInstallPackages(promise: Promise) {
        promise.resolve(canInstall())
    }

    /**
     * Installs the APK at `filePath` via the system installer. Resolves with the
     * outcome so JS can decide what to do next:
     * - "installing": the installer was launched.
     * - "permissionScreen": the install permission is missing and the settings screen
     *   to grant it was opened.
     * - "noPermissionScreen": the install permission is missing and no settings screen
     *   could be opened.
     * Rejects when the file is missing, cannot be shared through the FileProvider, or no
     * installer app exists.
     */
    @ReactMethod
    fun installApk(filePath: String, promise: Promise) {
        val file = File(filePath)
        if (!file.isFile) {
            promise.reject("E_APK_NOT_FOUND", "APK not found: $filePath")
            return
        }
        // Without the permission nothing is installed and the promise still resolves. JS has to
        // call again after the user grants it.
        if (!canInstall()) {
            // send the user to the screen where the permission can be granted
            promise.resolve(if (openPermissionScreen()) "permissionScreen" else "noPermissionScreen")
            return
        }
        try {
            // The authority must equal the one declared for the app's FileProvider.
            val uri = FileProvider.getUriForFile(
                reactContext,
                "${reactContext.packageName}.fileprovider",
                file,
            )
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            reactContext.startActivity(intent)
            promise.resolve("installing")
        } catch (e: IllegalArgumentException) {
            // FileProvider rejects paths outside its configured roots
            promise.reject("E_APK_NOT_SHAREABLE", e)
        } catch (e: ActivityNotFoundException) {
            // no activity handles the install intent
            promise.reject("E_NO_INSTALLER", e)
        }
    }

    /**
     * Deletes every downloaded APK and partial at or below this build's version code —
     * the updates that have been installed. Resolves with null.
     */
    @ReactMethod
    fun removeInstalledUpdates(promise: Promise) {
        // Running on the download executor makes this wait until queued downloads finish.
        downloadExecutor.execute {
            updateFiles()
                .filter {
                    // A number too big for Int parses as 0 and is deleted. update-22.apk and
                    // update-21.apk.part go, and update-23.apk stays.
                    val version =
                        UPDATE_FILE.find(it.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    version <= BuildConfig.VERSION_CODE
                }
                .forEach(File::delete)
            promise.resolve(null)
        }
    }

    private fun canInstall(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.packageManager.canRequestPackageInstalls()
        } else {
            // Before O the setting is global, and a missing value reads as 0, meaning not allowed.
            Settings.Secure.getInt(
                reactContext.contentResolver,
                Settings.Secure.INSTALL_NON_MARKET_APPS,
                0,
            ) == 1
        }

    private fun openPermissionScreen(): Boolean {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on the permission is per app, so the screen is opened for this package.
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${reactContext.packageName}"),
            )
        } else {
            // before O the setting is global, on the security screen
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        // Needed because startActivity is called on the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            reactContext.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    // Listener bookkeeping called by NativeEventEmitter; events are emitted regardless
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Double) = Unit

    companion object {
        /**
         * JS subscribes by this name, which is exported through getConstants.
         */
        private const val PROGRESS_EVENT = "ApkDownloadProgress"
        // matches the download file and its partial: `update-<code>.apk[.part]`
        private val UPDATE_FILE = Regex("""update-(\d+)\.apk(\.part)?""")
    }
}
