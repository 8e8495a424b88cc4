/*
 * Checks that both player screens request a banner ad only while the user has no premium purchase.
 * It does this by setting the purchases the test billing client reports and building the
 * activities fresh each time.
 */
package saschpe.alphaplus.app

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.FullScreenPlayerActivity
import saschpe.alphaplus.mobile.app.MediaBrowserActivity

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @After
    fun reset() {
        // purchasesForTesting is static, so it is emptied after every test to keep premium out of
        // later tests.
        BillingClient.purchasesForTesting = emptyList()
    }

    /** Whether the banners of the full-screen player and of the mini player are loading an ad. */
    private fun bannersLoading(): List<Boolean> {
        // Binding again on every call makes the activities built here connect to a fresh service.
        AppHost.bindMusicService()
        val players = listOf(FullScreenPlayerActivity::class.java, MediaBrowserActivity::class.java)
            .map { Robolectric.buildActivity(it).setup().get() }
        // Runs pending main-looper work so that anything queued during setup is done before
        // isLoading is read.
        ShadowLooper.idleMainLooper()
        return players.map { it.findViewById<AdView>(R.id.ad_view).isLoading }
    }

    @Test
    fun playersRequestBannersOnlyForNonPremium() {
        // The order matches the list above: the full-screen player first, then the mini player's
        // browser activity.
        assertEquals(listOf(true, true), bannersLoading())
        // Set before the second build, so the new activities see a premium purchase from the
        // start.
        BillingClient.purchasesForTesting = listOf(Purchase("premium"))
        assertEquals(listOf(false, false), bannersLoading())
    }
}
