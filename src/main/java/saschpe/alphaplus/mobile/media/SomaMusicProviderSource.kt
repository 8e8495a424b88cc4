/*
 * Loads the channel list once in the background and turns each channel into a MediaMetadataCompat
 * entry. The constructor starts a coroutine on Dispatchers.IO that calls getChannels(), picks four
 * stream URLs per channel and appends the built metadata to a shared list. If one of the caught
 * exceptions occurs, it records a message instead. metadataIterator waits for that job before
 * handing out the list; errors() does not wait.
 */
package saschpe.alphaplus.mobile.media

import android.support.v4.media.MediaMetadataCompat

import io.ktor.client.features.ResponseException

import java.io.IOException
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

import saschpe.log4k.Log

class SomaMusicProviderSource(coroutineScope: CoroutineScope) : MusicProviderSource {
    private val metadata = mutableListOf<MediaMetadataCompat>()
    private val errorMessages = mutableListOf<String>()
    /**
     * Launched once in init; joining it is the only point where readers wait for the lists to be
     * filled.
     */
    private val loadJob: Job

    init {
        loadJob = coroutineScope.launch(Dispatchers.IO) {
            Log.debug(message = "Executing request...")
            try {
                val channelsResponse = getChannels()
                Log.debug(message = "Successful, iterating ${channelsResponse.channels.size} channels...")
                // Entries follow the response's channel order; if an exception stops the loop
                // midway, entries added before it remain.
                channelsResponse.channels.forEach { channel ->
                    val stream = SomaStream(
                        channel.playlists.firstOrNull {
                                // The SomaStream slots are filled from the labels highest, high
                                // mp3, high aacp and low, in that order; a label with no match
                                // leaves its slot null.
                                playlist -> playlist.quality =="highest" }?.url,
                        channel.playlists.firstOrNull {
                                playlist -> playlist.quality =="high" && playlist.format =="mp3" }?.url,
                        channel.playlists.firstOrNull {
                                playlist -> playlist.quality =="high" && playlist.format =="aacp" }?.url,
                        channel.playlists.firstOrNull {
                                playlist -> playlist.quality =="low" }?.url
                    )
                    // Genres are pipe-separated, keep only the first one
                    val genre = channel.genre.split(pipeRegex)
                        .first()
                        .capitalize()

                    // The stream is stored under "__SOURCE__" as one string; a genre of
                    // "ambient|electronica" is stored as "Ambient".
                    metadata.add(
                        MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, channel.id)
                            .putSomaStream("__SOURCE__", stream)
                            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                            .putString(
                                MediaMetadataCompat.METADATA_KEY_ARTIST,
                                channel.description
                            )
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, channel.title)
                            .putLong(
                                MediaMetadataCompat.METADATA_KEY_DURATION,
                                -1L
                            )
                            .apply {
                                // Album art is set only when the channel has a large image;
                                // otherwise the key is absent.
                                channel.largeimage?.let{
                                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, it)
                                }
                            }
                            .build()
                    )
                }
            } catch (e: SerializationException) {
                Log.error(message = "Error in response: $e")
                // Falls back to fixed text when the exception has neither a localized nor a plain
                // message.
                errorMessages.add(e.localizedMessage ?: e.message ?: "Unknown JSON decoding error")
            } catch (e: ResponseException) {
                Log.error(message = "Error in response: $e")
                errorMessages.add(e.localizedMessage ?: e.message ?: "Unknown response error")
            } catch (e: UnknownHostException) {
                // This catch must come before the IOException one, since UnknownHostException is
                // its subclass and would otherwise be caught there.
                Log.error(message = "Error in response: $e")
                errorMessages.add(e.localizedMessage ?: e.message ?: "Unknown hostname error")
            } catch (e: IOException) {
                Log.error(message = "Error in response: $e")
                errorMessages.add(e.localizedMessage ?: e.message ?: "IO error")
            }
        }
    }

    /**
     * Returns the live list without joining loadJob, so it can still be empty while loading runs.
     */
    override fun errors(): List<String> = errorMessages

    override suspend fun metadataIterator(): Iterator<MediaMetadataCompat> {
        Log.debug(message = "Called")
        // Join returns after a failed load too, so the iterator may then be empty or partial.
        loadJob.join()
        Log.debug(message = "Joined")
        return metadata.iterator()
    }

    companion object {
        /**
         * The pipe is escaped because a bare | is regex alternation and would split at every
         * position.
         */
        private val pipeRegex = Regex("\\|")
    }
}
