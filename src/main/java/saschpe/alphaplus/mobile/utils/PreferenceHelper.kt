/*
 * Typed getters and setters over one SharedPreferences store. Flags the app sets itself use
 * private keys and default to false. Settings shown on the settings screen take their key and
 * default from string and bool resources, so both sides agree. Every flag setter goes through
 * setBoolean.
 */
package saschpe.alphaplus.mobile.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import saschpe.alphaplus.R

/**
 * Reads and writes the app's settings in the default shared preferences, where the settings
 * screen keeps them too.
 */
object PreferenceHelper {
    /**
     * Keys for flags that only this object reads and writes. Renaming one orphans the saved value,
     * so that flag reads as false again.
     */
    private const val KEY_ON_BOARDING_FINISHED = "on_boarding_finished"
    private const val KEY_SEEN_ARTIST_WEBSITE_BUTTON = "has_seen_artist_website_button"
    private const val KEY_SEEN_FAVORITE_BUTTON = "has_seen_favorite_button"
    private const val KEY_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED = "play_services_error_dialog_displayed"
    private const val KEY_DEVELOPER_PREMIUM_ENABLED = "developer_premium_enabled"

    /**
     * Looked up on every call rather than held, so this object keeps no Context.
     */
    private fun preferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * apply() writes to disk in the background and reports no failure to the caller. Reads in the
     * same process see the new value at once.
     */
    private fun setBoolean(context: Context, key: String, value: Boolean) =
        preferences(context).edit().putBoolean(key, value).apply()

    /**
     * Reads false on a new install until setOnBoardingFinished(true) has been called.
     */
    fun hasOnBoardingFinished(context: Context) =
        preferences(context).getBoolean(KEY_ON_BOARDING_FINISHED, false)

    fun setOnBoardingFinished(context: Context, finished: Boolean) =
        setBoolean(context, KEY_ON_BOARDING_FINISHED, finished)

    /**
     * Both the key and the default come from resources, so this matches what the settings screen
     * shows before the user changes anything.
     */
    fun hasAutoStartStream(context: Context) = preferences(context).getBoolean(
        context.getString(R.string.pref_auto_start_stream_key),
        context.resources.getBoolean(R.bool.pref_auto_start_stream_default)
    )

    /**
     * Reads false until setHasSeenArtistWebsiteButton(true) is stored.
     */
    fun hasSeenArtistWebsiteButton(context: Context) =
        preferences(context).getBoolean(KEY_SEEN_ARTIST_WEBSITE_BUTTON, false)

    fun setHasSeenArtistWebsiteButton(context: Context, seen: Boolean) =
        setBoolean(context, KEY_SEEN_ARTIST_WEBSITE_BUTTON, seen)

    /**
     * Reads false until setHasSeenFavoriteButton(true) is stored.
     */
    fun hasSeenFavoriteButton(context: Context) =
        preferences(context).getBoolean(KEY_SEEN_FAVORITE_BUTTON, false)

    fun setHasSeenFavoriteButton(context: Context, seen: Boolean) =
        setBoolean(context, KEY_SEEN_FAVORITE_BUTTON, seen)

    /**
     * Nothing in the app sets this; it stays false.
     */
    fun hasDeveloperPremiumEnabled(context: Context) =
        preferences(context).getBoolean(KEY_DEVELOPER_PREMIUM_ENABLED, false)

    /**
     * One of the quality names "ultra", "high", "medium", "low" (the list preference's values).
     */
    fun getMobileStreamingQuality(context: Context): String? = preferences(context).getString(
        context.getString(R.string.pref_mobile_streaming_quality_key),
        context.getString(R.string.pref_mobile_streaming_quality_default)
    )

    /**
     * Reads false until the setter below stores true, after which it stays true across restarts.
     */
    fun playServicesErrorDialogAlreadyDisplayed(context: Context) =
        preferences(context).getBoolean(KEY_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED, false)

    fun setPlayServicesErrorDialogAlreadyDisplayed(context: Context, displayed: Boolean) =
        setBoolean(context, KEY_PLAY_SERVICES_ERROR_DIALOG_DISPLAYED, displayed)
}
