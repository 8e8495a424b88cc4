/*
 * Robolectric tests of the navigation drawer on the browse screen. Each menu item must start its
 * screen only once the drawer has closed. The header must show a sign-in view when signed out, and
 * the user's display name and email when signed in. Before each test the Firebase user is signed
 * out and a MusicService is bound, so every test starts signed out.
 */
package saschpe.alphaplus.app

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.ChannelsActivity
import saschpe.alphaplus.mobile.app.HelpActivity
import saschpe.alphaplus.mobile.app.MediaBrowserActivity
import saschpe.alphaplus.mobile.app.SettingsActivity
import saschpe.alphaplus.mobile.app.ShopActivity
import saschpe.alphaplus.mobile.app.SignInActivity
import saschpe.android.customtabs.WebViewActivity

@RunWith(RobolectricTestRunner::class)
class NavigationDrawerTest {
    /**
     * The default FirebaseAuth instance; signing in or out through it changes what the drawer
     * header is expected to show.
     */
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun bind() {
        auth.signOut()
        AppHost.bindMusicService()
    }

    private fun start() = Robolectric.buildActivity(MediaBrowserActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

    @Test
    fun itemsOpenTheirScreenOnceTheDrawerIsClosed() {
        val a = start().get()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = a.findViewById<NavigationView>(R.id.navigation_view).menu
        // Each drawer item mapped to the activity it must start; the news item opens a web page.
        val screens = mapOf(
            R.id.nav_item_browser to MediaBrowserActivity::class.java, R.id.nav_item_channels to ChannelsActivity::class.java,
            R.id.nav_item_help to HelpActivity::class.java, R.id.nav_item_news to WebViewActivity::class.java,
            R.id.nav_item_settings to SettingsActivity::class.java, R.id.nav_item_shop to ShopActivity::class.java
        )
        for ((item, screen) in screens) {
            // Opened without animation, so the item is chosen while the drawer is fully open.
            drawer.openDrawer(GravityCompat.START, false)
            menu.performIdentifierAction(item, 0)
            // Nothing may start while the drawer is still open; peek leaves any queued intent in
            // place for the checks below.
            assertNull(shadowOf(a).peekNextStartedActivity())
            // No frames are drawn here: move the drawer's closing slide on as a draw pass would
            AppHost.idleUntil(3_000) { drawer.computeScroll(); shadowOf(a).peekNextStartedActivity() != null }
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            // nextStartedActivity removes the intent from the queue, so the next round's peek
            // starts from an empty queue.
            val started = shadowOf(a).nextStartedActivity
            assertEquals(screen.name, started?.component?.className)
            if (item == R.id.nav_item_news) {
                assertEquals("https://somafm.com/news/", started.dataString)
            }
        }
    }

    @Test
    fun headerSignInOrUserAndNoCastButton() {
        val controller = start()
        val a = controller.get()
        val nav = a.findViewById<NavigationView>(R.id.navigation_view)
        nav.getHeaderView(0).findViewById<TextView>(R.id.sign_in).performClick()
        assertEquals(SignInActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        // Signed out, the toolbar's cast item is either absent or hidden.
        assertFalse(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.cast_menu_item)?.isVisible == true)

        // A new address on every run, so creating the user does not collide with one made earlier.
        val email = "drawer${System.nanoTime()}@example.com"
        try {
            auth.createUserWithEmailAndPassword(email, "secret-123")
            auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Dana Drawer").build())
            // Pausing and resuming comes between sign-in and the header checks; after it the
            // header must show the signed-in user.
            controller.pause().resume()
            assertEquals(1, nav.headerCount)
            val header = nav.getHeaderView(0)
            assertEquals("Dana Drawer", header.findViewById<TextView>(R.id.display_name).text.toString())
            assertEquals(email, header.findViewById<TextView>(R.id.email).text.toString())
            // The signed-in header no longer has a sign-in view.
            assertTrue(header.findViewById<TextView?>(R.id.sign_in) == null)
        } finally {
            // Signs out even when an assertion fails, so other tests start signed out.
            auth.signOut()
        }
    }
}
