/*
 * Fetches the channel list over HTTP with one shared Ktor client that decodes JSON, logs headers
 * and sends a fixed user agent.
 */
package saschpe.alphaplus.mobile.media

import io.ktor.client.HttpClient
import io.ktor.client.features.UserAgent
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.DEFAULT
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.get
import kotlinx.serialization.json.Json

private val httpClient: HttpClient = HttpClient {
    install(JsonFeature) {
        // Unknown JSON keys are skipped, so extra fields don't break decoding.
        serializer = KotlinxSerializer(json = Json { ignoreUnknownKeys = true })
    }
    install(Logging) {
        logger = Logger.DEFAULT
        level = LogLevel.HEADERS
    }
    install(UserAgent) {
        agent = "AlphaPlayer"
    }
}

suspend fun getChannels(): ChannelsResponse {
    // A system property can override the URL; otherwise the default is used.
    return httpClient.get(System.getProperty("alphaplus.channels.url", "https://somafm.com/channels.json"))
}
