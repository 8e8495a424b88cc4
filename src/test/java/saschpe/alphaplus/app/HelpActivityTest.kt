/*
 * Robolectric tests of the help screen: its About and Social tabs, the buttons and menu items that
 * open the legal pages or the licence list, the version dialog, and deep links. started() turns
 * the last started intent into "class data" text, and web() builds the same form for a page shown
 * in WebViewActivity, so each check is a single string comparison. A deep link finishes the help
 * screen at once. The page then opens either in the WebView fallback or, when a browser offers a
 * custom tabs service, in that browser.
 */
package saschpe.alphaplus.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.HelpActivity
import saschpe.android.customtabs.WebViewActivity
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    private val privacy = "https://policies.example/privacy-policy"
    private val terms = "https://policies.example/terms-of-service"
    private val oss = OssLicensesMenuActivity::class.java.name

    /**
     * The started() text expected for a page shown in WebViewActivity: its class name, a space,
     * then the URL.
     */
    private fun web(url: String) = "${WebViewActivity::class.java.name} $url"

    /** The class and data of the screen the activity started last. */
    private fun started(activity: Activity) =
        shadowOf(activity).nextStartedActivity.let { listOfNotNull(it.component?.className, it.dataString).joinToString(" ") }

    @Test
    fun aboutAndSocialTabsAndMenu() {
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        // Runs pending main-looper work so both tab pages are laid out before their text is read.
        ShadowLooper.idleMainLooper()
        val tabs = help.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("About", "Social"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val text = AppHost.screenText(help)
        assertTrue(text.contains("Copyright © ${Calendar.getInstance().get(Calendar.YEAR)} The AlphaPlayer developers"))
        assertTrue(text.contains("Rate AlphaPlayer"))
        val disclaimer = help.findViewById<TextView>(R.id.disclaimer).text as Spanned
        assertTrue(disclaimer.startsWith("AlphaPlayer is an independent player"))
        // The disclaimer must hold exactly one link span; single() fails on zero spans or several.
        assertEquals("https://somafm.com/", disclaimer.getSpans(0, disclaimer.length, URLSpan::class.java).single().url)

        // The licences button opens the licence menu with no data, so its expected text is the
        // class name alone.
        mapOf(R.id.privacy_policy to web(privacy), R.id.terms_of_service to web(terms), R.id.open_source_licenses to oss)
            .forEach { (view, screen) ->
                help.findViewById<View>(view).performClick()
                assertEquals(screen, started(help))
            }
        // The same three destinations are reached through the options menu, under different item
        // ids.
        mapOf(R.id.oss_license to oss, R.id.tos to web(terms), R.id.privacy_policy to web(privacy))
            .forEach { (item, screen) ->
                shadowOf(help).clickMenuItem(item)
                assertEquals(screen, started(help))
            }
        shadowOf(help).clickMenuItem(R.id.version_info)
        // The version dialog appears through the looper, so the looper is idled before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Version 1.10.4\n© The AlphaPlayer developers", message.text.toString())
    }

    @Test
    fun deepLinksOpenTermsAndPrivacyInWebViewOrCustomTab() {
        // Every deep link must finish the help screen as soon as it has opened its page.
        fun open(path: String) = Robolectric.buildActivity(
            HelpActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("alphaplayer://about/$path"))
        ).setup().get().also { assertTrue(it.isFinishing) }

        // No browser shows custom tabs: the WebView fallback.
        assertEquals(web(terms), started(open("tos")))

        // A browser that can: the page opens in its custom tab.
        val browser = ComponentName("org.example.browser", "org.example.browser.TabsService")
        // The package manager is shared by the whole app, so a service registered through this
        // finished activity is visible to the next one.
        val packageManager = shadowOf(open("tos").packageManager)
        packageManager.addServiceIfNotPresent(browser)
        packageManager.addIntentFilterForService(browser, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        // Now the view intent is addressed to that browser's package and carries the privacy URL.
        val tab = shadowOf(open("privacy")).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("org.example.browser", tab.`package`)
        assertEquals(privacy, tab.dataString)
    }
}
