package saschpe.alphaplus.app

import android.content.Intent
import android.preference.PreferenceActivity.Header
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.mobile.app.SettingsActivity
import saschpe.alphaplus.mobile.app.ShopActivity

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val auth = FirebaseAuth.getInstance()

    @Before
    @After
    fun reset() {
        auth.signOut()
        BillingClient.purchasesForTesting = emptyList()
    }

    private fun start(action: String? = null) =
        Robolectric.buildActivity(SettingsActivity::class.java, Intent(action)).setup().get()
            .also { ShadowLooper.idleMainLooper() }

    private fun titles(activity: SettingsActivity) =
        (0 until activity.listAdapter.count).map { (activity.listAdapter.getItem(it) as Header).getTitle(activity.resources).toString() }

    @Test
    fun headersShowLogoutOnlyWhenSignedInAndLogoutSignsOut() {
        assertEquals(listOf("Playback"), titles(start()))
        auth.createUserWithEmailAndPassword("settings-${System.nanoTime()}@example.com", "secret1")
        val activity = start()
        assertEquals(listOf("Playback", "Log out"), titles(activity))
        shadowOf(activity.listView).performItemClick(1)
        assertNull(auth.currentUser)
        assertTrue(activity.isFinishing)
    }

    private fun playback(premium: Boolean): PreferenceFragment {
        if (premium) BillingClient.purchasesForTesting = listOf(Purchase("premium"))
        val activity = start(Intent.ACTION_MANAGE_NETWORK_USAGE)
        return activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
    }

    @Test
    fun streamingQualityOnlyForPremium() {
        val free = playback(false)
        val quality = free.findPreference<ListPreference>("pref_mobile_streaming_quality")!!
        assertEquals("High", quality.summary)
        assertFalse(quality.isEnabled)
        free.findPreference<androidx.preference.Preference>("pref_buy_premium")!!.performClick()
        assertEquals(ShopActivity::class.java.name, shadowOf(free.activity).nextStartedActivity.component!!.className)

        val paid = playback(true)
        val q = paid.findPreference<ListPreference>("pref_mobile_streaming_quality")!!
        assertTrue(q.isEnabled)
        assertNull(paid.findPreference("pref_buy_premium"))
        q.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog
        shadowOf(dialog.listView).performItemClick(3)
        ShadowLooper.idleMainLooper()
        assertEquals("Low", q.summary)
        assertEquals("low", q.value)
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(SettingsActivity.ACTION_STREAMING_QUALITY_CHANGED, sent.action)
    }
}
