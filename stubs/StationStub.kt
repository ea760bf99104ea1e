/*
 * Stand-in for the servers that the app talks to and that cannot be reached here: the station's
 * site (its WordPress JSON API, api/get_category_posts and api/get_category_index, and its uploaded
 * images), its NowOnAir.txt and wp-json/current/on-air feeds, and the iTunes Search API. The app's
 * URLs name the station as radio.example, station.example, ecofm.example and radio-station.example,
 * over http and (radio.example) https, and the search as https://itunes.apple.com.
 *
 * One HTTP server on 127.0.0.1 answers them all from stubs/station.json, computing each answer from
 * the request (slug, page, count, term) and from the clock. The app's URLs stay as they are: start()
 * makes this JVM's proxy settings point at the server, which then gets plain requests with absolute
 * URIs and answers CONNECT for https, speaking TLS with a certificate for the two https hosts that
 * the trust-store setting makes this JVM trust. A test can make the network slow (holdAnswers) or
 * have it drop after a number of requests (stopAfter).
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class StationStub(private val clock: () -> Long = System::currentTimeMillis) {
    private val data: JsonObject = JsonParser.parseString(File("stubs/station.json").readText()).asJsonObject
    private val placeholder = File("stubs/placeholder.png").readBytes()
    private val gson = Gson()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /** Starts serving and points this JVM's http and https proxies at the server. */
    fun start(): StationStub {
        thread(isDaemon = true, name = "station-stub") {
            while (true) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", server.localPort.toString())
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return this
    }

    /** Closes the server: from then on every request of the app fails, as with no network. */
    fun stop() = server.close()

    private val answersLeft = AtomicInteger(Int.MAX_VALUE)

    /** The network drops once the server has taken this many more requests: it answers them, then stops. */
    fun stopAfter(requests: Int) = answersLeft.set(requests)

    @Volatile private var held = CountDownLatch(0)

    /** A slow network: the answers wait until the latch that this gives is counted down. */
    fun holdAnswers() = CountDownLatch(1).also { held = it }

    private fun serve(socket: Socket) {
        val head = readHead(socket.getInputStream()) ?: return
        if (answersLeft.decrementAndGet() == 0) stop()
        held.await()
        if (head.first.startsWith("CONNECT ")) {
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val tls = sslContext.socketFactory.createSocket(socket, null, socket.port, false) as SSLSocket
            tls.useClientMode = false
            val inner = readHead(tls.inputStream) ?: return
            respond(inner.first, inner.second, tls.outputStream)
        } else {
            respond(head.first, head.second, socket.getOutputStream())
        }
    }

    /** Reads a request's line and headers; gives the request line and the Host header. */
    private fun readHead(input: InputStream): Pair<String, String>? {
        val lines = ArrayList<String>()
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) {
                if (line.isEmpty()) break
                lines.add(line.toString())
                line.setLength(0)
            } else if (b != '\r'.code) {
                line.append(b.toChar())
            }
        }
        val host = lines.firstOrNull { it.startsWith("Host:", true) }?.substringAfter(':')?.trim()?.substringBefore(':')
        return Pair(lines.first(), host ?: "")
    }

    private fun respond(requestLine: String, hostHeader: String, out: OutputStream) {
        val uri = URI(requestLine.split(" ")[1])
        val host = uri.host ?: hostHeader
        val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = uri.path.trimEnd('/')
        val (status, type, body) = when {
            host == "itunes.apple.com" && path == "/search" -> ok(search(query["term"] ?: "", query["limit"]?.toInt() ?: 50))
            host == "itunes.apple.com" -> notFound()
            path == "/api/get_category_posts" -> categoryPosts(query)
            path == "/api/get_category_index" -> ok(categoryIndex())
            path == "/NowOnAir.txt" -> Triple(200, "text/plain; charset=utf-8", nowOnAir().toByteArray())
            path == "/wp-json/current/on-air" -> ok(phpJsonString("<span class=\"on-air-host\">${onAirHost()}</span>"))
            path.endsWith(".jpg") || path.endsWith(".png") -> Triple(200, "image/png", placeholder)
            else -> notFound()
        }
        out.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Not Found"}\r\nContent-Type: $type\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body)
        out.flush()
    }

    private fun ok(json: String) = Triple(200, "application/json; charset=utf-8", json.toByteArray())

    private fun notFound() = Triple(404, "application/json", "{\"status\":\"error\",\"error\":\"Not found.\"}".toByteArray())

    private val categories get() = data.getAsJsonArray("categories").map { it.asJsonObject }
    private val posts get() = data.getAsJsonArray("posts").map { it.asJsonObject }

    private fun postSlugs(post: JsonObject) = post.getAsJsonArray("categories").map { it.asString }

    /** A category as the API shows it, with the number of posts that are in it. */
    private fun category(slug: String): JsonObject {
        val category = categories.first { it["slug"].asString == slug }.deepCopy()
        category.addProperty("post_count", posts.count { slug in postSlugs(it) })
        return category
    }

    /** The posts of one category, page by page (count posts a page, 10 unless asked). */
    private fun categoryPosts(query: Map<String, String>): Triple<Int, String, ByteArray> {
        val slug = query["slug"] ?: ""
        if (categories.none { it["slug"].asString == slug }) return notFound()
        val count = query["count"]?.toIntOrNull() ?: 10
        val page = query["page"]?.toIntOrNull() ?: 1
        val inCategory = posts.filter { slug in postSlugs(it) }
        val onPage = if (page < 1) emptyList() else inCategory.drop((page - 1) * count).take(count)
        val answer = JsonObject()
        answer.addProperty("status", "ok")
        answer.addProperty("count", onPage.size)
        answer.addProperty("pages", (inCategory.size + count - 1) / count)
        answer.add("category", category(slug))
        answer.add("posts", gson.toJsonTree(onPage.map { post(it) }))
        return ok(gson.toJson(answer))
    }

    private fun post(post: JsonObject): JsonObject {
        val title = post["title"].asString
        val slug = slugOf(title)
        val uploads = "http://station.example/wp-content/uploads/$slug"
        val content = post["content"].asString
        val firstParagraph = Regex("<p>(.*?)</p>", RegexOption.DOT_MATCHES_ALL).find(content)?.groupValues?.get(1) ?: ""
        val answer = JsonObject()
        answer.addProperty("id", posts.indexOf(post) + 1)
        answer.addProperty("slug", slug)
        answer.addProperty("url", "http://station.example/$slug/")
        answer.addProperty("title", title)
        answer.addProperty("content", content)
        answer.addProperty("excerpt", "<p>${firstParagraph.replace(Regex("<[^>]*>"), "")} [&hellip;]</p>\n")
        answer.add("categories", gson.toJsonTree(postSlugs(post).map { category(it) }))
        val images = post["images"]?.asInt ?: 1
        val pictures = (1..images).map { n ->
            mapOf("images" to mapOf("full" to mapOf("url" to "$uploads-$n.jpg"),
                "medium" to mapOf("url" to "$uploads-$n-300x200.jpg")))
        }
        // A post with a recording has it as its last attachment, which has no images.
        val audio = if (post["audio"]?.asBoolean == true) listOf(mapOf("mime_type" to "audio/mpeg", "url" to "$uploads.mp3")) else emptyList()
        answer.add("attachments", gson.toJsonTree(pictures + audio))
        answer.addProperty("thumbnail", "$uploads-150x150.jpg")
        return answer
    }

    private fun categoryIndex(): String {
        val answer = JsonObject()
        answer.addProperty("status", "ok")
        answer.addProperty("count", categories.size)
        answer.add("categories", gson.toJsonTree(categories.map { category(it["slug"].asString) }))
        return gson.toJson(answer)
    }

    /** "Artist - Title" of the song that the playlist, played in a loop, has on at this time. */
    private fun nowOnAir(): String {
        val songs = data.getAsJsonArray("playlist").map { it.asJsonObject }
        var second = (clock() / 1000) % songs.sumOf { it["seconds"].asLong }
        for (song in songs) {
            if (second < song["seconds"].asLong) return "${song["artist"].asString} - ${song["title"].asString}"
            second -= song["seconds"].asLong
        }
        error("unreachable")
    }

    /** The host that the schedule has on air at this hour of the station's day. */
    private fun onAirHost(): String {
        val hour = Instant.ofEpochMilli(clock()).atZone(ZoneId.of(data["timezone"].asString)).hour
        return data.getAsJsonArray("schedule").map { it.asJsonObject }
            .last { it["from"].asInt <= hour }["host"].asString
    }

    /** iTunes-style search: the catalogue's songs whose artist and title hold every word of the term. */
    private fun search(term: String, limit: Int): String {
        val wanted = words(term)
        val found = data.getAsJsonArray("catalogue").map { it.asJsonObject }
            .filter { wanted.isNotEmpty() && words(it["artist"].asString + " " + it["title"].asString).containsAll(wanted) }
            .take(limit)
            .map { mapOf("wrapperType" to "track", "kind" to "song", "artistName" to it["artist"].asString,
                "trackName" to it["title"].asString, "artworkUrl100" to it["artwork"].asString) }
        return gson.toJson(mapOf("resultCount" to found.size, "results" to found))
    }

    private fun words(text: String) = Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase()).map { it.value }.toSet()

    /** A JSON string as WordPress's PHP writes it: quotes and slashes escaped, nothing else. */
    private fun phpJsonString(text: String) =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/") + "\""

    private fun slugOf(title: String) = java.text.Normalizer.normalize(title.replace(Regex("&#?\\w+;|<[^>]*>"), " "), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    companion object {
        private const val PASSWORD = "stubpass"
        private val dir by lazy { Files.createTempDirectory("station-stub").toFile() }

        /** A key and certificate for the two https hosts, made once with the JDK's keytool. */
        private val keyStore by lazy {
            val file = File(dir, "stub-key.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=radio.example", "-ext", "SAN=dns:radio.example,dns:itunes.apple.com",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start()
            process.inputStream.readBytes()
            check(process.waitFor() == 0) { "keytool failed" }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }

        private val sslContext by lazy {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, PASSWORD.toCharArray())
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        /** The stand-in's certificate alone, as the trust store that start() points this JVM at. */
        private val trustStore by lazy {
            val file = File(dir, "stub-trust.p12")
            val trust = KeyStore.getInstance("PKCS12")
            trust.load(null, null)
            trust.setCertificateEntry("stub", keyStore.getCertificate("stub"))
            file.outputStream().use { trust.store(it, PASSWORD.toCharArray()) }
            file
        }
    }
}
