/*
 * Checks a remote JSON manifest for a newer build of the app, downloads the APK into the app's
 * cache and builds the intents the user needs to allow and run the installation. checkForUpdate
 * compares the manifest with the installed version code and, when newer, returns UpdateAvailable
 * carrying the UpdateInfo that the caller then passes to downloadUpdate. downloadUpdate writes to
 * one fixed file under cacheDir/updates, replacing any earlier copy, and checks its SHA-256 when
 * the manifest gives one. Both network methods run on Dispatchers.IO and turn caught exceptions
 * into Error results. Before createInstallIntent is started with the downloaded file,
 * canInstallPackages should be true, otherwise the intent from createUnknownSourcesIntent leads
 * the user to grant it.
 */
package com.ixrivik.player.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateManager(
    context: Context,
    private val updateInfoUrl: String
) {

    /**
     * Holding the application context rather than the passed one keeps the manager from retaining
     * a short-lived Activity.
     */
    private val applicationContext = context.applicationContext

    /**
     * Outcome of checkForUpdate, so callers branch on three cases instead of catching exceptions.
     */
    sealed class CheckResult {

        /**
         * required is UpdateInfo.isUpdateRequired evaluated against the installed version code.
         */
        data class UpdateAvailable(
            val info: UpdateInfo,
            val required: Boolean
        ) : CheckResult()

        object UpToDate : CheckResult()

        data class Error(
            val message: String
        ) : CheckResult()
    }

    /**
     * On Success, file is the checked APK that createInstallIntent expects.
     */
    sealed class DownloadResult {

        data class Success(
            val file: File
        ) : DownloadResult()

        data class Error(
            val message: String
        ) : DownloadResult()
    }

    suspend fun checkForUpdate(): CheckResult = withContext(Dispatchers.IO) {

        var connection: HttpURLConnection? = null

        try {

            val url = URL(updateInfoUrl)

            connection = url.openConnection() as HttpURLConnection

            connection.apply {

                requestMethod = "GET"

                connectTimeout = CONNECTION_TIMEOUT_MS

                readTimeout = READ_TIMEOUT_MS

                // Turning off caches and sending no-cache asks for a fresh manifest, so a
                // just-published version is not hidden by a stored copy.
                useCaches = false

                setRequestProperty(
                    "Cache-Control",
                    "no-cache"
                )
            }

            val responseCode = connection.responseCode

            // Any status outside 2xx, such as 404 or 500, ends the check here, with the code in
            // the message.
            if (responseCode !in 200..299) {

                return@withContext CheckResult.Error(
                    message =
                        "El servidor de actualizaciones respondió con HTTP $responseCode."
                )
            }

            val json = connection.inputStream
                .bufferedReader()
                .use { reader ->

                    reader.readText()
                }

            // Gson returns null for an empty body, hence the elvis; malformed JSON throws instead
            // and lands in the catch below.
            val updateInfo = Gson().fromJson(
                json,
                UpdateInfo::class.java
            )
                ?: return@withContext CheckResult.Error(
                    message =
                        "La información de actualización está vacía."
                )

            // A blank apkUrl or a latestVersionCode of zero or less is rejected before any version
            // comparison.
            if (
                updateInfo.apkUrl.isBlank() ||
                updateInfo.latestVersionCode <= 0
            ) {

                return@withContext CheckResult.Error(
                    message =
                        "La información de actualización no es válida."
                )
            }

            // versionCode is deprecated but yields an Int on every API level; the same value feeds
            // both isUpdateAvailable and isUpdateRequired.
            @Suppress("DEPRECATION")
            val currentVersionCode = applicationContext.packageManager
                .getPackageInfo(applicationContext.packageName, 0)
                .versionCode

            return@withContext if (
                updateInfo.isUpdateAvailable(
                    currentVersionCode
                )
            ) {

                CheckResult.UpdateAvailable(
                    info = updateInfo,
                    required =
                        updateInfo.isUpdateRequired(
                            currentVersionCode
                        )
                )

            } else {

                CheckResult.UpToDate
            }

        } catch (exception: Exception) {

            // Timeouts, malformed URLs and parse errors become Error with their own message, or
            // the fallback text when that message is null.
            return@withContext CheckResult.Error(
                message = exception.message
                    ?: "No fue posible consultar actualizaciones."
            )

        } finally {

            // Runs on every exit, including the early error returns.
            connection?.disconnect()
        }
    }

    suspend fun downloadUpdate(
        updateInfo: UpdateInfo
    ): DownloadResult = withContext(Dispatchers.IO) {

        var connection: HttpURLConnection? = null

        try {

            val updateDirectory = File(
                applicationContext.cacheDir,
                UPDATE_DIRECTORY
            )

            // mkdirs is only tried when the directory is missing, so an existing folder never
            // counts as a failure.
            if (
                !updateDirectory.exists() &&
                !updateDirectory.mkdirs()
            ) {

                return@withContext DownloadResult.Error(
                    message =
                        "No fue posible preparar la carpeta de actualización."
                )
            }

            val apkFile = File(
                updateDirectory,
                UPDATE_FILE_NAME
            )

            // Removes a leftover APK, including a partial one from an interrupted earlier
            // download, before the new copy is written.
            if (apkFile.exists()) {

                apkFile.delete()
            }

            val url = URL(updateInfo.apkUrl)

            connection = url.openConnection() as HttpURLConnection

            connection.apply {

                requestMethod = "GET"

                connectTimeout = CONNECTION_TIMEOUT_MS

                // The read timeout bounds each blocking read, not the whole transfer, so a slow
                // but steady download can take longer than two minutes.
                readTimeout = DOWNLOAD_TIMEOUT_MS

                // HttpURLConnection follows redirects only within the same protocol, so an
                // http-to-https hop comes back as 3xx and fails the status check below.
                instanceFollowRedirects = true

                useCaches = false
            }

            val responseCode = connection.responseCode

            if (responseCode !in 200..299) {

                return@withContext DownloadResult.Error(
                    message =
                        "No fue posible descargar la actualización. HTTP $responseCode."
                )
            }

            // Streams straight into the file, so the APK is never held whole in memory.
            connection.inputStream.use { input ->

                apkFile.outputStream().use { output ->

                    input.copyTo(output)
                }
            }

            // Catches a 2xx response with an empty body.
            if (
                !apkFile.exists() ||
                apkFile.length() <= 0L
            ) {

                apkFile.delete()

                return@withContext DownloadResult.Error(
                    message =
                        "La actualización descargada está vacía."
                )
            }

            // Trimming and lowercasing match calculateSha256's lowercase hex output, so a checksum
            // published in uppercase still compares equal.
            val expectedSha256 = updateInfo.sha256
                .trim()
                .lowercase(Locale.ROOT)

            // Verification is skipped when no checksum is published
            if (
                expectedSha256.isNotBlank()
            ) {

                val actualSha256 =
                    calculateSha256(apkFile)

                if (actualSha256 != expectedSha256) {

                    // The mismatching file is deleted so the fixed path never holds an unverified
                    // APK after this returns.
                    apkFile.delete()

                    return@withContext DownloadResult.Error(
                        message =
                            "La actualización no superó la verificación de seguridad."
                    )
                }
            }

            return@withContext DownloadResult.Success(
                file = apkFile
            )

        } catch (exception: Exception) {

            return@withContext DownloadResult.Error(
                message = exception.message
                    ?: "No fue posible descargar la actualización."
            )

        } finally {

            connection?.disconnect()
        }
    }

    /**
     * Below Android O (API 26) no per-app check is made and true is returned; from O on, false
     * means the user must first grant the permission through createUnknownSourcesIntent.
     */
    fun canInstallPackages(): Boolean {

        return if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ) {

            applicationContext
                .packageManager
                .canRequestPackageInstalls()

        } else {

            true
        }
    }

    fun createUnknownSourcesIntent(): Intent {

        // Opens the unknown-sources screen for this package only; the action exists from API 26,
        // matching the branch in canInstallPackages.
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${applicationContext.packageName}")
        )
    }

    fun createInstallIntent(
        apkFile: File
    ): Intent {

        // The authority must match a FileProvider declared as packageName plus .fileprovider whose
        // paths cover cacheDir/updates, otherwise getUriForFile throws IllegalArgumentException.
        val apkUri = FileProvider.getUriForFile(
            applicationContext,
            "${applicationContext.packageName}.fileprovider",
            apkFile
        )

        return Intent(Intent.ACTION_VIEW).apply {

            setDataAndType(
                apkUri,
                APK_MIME_TYPE
            )

            // Without the read grant the installer cannot open the content URI.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )

            // Needed because the intent may be started from the application context, which has no
            // task of its own.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }
    }

    private fun calculateSha256(
        file: File
    ): String {

        val digest = MessageDigest
            .getInstance("SHA-256")

        file.inputStream().use { input ->

            val buffer =
                ByteArray(HASH_BUFFER_SIZE)

            while (true) {

                val bytesRead = input.read(buffer)

                // read returns -1 at end of file; with a non-empty buffer a file stream otherwise
                // returns at least one byte, so this test ends the loop only at end of file.
                if (bytesRead <= 0) {

                    break
                }

                digest.update(
                    buffer,
                    0,
                    bytesRead
                )
            }
        }

        // Each byte becomes two lowercase hex digits, negatives included: byte -1 gives "ff", so
        // the 32-byte digest yields 64 characters.
        return digest
            .digest()
            .joinToString("") { byte ->

                "%02x".format(byte)
            }
    }

    companion object {

        private const val UPDATE_DIRECTORY =
            "updates"

        private const val UPDATE_FILE_NAME =
            "ixrivik-update.apk"

        private const val APK_MIME_TYPE =
            "application/vnd.android.package-archive"

        private const val CONNECTION_TIMEOUT_MS =
            10_000

        private const val READ_TIMEOUT_MS =
            10_000

        private const val DOWNLOAD_TIMEOUT_MS =
            120_000

        /**
         * 8 * 1024 = 8192 bytes read per step while hashing.
         */
        private const val HASH_BUFFER_SIZE =
            8 * 1024
    }
}
