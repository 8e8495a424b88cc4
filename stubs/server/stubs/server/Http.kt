// Helpers of the replacement servers (test code): data files and HTTP plumbing.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * A data file of stubs/server/data, from the class path or else from the project's folder.
 */
internal fun dataFile(name: String): ByteArray? =
    Http::class.java.getResource("/$name")?.readBytes() ?: File("stubs/server/data/$name").takeIf { it.isFile }?.readBytes()

internal fun dataText(name: String) = String(dataFile(name) ?: error("Missing data file $name"))

/**
 * An HttpServer on 127.0.0.1 whose requests each run on a thread of their own (streams block).
 */
internal abstract class Http(port: Int) {
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = this@Http.executor
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                System.err.println("${exchange.requestURI}: $e")
            } finally {
                exchange.close()
            }
        }
        start()
    }

    val baseUrl = "http://127.0.0.1:${server.address.port}"

    abstract fun handle(exchange: HttpExchange)

    open fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }
}

internal fun HttpExchange.send(status: Int, contentType: String, body: ByteArray) {
    responseHeaders.add("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

internal fun HttpExchange.send(status: Int, contentType: String, body: String) = send(status, contentType, body.toByteArray())

internal fun HttpExchange.notFound() = send(404, "application/json", """{"message": "The requested resource was not found."}""")

/**
 * Serves /img/<name>.png from the data files; false when the path is no image.
 */
internal fun HttpExchange.sendImage(path: String): Boolean {
    if (!path.startsWith("/img/")) return false
    val png = dataFile(path.removePrefix("/"))
    if (png != null) send(200, "image/png", png) else notFound()
    return true
}

internal fun HttpExchange.queryParameters(): Map<String, String> = (requestURI.rawQuery ?: "").split('&')
    .filter { it.contains('=') }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
