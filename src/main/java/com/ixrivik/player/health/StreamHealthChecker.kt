/*
 * Checks whether a stream URL answers with media content, running on the IO dispatcher so the
 * blocking connection does not hold the caller's thread. check sends a one-byte ranged GET and
 * reads the status code and headers. It then derives a status and a matching reason from the same
 * ordered tests, logs both, and returns them with the elapsed time in a StreamHealthResult. Any
 * exception becomes an OFFLINE result carrying the error message. The connection is closed on
 * every path.
 */
package com.ixrivik.player.health

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Verifica la salud real de una URL de stream.
 *
 * Usa HttpURLConnection con timeout rápido y método GET ligero con Range: bytes=0-0.
 *
 * Si el servidor devuelve 2xx y un Content-Type de multimedia => ONLINE.
 * Si devuelve HTML (error 404 personalizado, login, etc.) => OFFLINE.
 * Si hay timeout o error de red => OFFLINE.
 *
 * Los logs son diagnósticos y no cambian el resultado final de la validación.
 */
object StreamHealthChecker {

    private const val TAG = "IXRIVIK_HEALTH"
    private const val DETAILS_TAG = "IXRIVIK_HEALTH_DETAILS"
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000

    /**
     * A blank URL returns before timing starts, so that result keeps httpCode null and
     * responseTimeMs 0.
     */
    suspend fun check(streamUrl: String): StreamHealthResult = withContext(Dispatchers.IO) {
        if (streamUrl.isBlank()) {
            return@withContext StreamHealthResult(
                status = ContentHealthStatus.OFFLINE,
                reason = "URL vacía"
            )
        }

        val startTime = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        try {
            // A malformed URL throws here, and the catch block turns it into OFFLINE.
            val url = URL(streamUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            // A server that honours the range answers 206, which still falls inside the 2xx range
            // accepted below.
            connection.setRequestProperty("Range", "bytes=0-0")
            connection.setRequestProperty("User-Agent", "IxriVik-HealthCheck/1.0")
            connection.setRequestProperty("Connection", "close")

            // Reading responseCode performs the request, so connect or read timeouts surface here
            // as exceptions.
            val httpCode = connection.responseCode
            val contentType = connection.contentType ?: ""
            // These header values feed only the log lines; the literal "null" marks an absent
            // header.
            val contentLength = connection.getHeaderField("Content-Length") ?: "null"
            val contentRange = connection.getHeaderField("Content-Range") ?: "null"
            val elapsed = System.currentTimeMillis() - startTime

            // For example, "Video/MP4; codecs=avc1" becomes "video/mp4; codecs=avc1" and counts as
            // media.
            val lowerType = contentType.lowercase().trim()
            val looksLikeMedia = lowerType.startsWith("video/")
                || lowerType.startsWith("audio/")
                || lowerType.contains("application/octet-stream")
            val looksLikeHtml = lowerType.contains("text/html")
                || lowerType.contains("application/xhtml")

            // Order matters: a non-2xx code decides first, then HTML, then media. A 200 with an
            // empty or "text/plain" type reaches the else branch and is OFFLINE.
            val status = when {
                httpCode !in 200..299 -> ContentHealthStatus.OFFLINE
                looksLikeHtml -> ContentHealthStatus.OFFLINE
                looksLikeMedia -> ContentHealthStatus.ONLINE
                else -> ContentHealthStatus.OFFLINE // fallback conservador
            }

            // These branches follow the same order as status, so each OFFLINE outcome gets a
            // reason that names its own cause.
            val reason = when {
                httpCode !in 200..299 -> "Respuesta HTTP $httpCode"
                looksLikeHtml -> "Servidor devolvió HTML en lugar de contenido multimedia"
                !looksLikeMedia -> "Content-Type no reconocido como multimedia: ${contentType.ifBlank { "vacío" }}"
                else -> "Contenido multimedia disponible"
            }

            // Logs de diagnóstico por fuente (no afectan el resultado final).
            Log.d(TAG, "Health check: HTTP=$httpCode | status=$status | type=${contentType.ifBlank { "null" }} | length=$contentLength | range=$contentRange | ${elapsed}ms | $streamUrl")
            Log.d(
                DETAILS_TAG,
                "URL=$streamUrl | HTTP=$httpCode | status=$status | Content-Type=${contentType.ifBlank { "null" }} | Content-Length=$contentLength | Content-Range=$contentRange | time=${elapsed}ms | reason=$reason"
            )

            StreamHealthResult(
                status = status,
                httpCode = httpCode,
                responseTimeMs = elapsed,
                reason = reason
            )
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - startTime
            // An exception without a message is reported by its class name, such as
            // "SocketTimeoutException".
            val errorMsg = e.message ?: e.javaClass.simpleName
            Log.w(TAG, "Health check falló: ${e.javaClass.simpleName} | $errorMsg | $streamUrl")
            Log.w(
                DETAILS_TAG,
                "URL=$streamUrl | status=${ContentHealthStatus.OFFLINE} | ERROR=${e.javaClass.simpleName} | message=$errorMsg | time=${elapsed}ms"
            )
            // httpCode is left at its null default here.
            StreamHealthResult(
                status = ContentHealthStatus.OFFLINE,
                responseTimeMs = elapsed,
                reason = errorMsg
            )
        } finally {
            // The safe call covers failures that happen before openConnection assigns a
            // connection.
            connection?.disconnect()
        }
    }
}
