// Replacement for the Discogs API (test code): database search by artist and track, releases by id, images.
package stubs.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CountDownLatch

internal class DiscogsServer(port: Int = 0) : Http(port) {
    private class Release(val id: Long, val artist: String, val title: String, val tracks: List<String>, val image: String)
    private class Releases(val releases: List<Release>)

    private val gson = Gson()
    private val releases = gson.fromJson(dataText("releases.json"), Releases::class.java).releases
    @Volatile private var answers = CountDownLatch(0)

    fun hold() {
        answers = CountDownLatch(1)
    }

    fun answer() = answers.countDown()

    override fun handle(exchange: HttpExchange) {
        answers.await()
        val path = exchange.requestURI.path
        when {
            path == "/database/search" -> search(exchange)
            path.startsWith("/releases/") -> releases.firstOrNull { it.id.toString() == path.removePrefix("/releases/") }
                ?.let { exchange.send(200, "application/json", gson.toJson(release(it))) } ?: exchange.notFound()
            exchange.sendImage(path) -> Unit
            else -> exchange.notFound()
        }
    }

    /**
     * Releases whose artist is the "artist" parameter and that hold the "track", both if given and
     * ignoring case; the database needs a consumer key and secret.
     */
    private fun search(exchange: HttpExchange) {
        val parameters = exchange.queryParameters()
        if (parameters["key"].isNullOrEmpty() || parameters["secret"].isNullOrEmpty()) {
            exchange.send(401, "application/json", """{"message": "You must authenticate to access this resource."}""")
            return
        }
        val artist = parameters["artist"]?.trim().orEmpty()
        val track = parameters["track"]?.trim().orEmpty()
        val results = releases.filter { release ->
            (artist.isEmpty() || release.artist.equals(artist, ignoreCase = true)) &&
                    (track.isEmpty() || release.tracks.any { it.equals(track, ignoreCase = true) })
        }.map {
            val image = "$baseUrl/img/${it.image}"
            mapOf("id" to it.id, "type" to "release", "title" to "${it.artist} - ${it.title}",
                "uri" to "/${"${it.artist}-${it.title}".replace(' ', '-')}/release/${it.id}",
                "thumb" to image, "cover_image" to image)
        }
        // Only release results come back, with no pagination object, unlike the Discogs API, which
        // pages its results and also finds masters, artists and labels when no type is given.
        exchange.send(200, "application/json", gson.toJson(mapOf("results" to results)))
    }

    private fun release(release: Release): Map<String, Any> {
        val image = "$baseUrl/img/${release.image}"
        // This release has far fewer fields than the Discogs API's release, which also carries the
        // tracklist.
        return mapOf("id" to release.id, "title" to release.title,
            "artists" to listOf(mapOf("name" to release.artist)),
            "images" to listOf(mapOf("type" to "primary", "uri" to image, "resource_url" to image, "width" to 32, "height" to 32)))
    }
}
