// Stand-in for the Xtream-style server the app signs in to and plays from (http://stream-host.example/,
// sent to loopback port 80 by stubs/hosts). Answers player_api.php from the catalogue in
// stubs/xtream-catalog.json, per request; serves the stream paths /live|movie|series/{user}/{pass}/{id}.{ext}
// as a short PCM WAV sound made by code (Range requests answered), a live path ending in .m3u8 as
// an HLS playlist of the same sound in fragmented-MP4 segments, and the pictures the catalogue
// names as small PNGs made by code. It holds no account until a test's own call adds one.
package com.ixrivik.player.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object XtreamStub {
    const val HOST = "stream-host.example"
    const val BASE_URL = "http://$HOST/"

    data class Account(val password: String, val status: String, val expDate: String?)

    private val catalogue: JsonObject by lazy {
        JsonParser.parseString(File("stubs/xtream-catalog.json").readText()).asJsonObject
    }
    private val accounts = mutableMapOf<String, Account>()

    /** Ids whose streams are refused, and whether player_api.php fails with HTTP 500. */
    val refusedStreams = mutableSetOf<Int>()
    @Volatile var failing = false
    val requests = mutableListOf<RecordedRequest>()

    fun start() = StubHttp.serve(HOST, dispatcher)

    fun stop() {
        StubHttp.stop(HOST)
        accounts.clear(); refusedStreams.clear(); requests.clear(); failing = false
    }

    /** A test's own account; exp_date is Unix seconds as text, as the server sends it. */
    fun addAccount(
        username: String,
        password: String,
        status: String = "Active",
        expDate: String? = (System.currentTimeMillis() / 1000 + 30 * 24 * 3600).toString()
    ) {
        accounts[username] = Account(password, status, expDate)
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            synchronized(requests) { requests.add(request) }
            val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
            val segments = url.pathSegments
            return when {
                segments.firstOrNull() == "player_api.php" -> playerApi(
                    url.queryParameter("username").orEmpty(),
                    url.queryParameter("password").orEmpty(),
                    url.queryParameter("action"),
                    url.queryParameter("category_id"),
                    url.queryParameter("series_id")
                )
                segments.firstOrNull() == "images" -> MockResponse()
                    .setHeader("Content-Type", "image/png")
                    .setBody(Buffer().write(png(segments.last().hashCode())))
                segments.size == 4 && segments[0] in setOf("live", "movie", "series") ->
                    stream(segments[0], segments[1], segments[2], segments[3].substringBefore('.').toIntOrNull(), request)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun signedIn(username: String, password: String) = accounts[username]?.password == password

    private fun playerApi(user: String, pass: String, action: String?, categoryId: String?, seriesId: String?): MockResponse {
        if (failing) return MockResponse().setResponseCode(500).setBody("Internal Server Error")
        val account = accounts[user]?.takeIf { it.password == pass }
        if (action == null) {
            val info = JsonObject()
            if (account == null) {
                info.addProperty("auth", 0)
            } else {
                info.addProperty("username", user)
                info.addProperty("auth", 1)
                info.addProperty("status", account.status)
                info.addProperty("exp_date", account.expDate)
            }
            return json(JsonObject().apply { add("user_info", info) })
        }
        if (account == null) return MockResponse().setResponseCode(401)
        return when (action) {
            "get_live_categories" -> json(catalogue["live_categories"])
            "get_vod_categories" -> json(catalogue["vod_categories"])
            "get_series_categories" -> json(catalogue["series_categories"])
            "get_live_streams" -> json(list("live", "live", "stream_id", categoryId))
            "get_vod_streams" -> json(list("movies", "movie", "stream_id", categoryId))
            "get_series" -> json(list("series", "series", "series_id", categoryId))
            "get_series_info" -> catalogue["series"].asJsonArray.map { it.asJsonObject }
                .firstOrNull { it["series_id"].asString == seriesId }
                ?.let { series -> json(JsonObject().apply { add("info", list(series)); add("episodes", episodes(series)) }) }
                ?: json(JsonObject().apply { add("info", JsonObject()); add("episodes", JsonObject()) })
            else -> json(JsonArray())
        }
    }

    /** The list as the server gives it: numbered in order, typed, with its picture, without seasons. */
    private fun list(key: String, type: String, idKey: String, categoryId: String?): JsonArray {
        val out = JsonArray()
        catalogue[key].asJsonArray.map { it.asJsonObject }
            .filter { categoryId == null || it["category_id"].asString == categoryId }
            .forEachIndexed { index, item ->
                out.add(list(item).apply {
                    addProperty("num", index + 1)
                    addProperty("stream_type", type)
                    addProperty(if (type == "series") "cover" else "stream_icon", "${BASE_URL}images/${type}_${item[idKey].asString}.png")
                })
            }
        return out
    }

    private fun list(item: JsonObject) = item.deepCopy().apply { remove("seasons") }

    /** Each episode carries its season number, as the server sends it. */
    private fun episodes(series: JsonObject) = series["seasons"].asJsonObject.deepCopy().apply {
        entrySet().forEach { (season, episodes) -> episodes.asJsonArray.forEach { it.asJsonObject.addProperty("season", season.toInt()) } }
    }

    private fun stream(kind: String, user: String, pass: String, id: Int?, request: RecordedRequest): MockResponse {
        val known = when (kind) {
            "live" -> ids("live", "stream_id")
            "movie" -> ids("movies", "stream_id")
            else -> catalogue["series"].asJsonArray.flatMap { series ->
                series.asJsonObject["seasons"].asJsonObject.entrySet().flatMap { (_, episodes) -> episodes.asJsonArray.map { it.asJsonObject["id"].asInt } }
            }.toSet()
        }
        if (!signedIn(user, pass)) return MockResponse().setResponseCode(403)
        if (id == null || id !in known || id in refusedStreams) return MockResponse().setResponseCode(404)

        // {id}.m3u8 is the channel's HLS playlist, {id}.init.m4s and {id}.{n}.m4s its init section and segments
        val parts = request.requestUrl!!.pathSegments.last().split('.')
        val body = when (parts.last()) {
            "mkv" -> mkv
            "m3u8" -> playlist(id)
            "m4s" -> if (parts[1] == "init") fmp4Init
                else fragment(parts[1].toIntOrNull()?.takeIf { it in 0 until SECONDS / SEGMENT } ?: return MockResponse().setResponseCode(404))
            else -> wav
        }
        val type = mapOf("m3u8" to "application/vnd.apple.mpegurl", "m4s" to "audio/mp4")[parts.last()] ?: "audio/wav"
        val range = request.getHeader("Range")?.removePrefix("bytes=")?.split('-')
        val from = range?.getOrNull(0)?.toLongOrNull() ?: 0L
        val to = range?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(body.size - 1L) ?: (body.size - 1L)
        val response = MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        if (range == null) return response.setBody(Buffer().write(body))
        return response.setResponseCode(206)
            .setHeader("Content-Range", "bytes $from-$to/${body.size}")
            .setBody(Buffer().write(body, from.toInt(), (to - from + 1).toInt()))
    }

    private fun ids(key: String, idKey: String) = catalogue[key].asJsonArray.map { it.asJsonObject[idKey].asInt }.toSet()

    private fun json(element: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(element.toString())

    private const val RATE = 8000
    private const val SECONDS = 60

    /** One second of a tone, 16-bit mono PCM at 8 kHz. */
    private fun tone(hz: Int) = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        for (i in 0 until RATE) putShort((Math.sin(2 * Math.PI * hz * i / RATE) * 8000).toInt().toShort())
    }.array()

    /** A minute of a 440 Hz tone as a WAV file. */
    private val wav: ByteArray by lazy {
        val pcm = ByteArrayOutputStream().apply { repeat(SECONDS) { write(tone(440)) } }.toByteArray()
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.size)
        }.array() + pcm
    }

    /**
     * The .mkv streams: a Matroska file with an English and a Spanish PCM audio track and a
     * Spanish subtitle track, a cluster a second.
     */
    private val mkv: ByteArray by lazy {
        fun id(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        fun el(hex: String, vararg body: ByteArray): ByteArray {
            val data = body.fold(ByteArray(0)) { a, b -> a + b }
            return id(hex) + ByteBuffer.allocate(8).putLong(data.size.toLong() or (1L shl 56)).array() + data
        }
        fun uint(hex: String, value: Long) = el(hex, ByteBuffer.allocate(8).putLong(value).array())
        fun text(hex: String, value: String) = el(hex, value.toByteArray())
        fun audio(number: Long, language: String) = el("AE", uint("D7", number), uint("73C5", number), uint("83", 2),
            text("86", "A_PCM/INT/LIT"), text("22B59C", language),
            el("E1", el("B5", ByteBuffer.allocate(8).putDouble(RATE.toDouble()).array()), uint("9F", 1), uint("6264", 16)))
        val header = el("1A45DFA3", uint("4286", 1), uint("42F7", 1), uint("42F2", 4), uint("42F3", 8),
            text("4282", "matroska"), uint("4287", 4), uint("4285", 2))
        val info = el("1549A966", uint("2AD7B1", 1_000_000), el("4489", ByteBuffer.allocate(8).putDouble(SECONDS * 1000.0).array()))
        val tracks = el("1654AE6B", audio(1, "eng"), audio(2, "spa"),
            el("AE", uint("D7", 3), uint("73C5", 3), uint("83", 0x11), text("86", "S_TEXT/UTF8"), text("22B59C", "spa")))
        val clusters = (0 until SECONDS).map { second ->
            fun block(track: Int, data: ByteArray) = byteArrayOf((0x80 or track).toByte(), 0, 0, 0x80.toByte()) + data
            el("1F43B675", uint("E7", second * 1000L), el("A3", block(1, tone(440))), el("A3", block(2, tone(660))),
                el("A0", el("A1", byteArrayOf(0x83.toByte(), 0, 0, 0) + "Subtítulo $second".toByteArray()), uint("9B", 900)))
        }
        header + el("18538067", info, tracks, *clusters.toTypedArray())
    }

    private const val SEGMENT = 6

    /** The same minute of tone as an HLS media playlist of fragmented-MP4 segments, SEGMENT seconds each. */
    private fun playlist(id: Int) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:$SEGMENT\n#EXT-X-MEDIA-SEQUENCE:0\n")
        append("#EXT-X-MAP:URI=\"$id.init.m4s\"\n")
        for (n in 0 until SECONDS / SEGMENT) append("#EXTINF:$SEGMENT.0,\n$id.$n.m4s\n")
        append("#EXT-X-ENDLIST\n")
    }.toByteArray()

    private fun box(type: String, vararg body: ByteArray): ByteArray {
        val data = body.fold(ByteArray(0)) { a, b -> a + b }
        return ByteBuffer.allocate(8).putInt(8 + data.size).put(type.toByteArray()).array() + data
    }

    private fun ints(vararg values: Int) = ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()

    /** The init section: one track of 16-bit little-endian mono PCM ('sowt') at RATE, fragmented. */
    private val fmp4Init: ByteArray by lazy {
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val sound = ByteBuffer.allocate(28).putInt(0).putShort(0).putShort(1).putLong(0)
            .putShort(1).putShort(16).putInt(0).putInt(RATE shl 16).array()
        box("ftyp", "iso6".toByteArray(), ints(0), "iso6mp41".toByteArray()) + box("moov",
            box("mvhd", ints(0, 0, 0, 1000, 0, 0x10000, 0x01000000), ByteArray(8), matrix, ByteArray(24), ints(2)),
            box("trak",
                box("tkhd", ints(7, 0, 0, 1, 0, 0), ByteArray(8), ints(0, 0x01000000), matrix, ints(0, 0)),
                box("mdia",
                    box("mdhd", ints(0, 0, 0, RATE, 0, 0x55C40000)),
                    box("hdlr", ints(0, 0), "soun".toByteArray(), ByteArray(13)),
                    box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                        box("stbl", box("stsd", ints(0, 1), box("sowt", sound)), box("stts", ints(0, 0)),
                            box("stsc", ints(0, 0)), box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)))))),
            box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))))
    }

    /** Segment n: a fragment of SEGMENT one-second samples, timed from the start of the minute. */
    private fun fragment(n: Int): ByteArray {
        fun moof(dataOffset: Int) = box("moof", box("mfhd", ints(0, n + 1)), box("traf",
            box("tfhd", ints(0x020000, 1)), box("tfdt", ints(0, n * SEGMENT * RATE)),
            box("trun", ints(0x301, SEGMENT, dataOffset), *Array(SEGMENT) { ints(RATE, RATE * 2) })))
        return moof(moof(0).size + 8) + box("mdat", *Array(SEGMENT) { tone(440) })
    }

    /** A 32x48 picture of one solid colour. */
    private fun png(seed: Int): ByteArray {
        val width = 32
        val height = 48
        val rgb = byteArrayOf((0x40 + (seed and 0x7f)).toByte(), (0x40 + (seed shr 8 and 0x7f)).toByte(), (0x40 + (seed shr 16 and 0x7f)).toByte())
        val raw = ByteArrayOutputStream()
        repeat(height) { raw.write(0); repeat(width) { raw.write(rgb) } }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            val typed = type.toByteArray() + data
            out.write(typed)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val compressed = ByteArray(raw.size() + 64)
        chunk("IDAT", compressed.copyOf(deflater.deflate(compressed)))
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
