// Replacement for the radio's channel API (test code): channels.json, PLS playlists, ICY MP3 streams, images.
package stubs.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

internal class ChannelServer(port: Int = 0) : Http(port) {
    private class Channel(val id: String, val title: String, val genre: String)
    private class Channels(val channels: List<Channel>)

    // channels.json with its URLs pointing at this server
    private val channelsJson = dataText("channels.json").replace("{{base}}", baseUrl)
    private val channels = Gson().fromJson(channelsJson, Channels::class.java).channels
    private val titles = dataText("titles.txt").lines().filter { it.isNotBlank() }
    private val mp3 = dataFile("tone.mp3") ?: error("Missing tone.mp3")

    // The streams have a plain socket of their own: ICY header names are lower case, which
    // HttpServer would change (and Java's HTTP client matches them by case).
    private var streamSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val streamBaseUrl = "http://127.0.0.1:${streamSocket.localPort}"
    private val listeners = Collections.synchronizedSet(mutableSetOf<Socket>())

    init {
        listen()
    }

    private fun listen() = thread(isDaemon = true) {
        while (true) {
            val socket = try {
                streamSocket.accept()
            } catch (e: IOException) {
                break
            }
            listeners.add(socket)
            thread(isDaemon = true) { stream(socket) }
        }
    }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/channels.json" -> exchange.send(200, "application/json", channelsJson)
            exchange.sendImage(path) -> Unit
            path.endsWith(".pls") -> {
                val name = path.removePrefix("/").removeSuffix(".pls")
                channelOf(name)?.let {
                    exchange.send(200, "audio/x-scpls",
                        "[playlist]\nNumberOfEntries=1\nFile1=$streamBaseUrl/stream/$name\nTitle1=${it.title}\nLength1=-1\nVersion=2\n")
                } ?: exchange.notFound()
            }
            else -> exchange.notFound()
        }
    }

    override fun stop() {
        super.stop()
        stopStreams()
    }

    /**
     * The streams go off the air; channel list and playlists stay.
     */
    fun stopStreams() {
        streamSocket.close()
        synchronized(listeners) { listeners.forEach { it.close() } }
    }

    /**
     * The streams go on the air again, on the same port.
     */
    fun startStreams() {
        if (!streamSocket.isClosed) return
        streamSocket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), streamSocket.localPort), 50)
        }
        listen()
    }

    /**
     * The channel whose id the name starts with, e.g. "deepdrift256" is "deepdrift".
     */
    private fun channelOf(name: String) = channels.filter { name.startsWith(it.id) }.maxByOrNull { it.id.length }

    /**
     * GET /stream/<name>: the MP3 in a loop, 1 KB per quarter second; with "Icy-MetaData: 1" a
     * metadata block after every METAINT bytes, with a new StreamTitle every TITLE_BLOCKS blocks.
     */
    private fun stream(socket: Socket) = try {
        socket.use {
            val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            val path = reader.readLine()?.split(' ')?.getOrNull(1)?.substringBefore('?').orEmpty()
            val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val out = socket.getOutputStream()
            val channel = if (path.startsWith("/stream/")) channelOf(path.removePrefix("/stream/")) else null
            if (channel == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return@use
            }
            val icy = headers["icy-metadata"] == "1"
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: ${channel.title}\r\n" +
                    "icy-genre: ${channel.genre}\r\nicy-url: $baseUrl/\r\nicy-br: 8\r\n" +
                    (if (icy) "icy-metaint: $METAINT\r\n" else "") + "\r\n").toByteArray())
            val first = channels.indexOf(channel)
            var position = 0
            var block = 0
            while (true) {
                // Audio up to the next metadata block
                var left = METAINT
                while (left > 0) {
                    val n = minOf(left, mp3.size - position)
                    out.write(mp3, position, n)
                    position = (position + n) % mp3.size
                    left -= n
                }
                if (icy) {
                    // The title only when it changes, else an empty block
                    out.write(if (block % TITLE_BLOCKS == 0) metadata(titles[(first + block / TITLE_BLOCKS) % titles.size]) else byteArrayOf(0))
                    block++
                }
                out.flush()
                // About four times as fast as it plays
                Thread.sleep(250)
            }
        }
    } catch (e: IOException) {
        // The player went away, or the server stopped
    } finally {
        listeners.remove(socket)
    }

    private fun metadata(title: String): ByteArray {
        val text = "StreamTitle='$title';StreamUrl='$baseUrl/';".toByteArray()
        val blocks = (text.size + 15) / 16
        return byteArrayOf(blocks.toByte()) + text + ByteArray(blocks * 16 - text.size)
    }

    companion object {
        const val METAINT = 1024
        const val TITLE_BLOCKS = 4
    }
}
