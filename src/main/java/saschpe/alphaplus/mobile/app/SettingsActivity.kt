/*
 * Builds a settings screen whose headers come from a resource, and removes some headers depending
 * on the signed-in user. Opening a header loads one of the two nested fragments, which
 * isValidFragment allows by class name. A network-usage intent skips the headers and opens the
 * playback fragment directly. That fragment shows the mobile streaming quality, broadcasts each
 * change, and uses Billing purchases to unlock that setting and remove the premium entry.
 */
package saschpe.alphaplus.mobile.app

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragment
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.google.firebase.auth.FirebaseAuth
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.base.AppCompatPreferenceActivity
import saschpe.alphaplus.mobile.billing.Billing
import saschpe.alphaplus.mobile.billing.BillingConstants
import saschpe.alphaplus.mobile.utils.BitmapHelper
import saschpe.android.utils.helper.DisplayHelper
import saschpe.log4k.Log

class SettingsActivity : AppCompatPreferenceActivity() {
    companion object {
        const val ACTION_STREAMING_QUALITY_CHANGED = "mobile_streaming_quality_changed"
        const val EXTRA_STREAMING_QUALITY = "streaming_quality_type"
        const val EXTRA_MOBILE_STREAMING_QUALITY = "mobile_streaming_quality"
        const val EXTRA_WIFI_STREAMING_QUALITY = "wifi_streaming_quality"

        /**
         * For a ListPreference, maps the stored value to its display entry: a value at index 2 of
         * the entry values shows entries[2]. A value not found gives index -1 and clears the
         * summary. Other preference types show the raw string, or null.
         */
        private fun updateSummary(preference: Preference, value: Any?) {
            val summary = value?.toString()
            if (preference is ListPreference) {
                // For list preferences, look up the correct display value in the preference's 'entries'
                // list.
                val index = preference.findIndexOfValue(summary)
                // Set the summary to that value
                preference.summary =
                    if (index >= 0) preference.entries[index] else null
            } else {
                // For all other preferences, set the summary to the value's simple string representation.
                preference.summary = summary
            }
        }

        /**
         * Reads the current string saved under the preference's key in default shared preferences;
         * a missing key yields an empty string. A null preference is ignored.
         */
        private fun loadSummary(preference: Preference?) {
            preference?.let {
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(it.context)
                val value = sharedPreferences.getString(it.key, "")
                updateSummary(it, value)
            }
        }
    }

    private val firebaseAuth = FirebaseAuth.getInstance()

    /**
     * Only the two nested fragments can be opened by name; any other fragment name is rejected.
     */
    override fun isValidFragment(fragmentName: String): Boolean {
        return PlaybackPreferenceFragment::class.java.name == fragmentName ||
                DeveloperPreferenceFragment::class.java.name == fragmentName
    }

    override fun onBuildHeaders(target: MutableList<PreferenceActivity.Header>) {
        loadHeadersFromResource(R.xml.pref_headers, target)

        // The iterator's remove deletes headers during the loop without a
        // ConcurrentModificationException.
        val headerIterator = target.iterator()
        while (headerIterator.hasNext()) {
            val header = headerIterator.next()
            // The developer header is always removed; the logout header is removed only when no
            // Firebase user is signed in.
            if ((header.id.toInt() == R.id.pref_header_developer) ||
                (header.id.toInt() == R.id.pref_header_logout && firebaseAuth.currentUser == null)
            ) {
                headerIterator.remove()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A network-usage intent shows the playback fragment in place of the header list; any
        // other action keeps the default headers.
        when (intent?.action) {
            Intent.ACTION_MANAGE_NETWORK_USAGE -> fragmentManager
                .beginTransaction()
                .replace(android.R.id.content, PlaybackPreferenceFragment())
                .commit()
        }
    }

    override fun onHeaderClick(header: PreferenceActivity.Header?, position: Int) {
        super.onHeaderClick(header, position)
        when (header?.id?.toInt()) {
            // Signs the user out and closes settings; super has already run the normal header
            // handling.
            R.id.pref_header_logout -> {
                firebaseAuth.signOut()
                finish()
            }
        }
    }

    override fun onIsMultiPane(): Boolean {
        return DisplayHelper.isW600DP(this)
    }

    class PlaybackPreferenceFragment : PreferenceFragment() {
        private var mobileStreamingQuality: Preference? = null
        private var premiumPreference: Preference? = null
        private var billing: Billing? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.pref_playback)

            mobileStreamingQuality = findPreference(
                getString(
                    R.string.pref_mobile_streaming_quality_key
                )
            )
            // Updates the summary first, then broadcasts which kind of quality changed; returning
            // true lets the new value be saved.
            mobileStreamingQuality?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    updateSummary(preference, newValue)
                    Log.debug("Mobile streaming quality changed!")

                    activity.sendBroadcast(
                        Intent(ACTION_STREAMING_QUALITY_CHANGED).putExtra(
                            EXTRA_STREAMING_QUALITY,
                            EXTRA_MOBILE_STREAMING_QUALITY
                        )
                    )

                    true
                }
            // The change listener does not run for the stored value, so the initial summary is
            // loaded here.
            loadSummary(mobileStreamingQuality)

            premiumPreference = findPreference(getString(R.string.pref_buy_premium_key))
            premiumPreference?.setIcon(
                BitmapHelper.getDrawableFromVectorDrawable(
                    activity,
                    R.drawable.ic_shopping_cart_white_24dp
                )
            )
            // Opens the shop; returning true marks the click as handled.
            premiumPreference?.setOnPreferenceClickListener {
                startActivity(Intent(activity, ShopActivity::class.java))
                true
            }

            // When the purchases count as premium, removes the buy entry from the streaming
            // category and enables the mobile quality setting.
            billing = Billing(activity) { purchases ->
                Log.debug("purchases=$purchases")

                if (BillingConstants.isPremium(activity, purchases)) {
                    premiumPreference?.let {
                        val streamingCategory =
                            findPreference<Preference>(getString(R.string.pref_category_streaming_key))
                        (streamingCategory as PreferenceGroup).removePreference(premiumPreference)
                        // Clearing the field makes later callbacks skip the removal, so the entry
                        // is removed only once.
                        premiumPreference = null
                    }

                    mobileStreamingQuality?.isSelectable = true
                    mobileStreamingQuality?.isEnabled = true
                }
            }
        }

        /**
         * Billing is released before the fragment finishes tearing down.
         */
        override fun onDestroy() {
            billing?.destroy()

            super.onDestroy()
        }

        override fun onResume() {
            super.onResume()
            // Purchases are re-queried on each resume, but only when the billing client's stored
            // response code is OK.
            if (billing?.billingClientResponseCode == BillingClient.BillingResponse.OK) {
                billing?.queryPurchases()
            }
        }
    }

    class DeveloperPreferenceFragment : PreferenceFragment() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.pref_developer)
        }
    }
}
