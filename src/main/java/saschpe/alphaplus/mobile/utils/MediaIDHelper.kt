package saschpe.alphaplus.mobile.utils

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import saschpe.alphaplus.R

/**
 * Utility class to help on queue related tasks.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
object MediaIDHelper {
    // Media IDs used on browseable items of MediaBrowser
    const val MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__"
    const val MEDIA_ID_ROOT = "__ROOT__"
    const val MEDIA_ID_CHANNELS_BY_GENRE = "__BY_GENRE__"
    const val MEDIA_ID_CHANNELS_BY_NAME = "__BY_NAME__"
    const val MEDIA_ID_CHANNELS_BY_GENRE_AND_NAME = "__BY_GENRE_AND_NAME__"
    const val MEDIA_ID_CHANNELS_BY_SEARCH = "__BY_SEARCH__"
    const val MEDIA_ID_CHANNELS_FAVORITES = "__FAVORITES__"

    /**
     * A category is valid if it contains neither the path separator '/' nor the media id separator '|'.
     *
     * @param category [String]
     * @return TRUE if the category was valid.
     */
    private fun isValidCategory(category: String?): Boolean {
        // A null category counts as valid. A '/' inside a category would add a level when split by
        // getHierarchy, and a '|' would cut the id short there.
        return category == null || category.indexOf('/') < 0 && category.indexOf('|') < 0
    }

    /**
     * Create a favorites [MediaBrowserCompat.MediaItem] item.
     */
    fun createBrowsableMediaItemForFavoritesRoot(resources: Resources): MediaBrowserCompat.MediaItem {
        return MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder().setMediaId(MEDIA_ID_CHANNELS_FAVORITES)
                .setTitle(resources.getString(R.string.favorites))
                .setSubtitle(resources.getString(R.string.your_favorite_channels))
                .setIconUri(Uri.parse("android.resource://saschpe.alphaplus/drawable/ic_favorite"))
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
    }

    /**
     * Create a [MediaBrowserCompat.MediaItem] item of type [MediaBrowserCompat.MediaItem.FLAG_BROWSABLE] for a specific genre.
     *
     * @param genre [String]
     * @return [MediaBrowserCompat.MediaItem]
     */
    fun createBrowsableMediaItemForGenre(genre: String, resources: Resources): MediaBrowserCompat.MediaItem {
        // The id has two levels, e.g. "__BY_GENRE__/Rock". createMediaID throws if the genre
        // contains '/' or '|'.
        return MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder()
                .setMediaId(createMediaID(null, MEDIA_ID_CHANNELS_BY_GENRE, genre))
                .setTitle(genre).setSubtitle(resources.getString(R.string.channels_template, genre))
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
    }

    /**
     * Create genre item.
     */
    fun createBrowsableMediaItemForGenreRoot(resources: Resources): MediaBrowserCompat.MediaItem {
        return MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder().setMediaId(MEDIA_ID_CHANNELS_BY_GENRE)
                .setTitle(resources.getString(R.string.genres))
                .setSubtitle(resources.getString(R.string.channels_by_genre))
                .setIconUri(Uri.parse("android.resource://saschpe.alphaplus/drawable/ic_list"))
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
    }

    /**
     * Create name item.
     */
    fun createBrowsableMediaItemForNameRoot(resources: Resources): MediaBrowserCompat.MediaItem {
        return MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder().setMediaId(MEDIA_ID_CHANNELS_BY_NAME)
                .setTitle(resources.getString(R.string.alphabetic))
                .setSubtitle(resources.getString(R.string.channels_by_name))
                .setIconUri(Uri.parse("android.resource://saschpe.alphaplus/drawable/ic_list"))
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
    }

    /**
     * Create a media id string from an optional media id and categories
     *
     * @return [String] Formated media id (ie. "category/subcategory|musicID").
     */
    fun createMediaID(musicID: String?, vararg categories: String): String {
        // Categories are joined with '/', and '|' plus musicID follows if given.
        // createMediaID("42", "__BY_GENRE__", "Rock") gives "__BY_GENRE__/Rock|42". No categories
        // and a null musicID give "".
        val sb = StringBuilder()
        for (i in categories.indices) {
            // Throws IllegalArgumentException at the first invalid category, before the id is
            // built.
            require(isValidCategory(categories[i])) { "Invalid category: " + categories[i] }
            sb.append(categories[i])
            if (i < categories.size - 1) {
                sb.append('/')
            }
        }

        // Append media id
        if (musicID != null) {
            // musicID is not checked for separators. Readers split at the first '|', so any '|' or
            // '/' inside it stays part of the music id.
            sb.append('|').append(musicID)
        }
        return sb.toString()
    }

    /**
     * Create a playable media item from channel metadata bundle.
     *
     * @param metadata Channel metadata bundle.
     * @param hierarchyAwareMediaID Browsing related metadata.
     * @return Playable item.
     */
    fun createMediaItem(metadata: MediaMetadataCompat, hierarchyAwareMediaID: String): MediaBrowserCompat.MediaItem {
        // The copy carries the hierarchy-aware id in place of the original media id, so the item's
        // description holds the full browse path.
        val copy = MediaMetadataCompat.Builder(metadata)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, hierarchyAwareMediaID)
            .build()
        return MediaBrowserCompat.MediaItem(copy.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }

    /**
     * Extracts the categoryValue from the mediaID, which should be a valid browse-by-category media ID
     * made of exactly a category and a categoryValue, e.g. __BY_GENRE__/genre.
     *
     * @param mediaID that contains a category and categoryValue.
     * @return [String] Extracted, or null if no category found.
     */
    fun extractBrowseCategoryValueFromMediaID(mediaID: String): String? {
        val hierarchy = getHierarchy(mediaID)
        // Only ids with exactly two levels have a value. "__BY_GENRE__" and "a/b/c" both give
        // null.
        return if (hierarchy.size == 2) {
            hierarchy[1]
        } else {
            null
        }
    }

    /**
     * Extracts the music id (the part after '|') from a media ID.
     *
     * @param mediaID String
     * @return [String] Id
     */
    fun extractMusicIDFromMediaID(mediaID: String): String? {
        // Splits at the first '|'. "__BY_GENRE__/Rock|42" gives "42", "a|b|c" gives "b|c", and an
        // id without '|' gives null.
        val pos = mediaID.indexOf('|')
        return if (pos >= 0) {
            mediaID.substring(pos + 1)
        } else null
    }

    /**
     * Returns the hierarchy of the mediaID. Hierarchical media id's look like:
     * category/subcategory|musicID
     *
     * @param mediaID String
     * @return [Array]
     */
    fun getHierarchy(mediaID: String): Array<String> {
        var trimmedId = mediaID
        // Everything from the first '|' on is dropped, so "__BY_GENRE__/Rock|42" yields
        // ["__BY_GENRE__", "Rock"].
        val pos = mediaID.indexOf('|')
        if (pos >= 0) {
            trimmedId = mediaID.substring(0, pos)
        }
        val split = trimmedId.split("/")
        // Drop trailing empty elements
        val subHierarchyLastElementIndex = split.indexOfLast { it.isNotEmpty() }
        val subHierarchy = if (subHierarchyLastElementIndex < 0) {
            emptyList()
        } else {
            split.take(subHierarchyLastElementIndex + 1)
        }
        return subHierarchy.toTypedArray()
    }

    /**
     * Returns the parent MediaID of mediaID.
     *
     * @param mediaID String
     * @return [String] Parent Id.
     */
    fun getParentMediaID(mediaID: String): String {
        val hierarchy = getHierarchy(mediaID)
        // The parent of a playable id is its category path with the music id removed.
        // "__BY_GENRE__/Rock|42" gives "__BY_GENRE__/Rock".
        if (!isBrowseable(mediaID)) {
            return createMediaID(null, *hierarchy)
        }
        // Browsable ids with one level or none map to the root. Deeper ids lose their last level,
        // so "__BY_GENRE__/Rock" gives "__BY_GENRE__".
        return if (hierarchy.size <= 1) {
            MEDIA_ID_ROOT
        } else createMediaID(null, *(hierarchy.copyOfRange(0, hierarchy.size - 1)))
    }

    /**
     * Determine if a media item is browse-able based on mediaID.
     *
     * @param mediaID String
     * @return [Boolean] TRUE if the media item was browse-able.
     */
    fun isBrowseable(mediaID: String): Boolean {
        // Any '|' means the id carries a music id, which marks it as playable rather than
        // browsable.
        return mediaID.indexOf('|') < 0
    }

    /**
     * Check if the given media item is the one currently playing in the MediaSession.
     *
     * @param context [Context] A [FragmentActivity].
     * @param mediaItem [MediaBrowserCompat.MediaItem]
     * @return true if the playing metadata id equals the music id of mediaItem.
     */
    fun isMediaItemPlaying(context: Context, mediaItem: MediaBrowserCompat.MediaItem): Boolean {
        // It is checked if the playing metadata id is equal to the incoming mediaItem id. If so they
        // are equal and the method returns true.
        val controller = MediaControllerCompat.getMediaController(context as FragmentActivity)
        // The context is cast to FragmentActivity above, which throws for any other context type.
        val mediaId = mediaItem.description.mediaId
        return if (controller != null && null != mediaId) {
            val mediaPlayingId = controller.metadata?.description?.mediaId
            val mediaIdChannel = extractMusicIDFromMediaID(mediaId)
            // The playing id is compared unmodified against the item's music id part. Items whose
            // id has no '|' therefore never match.
            mediaPlayingId != null && TextUtils.equals(mediaPlayingId, mediaIdChannel)
        } else {
            false
        }
    }
}
