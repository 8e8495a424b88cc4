/*
 * Holds the channels of a MusicProviderSource in a map keyed by media id and answers browse and
 * search queries from it. retrieveMedia must run first, because until then every query sees an
 * empty map. getChildren turns a media id into the items of that node of the browse tree. The
 * favorites set, assigned from outside, decides what the favourites node contains. Lists come out
 * sorted by lower-cased title, and genre and search lists keep that order within their groups.
 */
package saschpe.alphaplus.mobile.media

import android.content.res.Resources
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat

import java.util.Locale

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import saschpe.alphaplus.mobile.utils.MediaIDHelper
import saschpe.alphaplus.mobile.utils.MediaIDHelper.MEDIA_ID_CHANNELS_BY_GENRE
import saschpe.alphaplus.mobile.utils.MediaIDHelper.MEDIA_ID_CHANNELS_BY_GENRE_AND_NAME
import saschpe.alphaplus.mobile.utils.MediaIDHelper.MEDIA_ID_CHANNELS_BY_NAME
import saschpe.alphaplus.mobile.utils.MediaIDHelper.MEDIA_ID_CHANNELS_FAVORITES
import saschpe.alphaplus.mobile.utils.MediaIDHelper.MEDIA_ID_ROOT

/**
 * The channels of a source, by id, and the browse tree built from them.
 */
class MusicProvider(private val source: MusicProviderSource) {
    /**
     * Insertion-ordered, although every list handed out is re-sorted by title; a repeated media id
     * from the source overwrites the earlier entry.
     */
    private val musicListById = LinkedHashMap<String, MutableMediaMetadata>()
    /**
     * Makes concurrent callers wait for one load instead of each iterating the source.
     */
    private val loadMutex = Mutex()
    /**
     * Set only after the whole iterator was consumed; if the source throws, the next call loads
     * again over the entries already stored.
     */
    private var loaded = false

    /**
     * Ids of the favourite channels.
     */
    var favorites: Set<String> = emptySet()

    /**
     * Read live from the source on each access.
     */
    val errors: List<String>
        get() = source.errors()

    val isEmpty: Boolean
        get() = musicListById.isEmpty()

    val genres: List<String>
        get() = musicListById.values.mapNotNull { it.metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE) }.distinct().sorted()

    /**
     * Loads the source's channels once; later calls return at once.
     */
    suspend fun retrieveMedia() = loadMutex.withLock {
        if (!loaded) {
            for (metadata in source.metadataIterator()) {
                // Metadata without a media id is dropped.
                metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)?.let {
                    musicListById[it] = MutableMediaMetadata(it, metadata)
                }
            }
            loaded = true
        }
    }

    /**
     * A null id, or an id that was not loaded, gives null.
     */
    fun getMusic(musicId: String?): MediaMetadataCompat? = musicId?.let { musicListById[it]?.metadata }

    fun getMusicsByName(): List<MediaMetadataCompat> = musicListById.values.map { it.metadata }
        .sortedBy { it.getString(MediaMetadataCompat.METADATA_KEY_TITLE)?.lowercase(Locale.ROOT) }

    fun getMusicsByGenre(genre: String): List<MediaMetadataCompat> =
        getMusicsByName().filter { it.getString(MediaMetadataCompat.METADATA_KEY_GENRE) == genre }

    /**
     * Compares the plain id, so callers pass the music id and not a hierarchy-aware media id.
     */
    fun isFavorite(musicId: String?) = musicId in favorites

    /**
     * Channels whose title, genre or description contain the query, in that order of rank.
     */
    fun searchMusic(query: String): List<MediaMetadataCompat> {
        // Each channel takes the rank of its first matching key: 0 for title, 1 for genre, 2 for
        // artist. For example, "jazz" found in genre and artist ranks 1. A blank query trims to ""
        // and matches every channel that has a title.
        val text = query.trim().lowercase(Locale.ROOT)
        val keys = listOf(MediaMetadataCompat.METADATA_KEY_TITLE, MediaMetadataCompat.METADATA_KEY_GENRE,
            MediaMetadataCompat.METADATA_KEY_ARTIST)
        return getMusicsByName().mapNotNull { metadata ->
            val rank = keys.indexOfFirst { metadata.getString(it)?.lowercase(Locale.ROOT)?.contains(text) == true }
            if (rank >= 0) rank to metadata else null
        }.sortedBy { it.first }.map { it.second }
    }

    fun getChildren(mediaId: String, resources: Resources): List<MediaBrowserCompat.MediaItem> {
        // Only the last genre branch reads the split id.
        val hierarchy = MediaIDHelper.getHierarchy(mediaId)
        return when {
            // The fixed top level, in this order: favourites root, genre root, name root.
            mediaId == MEDIA_ID_ROOT -> listOf(
                MediaIDHelper.createBrowsableMediaItemForFavoritesRoot(resources),
                MediaIDHelper.createBrowsableMediaItemForGenreRoot(resources),
                MediaIDHelper.createBrowsableMediaItemForNameRoot(resources))
            mediaId == MEDIA_ID_CHANNELS_BY_GENRE -> genres.map { MediaIDHelper.createBrowsableMediaItemForGenre(it, resources) }
            mediaId == MEDIA_ID_CHANNELS_BY_NAME -> getMusicsByName().map { createMediaItem(it, MEDIA_ID_CHANNELS_BY_NAME) }
            // Favourite ids without a loaded channel produce no item.
            mediaId == MEDIA_ID_CHANNELS_FAVORITES -> getMusicsByName()
                .filter { isFavorite(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) }
                .map { createMediaItem(it, MEDIA_ID_CHANNELS_FAVORITES) }
            // Grouped by genre: "__BY_GENRE_AND_NAME__/<genre>|<id>"
            mediaId == MEDIA_ID_CHANNELS_BY_GENRE_AND_NAME -> genres.flatMap { genre ->
                getMusicsByGenre(genre).map { createMediaItem(it, MEDIA_ID_CHANNELS_BY_GENRE_AND_NAME, genre) }
            }
            // A two-level id under either genre root lists that genre's channels; an id matching
            // no branch gives an empty list.
            hierarchy.size == 2 && (hierarchy[0] == MEDIA_ID_CHANNELS_BY_GENRE || hierarchy[0] == MEDIA_ID_CHANNELS_BY_GENRE_AND_NAME) ->
                getMusicsByGenre(hierarchy[1]).map { createMediaItem(it, hierarchy[0], hierarchy[1]) }
            else -> emptyList()
        }
    }

    /**
     * Each item's id joins the channel's media id with its category path, so QueueManager can
     * later find the siblings from the id alone.
     */
    private fun createMediaItem(metadata: MediaMetadataCompat, vararg categories: String) = MediaIDHelper.createMediaItem(metadata,
        MediaIDHelper.createMediaID(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), *categories))
}
