/*
 * Drives SettingsActivity under Robolectric against the shared FirebaseAuth instance and
 * BillingClient.purchasesForTesting, which together hold all sign-in and purchase state. One test
 * checks three things: the header list gains a logout entry only while a user is signed in,
 * clicking it signs out and finishes the screen, and a framework fragment name in the
 * show-fragment extra is refused. The other test opens the playback page through the
 * manage-network-usage intent. It follows streaming quality from a disabled, buy-premium state,
 * through a purchase picked up on resume, to a changed value that is broadcast.
 */
package saschpe.alphaplus.app

import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.SettingsActivity
import saschpe.alphaplus.mobile.app.ShopActivity

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val auth = FirebaseAuth.getInstance()

    /**
     * This runs both before and after each test, so no test can leave a signed-in user or a
     * premium purchase behind for the next one.
     */
    @Before
    @After
    fun reset() {
        auth.signOut()
        BillingClient.purchasesForTesting = emptyList()
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards lets work posted during startup run before the test reads the screen.
     */
    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().also { ShadowLooper.idleMainLooper() }

    /**
     * Reads each list adapter entry as a PreferenceActivity header and resolves its title against
     * the activity's resources, giving the visible header titles in order.
     */
    private fun headers(activity: SettingsActivity) = (0 until activity.listAdapter.count)
        .map { (activity.listAdapter.getItem(it) as PreferenceActivity.Header).getTitle(activity.resources).toString() }

    @Test
    fun headersShowLogoutOnlyWhenSignedInAndLogoutSignsOut() {
        assertEquals(listOf("Playback"), headers(start().get()))
        auth.createUserWithEmailAndPassword("settings-${System.nanoTime()}@example.com", "secret1")
        val activity = start().get()
        assertEquals(listOf("Playback", "Log out"), headers(activity))
        // Position 1 is the logout header, the second title in the list asserted just above.
        shadowOf(activity.listView).performItemClick(1)
        assertNull(auth.currentUser)
        assertTrue(activity.isFinishing)
        // Only the app's own settings fragments may be opened by name.
        assertThrows(IllegalArgumentException::class.java) {
            start(Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "android.app.Fragment"))
        }
    }

    @Test
    fun streamingQualityOnlyForPremiumAndAChangeBroadcasts() {
        // With this action the activity shows the playback fragment in android.R.id.content, which
        // is looked up there below.
        val controller = start(Intent(Intent.ACTION_MANAGE_NETWORK_USAGE))
        val activity = controller.get()
        val playback = activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val quality = playback.findPreference<ListPreference>(activity.getString(R.string.pref_mobile_streaming_quality_key))!!
        val buyKey = activity.getString(R.string.pref_buy_premium_key)
        assertEquals("High", quality.summary)
        assertFalse(quality.isEnabled)
        playback.findPreference<Preference>(buyKey)!!.performClick()
        assertEquals(ShopActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Premium bought in the shop: back in the settings, the purchases are read again.
        BillingClient.purchasesForTesting = listOf(Purchase("premium"))
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        assertTrue(quality.isEnabled)
        assertNull(playback.findPreference(buyKey))

        quality.performClick()
        ShadowLooper.idleMainLooper()
        // Item 3 of the dialog's list is the entry whose value is low, as the assertions below
        // confirm.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(3)
        ShadowLooper.idleMainLooper()
        assertEquals("low", quality.value)
        assertEquals("Low", quality.summary)
        // last() takes the most recent broadcast, which must be the one sent by this change.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(SettingsActivity.ACTION_STREAMING_QUALITY_CHANGED, sent.action)
    }
}
