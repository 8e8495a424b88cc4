// Entry point of the replacement servers (test code): the radio's channel API and the Discogs API on 127.0.0.1.
package stubs.server

/**
 * Point the app at them with the system properties alphaplus.channels.url = channelsUrl and
 * discogs.url = discogsUrl.
 */
class Servers private constructor(private val channels: ChannelServer, private val discogs: DiscogsServer) {
    val channelsUrl = "${channels.baseUrl}/channels.json"
    val discogsUrl = "${discogs.baseUrl}/"

    /**
     * Takes the channels' streams off the air: their playlists then name an unreachable URL.
     */
    fun stopStreams() = channels.stopStreams()

    /**
     * Puts the streams back on the air after stopStreams.
     */
    fun startStreams() = channels.startStreams()

    /**
     * Holds the Discogs API's answers until answerDiscogs, so that they come late.
     */
    fun holdDiscogs() = discogs.hold()

    fun answerDiscogs() = discogs.answer()

    fun stop() {
        channels.stop()
        discogs.stop()
    }

    companion object {
        /**
         * Port 0 takes any free port.
         */
        fun start(channelsPort: Int = 0, discogsPort: Int = 0) = Servers(ChannelServer(channelsPort), DiscogsServer(discogsPort))
    }
}

/**
 * Starts both servers (optional ports: channel API, Discogs), prints their URLs and blocks.
 */
fun main(args: Array<String>) {
    val servers = Servers.start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0)
    println("alphaplus.channels.url=${servers.channelsUrl}")
    println("discogs.url=${servers.discogsUrl}")
    Thread.currentThread().join()
}
