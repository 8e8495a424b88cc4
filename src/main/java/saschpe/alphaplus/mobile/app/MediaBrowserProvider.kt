/*
 * Lets a fragment read its host's media browser, which may be null.
 */
package saschpe.alphaplus.mobile.app

import android.support.v4.media.MediaBrowserCompat

/**
 * Gives fragments the media browser of their host activity.
 */
interface MediaBrowserProvider {
    val mediaBrowser: MediaBrowserCompat?
}
