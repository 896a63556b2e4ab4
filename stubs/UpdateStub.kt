// Stand-in for the update server that update/UpdateManager.kt asks (its caller passes the URL):
// http://update-host.example/update.json gives the update JSON, whose sha256 is computed from the APK
// bytes served at /ixrivik-update.apk (a small zip made here, as an APK is one).
package com.ixrivik.player.stubs

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object UpdateStub {
    const val HOST = "update-host.example"
    const val INFO_URL = "http://$HOST/update.json"

    val apk: ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"com.ixrivik.player\" />".toByteArray())
        }
    }.toByteArray()

    /** Set by a test: what update.json answers instead of the JSON (HTTP 500, bad JSON). */
    var fault: MockResponse? = null

    /** Set by a test: the APK goes out with one byte changed, while the JSON keeps the hash of the original. */
    var changeByte = false

    fun start(latest: Int, minimum: Int = 0, mandatory: Boolean = false) {
        fault = null
        changeByte = false
        StubHttp.serve(HOST, object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/update.json" -> fault ?: MockResponse().setBody(
                    Gson().toJson(
                        mapOf(
                            "latestVersionCode" to latest,
                            "latestVersionName" to "2.${latest - 11}", // 18 is 2.7, as in BuildConfig
                            "minimumVersionCode" to minimum,
                            "mandatory" to mandatory,
                            "apkUrl" to "http://$HOST/ixrivik-update.apk",
                            "sha256" to MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
                            "message" to "Nueva versión con mejoras de estabilidad."
                        )
                    )
                )
                "/ixrivik-update.apk" -> MockResponse()
                    .setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(if (changeByte) apk.copyOf().also { it[20] = (it[20] + 1).toByte() } else apk))
                else -> MockResponse().setResponseCode(404)
            }
        })
    }

    fun stop() = StubHttp.stop(HOST)
}
