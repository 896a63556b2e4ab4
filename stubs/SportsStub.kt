// Stand-in for the sports backend that sports/SportsRepository.kt reads
// (https://sports-backend.example/api/sports/today.json): HTTPS on loopback port 443, with a certificate
// for that host made at run time and trusted by the test JVM only. It serves the day's events of
// stubs/sports-today.json, sorted per request into featured, live, today, upcoming and results from each
// event's own status and start time.
package com.ixrivik.player.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixrivik.player.sports.SportsRepository
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.LocalTime
import java.time.ZonedDateTime
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object SportsStub {
    const val HOST = "sports-backend.example"

    /** The feed's own flags; a test may turn either off. */
    var enabled = true
    var success = true

    private val certificate by lazy {
        HeldCertificate.Builder().commonName(HOST).addSubjectAlternativeName(HOST).build().also(::trust)
    }
    private var server: MockWebServer? = null

    fun start() {
        enabled = true
        success = true
        // SportsRepository keeps the client it first built, with the trust of that moment: drop it, so
        // the app's next getInstance() builds one with default settings that trusts this certificate
        SportsRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.path != "/api/sports/today.json") MockResponse().setResponseCode(404)
                    else MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(today())
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    fun stop() {
        server?.shutdown()
        server = null
    }

    /** The JVM's default trust store, which clients built with default settings use, holds this certificate alone. */
    private fun trust(certificate: HeldCertificate) {
        val password = "ixrivik".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(HOST, certificate.certificate)
        }
        val file = File.createTempFile("sports-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
    }

    private fun today(): String {
        val data = File("stubs/sports-today.json").reader().use { JsonParser.parseReader(it).asJsonObject }
        val leagues = data.getAsJsonArray("leagues").map { it.asJsonObject }.associateBy { it["id"].asString }
        val now = ZonedDateTime.now()
        val date = now.toLocalDate().toString()
        // each event gets its league, its day's date and its start time; the lists keep start order
        val events = data.getAsJsonArray("events").map { it.asJsonObject.deepCopy() }.map { event ->
            val league = leagues.getValue(event.remove("league").asString)
            val start = now.toLocalDate().plusDays(event.remove("day").asLong)
                .atTime(LocalTime.parse(event["local_time"].asString)).atZone(now.zone)
            event.add("league", league)
            event.addProperty("sport", league["sport"].asString)
            event.addProperty("date", start.toLocalDate().toString())
            event.addProperty("local_date", start.toLocalDate().toString())
            event.addProperty("display_time", event["local_time"].asString)
            event.addProperty("start_at", start.toOffsetDateTime().toString())
            start to event
        }.sortedBy { it.first }.map { it.second }
        fun JsonObject.status() = this["status"].asString
        fun list(rule: (JsonObject) -> Boolean) = JsonArray().apply { events.filter(rule).forEach(::add) }
        val lists = mapOf(
            "featured" to list { it.status() != "finished" && it["league"].asJsonObject["priority"].asInt == 1 },
            "live" to list { it.status() == "live" },
            "today" to list { it.status() == "scheduled" && it["local_date"].asString == date },
            "upcoming" to list { it.status() == "scheduled" && it["local_date"].asString > date },
            "results" to list { it.status() == "finished" }
        )
        return JsonObject().apply {
            addProperty("version", 1)
            addProperty("success", success)
            addProperty("enabled", enabled)
            addProperty("provider", "ixrivik-sports")
            addProperty("updated_at", now.toOffsetDateTime().toString())
            addProperty("timezone", now.zone.id)
            addProperty("date", date)
            add("counts", JsonObject().apply { lists.forEach { (name, list) -> addProperty(name, list.size()) } })
            add("leagues", JsonArray().apply {
                leagues.values.forEach { league ->
                    add(league.deepCopy().apply { addProperty("events_loaded", events.count { it["league"] == league }) })
                }
            })
            lists.forEach { (name, list) -> add(name, list) }
        }.toString()
    }
}
