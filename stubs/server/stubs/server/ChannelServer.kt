// Replacement for the radio's channel API (test code): channels.json, PLS playlists, ICY MP3 streams, images.
package stubs.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import java.io.IOException

internal class ChannelServer(port: Int = 0) : Http(port) {
    private class Channel(val id: String, val title: String, val genre: String)
    private class Channels(val channels: List<Channel>)

    // channels.json with its URLs pointing at this server
    private val channelsJson = dataText("channels.json").replace("{{base}}", baseUrl)
    private val channels = Gson().fromJson(channelsJson, Channels::class.java).channels
    private val titles = dataText("titles.txt").lines().filter { it.isNotBlank() }
    private val mp3 = dataFile("tone.mp3") ?: error("Missing tone.mp3")

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/channels.json" -> exchange.send(200, "application/json", channelsJson)
            exchange.sendImage(path) -> Unit
            path.endsWith(".pls") -> {
                val name = path.removePrefix("/").removeSuffix(".pls")
                channelOf(name)?.let {
                    exchange.send(200, "audio/x-scpls",
                        "[playlist]\nNumberOfEntries=1\nFile1=$baseUrl/stream/$name\nTitle1=${it.title}\nLength1=-1\nVersion=2\n")
                } ?: exchange.notFound()
            }
            path.startsWith("/stream/") -> channelOf(path.removePrefix("/stream/"))?.let { stream(exchange, it) } ?: exchange.notFound()
            else -> exchange.notFound()
        }
    }

    /**
     * The channel whose id the name starts with, e.g. "deepdrift256" is "deepdrift".
     */
    private fun channelOf(name: String) = channels.filter { name.startsWith(it.id) }.maxByOrNull { it.id.length }

    /**
     * The MP3 in a loop, 1 KB per quarter second; with "Icy-MetaData: 1" a metadata block after
     * every METAINT bytes whose StreamTitle moves on every TITLE_BLOCKS blocks.
     */
    private fun stream(exchange: HttpExchange, channel: Channel) {
        val metaint = if (exchange.requestHeaders.getFirst("Icy-MetaData") == "1") METAINT else 0
        exchange.responseHeaders.apply {
            add("Content-Type", "audio/mpeg")
            add("icy-name", channel.title)
            add("icy-genre", channel.genre)
            add("icy-url", "$baseUrl/")
            add("icy-br", "8")
            if (metaint > 0) add("icy-metaint", metaint.toString())
        }
        exchange.sendResponseHeaders(200, 0)
        val first = channels.indexOf(channel)
        var position = 0
        var block = 0
        try {
            val out = exchange.responseBody
            while (true) {
                // Audio up to the next metadata block
                var left = METAINT
                while (left > 0) {
                    val n = minOf(left, mp3.size - position)
                    out.write(mp3, position, n)
                    position = (position + n) % mp3.size
                    left -= n
                }
                if (metaint > 0) {
                    out.write(metadata(titles[(first + block / TITLE_BLOCKS) % titles.size]))
                    block++
                }
                out.flush()
                // About four times as fast as it plays
                Thread.sleep(250)
            }
        } catch (e: IOException) {
            // The player went away
        } catch (e: InterruptedException) {
            // The server stopped
        }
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
