// Stand-in for the Android utils library, which can't be had here: only the members this app calls.
package saschpe.android.utils.helper

import android.content.Context

object DisplayHelper {
    /**
     * True on screens at least 600dp wide in their current orientation (the w600dp qualifier).
     */
    fun isW600DP(context: Context): Boolean = context.resources.configuration.screenWidthDp >= 600
}
