// Stand-in for the fleet server: the HTTPS upload API that takes single positions, position
// batches and OBD sample batches. Runs on 127.0.0.1 with a certificate made at run time.
package com.eltetro.traccar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FleetServer(val token: String) : AutoCloseable {
    /** One request as received: [form] for the single upload, [json] for the batch endpoints. */
    class Received(
        val path: String,
        val status: Int,
        val body: String,
        val form: Map<String, String>?,
        val json: JSONObject?,
        val answer: String,
    ) {
        override fun toString() = "$path -> $status $answer"
    }

    private class Invalid(reason: String) : Exception(reason)

    private val log = CopyOnWriteArrayList<Received>()
    private val points = AtomicInteger()
    private val refusal = AtomicReference<Pair<Int, String?>?>()
    private var server: HttpsServer? = null
    private var workers: ExecutorService? = null
    private var previousFactory: SSLSocketFactory? = null

    /** False makes the batch endpoint answer 404, as a server without batch support does. */
    @Volatile var batchAvailable = true

    val port: Int get() = checkNotNull(server) { "FleetServer not started" }.address.port
    val uploadUrl: String get() = "https://localhost:$port$POSITIONS"
    val batchUploadUrl: String get() = "$uploadUrl/batch"
    val obdUploadUrl: String get() = "https://localhost:$port$OBD"

    /** Starts listening and makes HttpsURLConnection trust this server's certificate. */
    fun start() {
        check(server == null) { "already started" }
        val password = UUID.randomUUID().toString()
        val keys = generateKeyStore(password)
        val serverTls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }.keyManagers, null, null)
        }
        // The client trusts exactly the generated certificate.
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry(ALIAS, keys.getCertificate(ALIAS))
        }
        val clientTls = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
        }
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "fleet-server").apply { isDaemon = true } }
        workers = pool
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverTls)
            createContext("/", ::handle)
            executor = pool
            start()
        }
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
    }

    override fun close() {
        server?.stop(0)
        workers?.shutdownNow()
        server = null
        previousFactory?.let(HttpsURLConnection::setDefaultSSLSocketFactory)
        previousFactory = null
    }

    /** The next position request (single or batch) is answered with [status] and {"code":[code]}. */
    fun refuseNext(status: Int, code: String?) = refusal.set(status to code)

    /** Requests received on [path] (a path like "/api/positions" or a full URL), oldest first. */
    fun received(path: String): List<Received> = pathOf(path).let { wanted -> log.filter { it.path == wanted } }

    /** All requests received so far, oldest first. */
    fun received(): List<Received> = log.toList()

    /** Waits until [path] has received at least [count] requests; fails after [timeoutMs]. */
    fun awaitReceived(path: String, count: Int, timeoutMs: Long = 10_000): List<Received> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val seen = received(path)
            if (seen.size >= count) return seen
            if (System.currentTimeMillis() > deadline) {
                throw AssertionError("expected $count requests on ${pathOf(path)} within $timeoutMs ms, got ${seen.size}: ${log.toList()}")
            }
            Thread.sleep(20)
        }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.use { it.readBytes() }.decodeToString()
            var form: Map<String, String>? = null
            var json: JSONObject? = null
            val (status, answer) = try {
                when {
                    path !in setOf(POSITIONS, BATCH, OBD) -> 404 to code("NOT_FOUND")
                    exchange.requestMethod != "POST" -> 405 to code("METHOD_NOT_ALLOWED")
                    path == BATCH && !batchAvailable -> 404 to code("NOT_FOUND")
                    exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to code("TRACCAR_MOBILE_AUTH_REQUIRED")
                    path == OBD -> 200 to obd(JSONObject(body).also { json = it })
                    else -> refusal.getAndSet(null)?.let { (status, code) -> status to code(code) }
                        ?: if (path == POSITIONS) 200 to single(parseForm(body).also { form = it })
                        else 200 to batch(JSONObject(body).also { json = it })
                }
            } catch (error: Invalid) {
                400 to invalid(error.message)
            } catch (error: JSONException) {
                400 to invalid("body is not a JSON object: ${error.message}")
            }
            val text = answer.toString()
            log += Received(path, status, body, form, json, text)
            val bytes = text.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun single(form: Map<String, String>): JSONObject {
        val id = form["id"]?.takeIf { it.isNotBlank() } ?: throw Invalid("id is missing")
        latitude(form["lat"]?.toDoubleOrNull())
        longitude(form["lon"]?.toDoubleOrNull())
        val timestamp = form["timestamp"]?.toLongOrNull() ?: throw Invalid("timestamp is missing or not an integer")
        for (key in listOf("accuracy", "speed", "bearing")) {
            if (form[key]?.let { it.toDoubleOrNull() == null } == true) throw Invalid("$key is not a number")
        }
        return JSONObject().put("data", JSONObject().put("accepted", true).put("deviceUniqueId", id)
            .put("capturedAt", timestamp).put("pointId", "p-${points.incrementAndGet()}"))
    }

    private fun batch(request: JSONObject) = results(request, "observations") { observation ->
        val lat = latitude(observation.opt("lat") as? Number)
        val lon = longitude(observation.opt("lon") as? Number)
        JSONObject().put("accepted", true).put("capturedAt", integer(observation, "timestamp"))
            .put("latitude", lat).put("longitude", lon).put("pointId", "p-${points.incrementAndGet()}")
    }

    private fun obd(request: JSONObject): JSONObject {
        if (request.optString("assignmentKey").isBlank()) throw Invalid("assignmentKey is missing")
        return results(request, "samples") { sample ->
            integer(sample, "capturedAt")
            JSONObject().put("accepted", true).put("retryable", false)
        }
    }

    /** One result per item of the request's [key] array: [accept]'s answer, or a rejection when it finds the item invalid. */
    private fun results(request: JSONObject, key: String, accept: (JSONObject) -> JSONObject): JSONObject {
        val id = envelope(request)
        val items = request.optJSONArray(key)?.takeIf { it.length() > 0 } ?: throw Invalid("$key are missing")
        val results = JSONArray()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: throw Invalid("$key[$index] is not an object")
            val sampleId = sampleId(item)
            results.put(try {
                accept(item).put("sampleId", sampleId)
            } catch (error: Invalid) {
                rejected(sampleId, error.message)
            })
        }
        return JSONObject().put("data", JSONObject().put("version", 1).put("deviceUniqueId", id).put("results", results))
    }

    private fun envelope(request: JSONObject): String {
        if (request.opt("version") != 1) throw Invalid("version must be 1")
        return request.optString("id").takeIf { it.isNotBlank() } ?: throw Invalid("id is missing")
    }

    private fun sampleId(item: JSONObject) =
        (item.opt("sampleId") as? String)?.takeIf { it.isNotBlank() } ?: throw Invalid("sampleId is missing")

    private fun integer(item: JSONObject, key: String): Long {
        val value = item.opt(key) as? Number ?: throw Invalid("$key is missing or not a number")
        if (value.toDouble() != value.toLong().toDouble()) throw Invalid("$key is not an integer")
        return value.toLong()
    }

    private fun latitude(value: Number?) =
        value?.toDouble()?.takeIf { it in -90.0..90.0 } ?: throw Invalid("lat is missing or out of range")

    private fun longitude(value: Number?) =
        value?.toDouble()?.takeIf { it in -180.0..180.0 } ?: throw Invalid("lon is missing or out of range")

    private fun rejected(sampleId: String, reason: String?) = JSONObject().put("sampleId", sampleId).put("accepted", false)
        .put("retryable", false).put("code", INVALID).put("reason", reason)

    private fun code(code: String?) = JSONObject().apply { if (code != null) put("code", code) }

    private fun invalid(reason: String?) = code(INVALID).put("reason", reason)

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate { pair ->
        val key = pair.substringBefore('=')
        val value = pair.substringAfter('=', "")
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun pathOf(path: String) = if (path.startsWith("https://") || path.startsWith("http://")) URI(path).path else path

    // A fresh RSA key pair and self-signed certificate for localhost, made by the JDK's keytool.
    private fun generateKeyStore(password: String): KeyStore {
        val folder = Files.createTempDirectory("fleet-tls").toFile()
        val file = File(folder, "fleet.p12")
        try {
            val keytool = ProcessBuilder(
                System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", password, "-keypass", password,
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.use { it.readBytes() }.decodeToString()
            check(keytool.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
        } finally {
            folder.deleteRecursively()
        }
    }

    private companion object {
        const val ALIAS = "fleet"
        const val POSITIONS = "/api/positions"
        const val BATCH = "/api/positions/batch"
        const val OBD = "/api/obd/batch"
        const val INVALID = "TRACCAR_MOBILE_REQUEST_INVALID"
    }
}
