/*
 * Shows a help screen with two tabs, an about page and a social page, which a nested pager adapter
 * supplies and a tab bar links together. The screen opens on the social tab. Before the layout is
 * built, onCreate checks for a deep link to the about host and opens the terms of service or
 * privacy policy in a custom tab for the paths /tos and /privacy. The options menu leads to the
 * license list, the same two documents and a version dialog, and Up closes the activity.
 */
package saschpe.alphaplus.mobile.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_help.*
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.customtabs.CustomTabs
import saschpe.android.socialfragment.app.SocialFragment
import saschpe.android.versioninfo.widget.VersionInfoDialogFragment

class HelpActivity : AppCompatActivity() {

    /**
     * Supplies the two pages by position. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the
     * visible page is resumed, and the other page stays at most started.
     */
    class HelpFragmentPagerAdapter(context: Context, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Strings are read through the application context, so the adapter keeps no reference to
         * the activity that was passed in.
         */
        private val applicationContext: Context = context.applicationContext

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Any position other than 0 builds the social page, and getCount limits positions
                // to 0 and 1.
                0 -> AboutFragment()
                else -> SocialFragment.Builder()
                        .setApplicationId("saschpe.alphaplus")
                        .setApplicationName(applicationContext.getString(R.string.app_name))
                        .setContactEmailAddress("contact@alphaplus.example")
                        .setTwitterProfile("example_profile")
                        .setHeaderTextColor(R.color.accent)
                        .setIconTint(android.R.color.white)
                        .build()
            }
        }

        override fun getPageTitle(position: Int): String {
            return when (position) {
                0 -> applicationContext.getString(R.string.about)
                else -> applicationContext.getString(R.string.social)
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Deep-linking to Terms of Service and Privacy Policy
        intent?.let { intent ->
            if (intent.scheme == Application.INTENT_SCHEME && intent.data?.host == "about") {
                intent.data?.path?.let { path ->
                    when (path) {
                        "/tos" -> {
                            CustomTabs.startTermsOfService(this)
                            finish()
                        }
                        "/privacy" -> {
                            CustomTabs.startPrivacyPolicy(this)
                            finish()
                        }
                    }
                }
            }
        }

        setContentView(R.layout.activity_help)

        setSupportActionBar(toolbar)
        // No title text is shown. The Up arrow enabled here arrives as android.R.id.home in
        // onOptionsItemSelected.
        supportActionBar?.title = null
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        view_pager.adapter = HelpFragmentPagerAdapter(this, supportFragmentManager)
        // Position 1 is the social page, so the screen opens on it rather than on the about page.
        view_pager.currentItem = 1

        tab_layout.tabMode = TabLayout.MODE_FIXED
        // Tab labels come from getPageTitle, and MODE_FIXED shows both tabs at once rather than in
        // a scrolling row.
        tab_layout.setupWithViewPager(view_pager)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.help, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Respond to the action bar's Up/Home button:
            android.R.id.home -> {
                finish()
                true
            }
            R.id.oss_license -> {
                startActivity(Intent(this, OssLicensesMenuActivity::class.java))
                // The three link entries start their screen and then return the superclass result,
                // unlike Up and version info, which return true.
                super.onOptionsItemSelected(item)
            }
            R.id.tos -> {
                CustomTabs.startTermsOfService(this)
                super.onOptionsItemSelected(item)
            }
            R.id.privacy_policy -> {
                CustomTabs.startPrivacyPolicy(this)
                super.onOptionsItemSelected(item)
            }
            R.id.version_info -> {
                VersionInfoDialogFragment.newInstance(
                        getString(R.string.app_name),
                        "1.10.4",
                        getString(R.string.copyright_owner),
                        R.mipmap.ic_launcher)
                        .show(supportFragmentManager, "version_info")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
