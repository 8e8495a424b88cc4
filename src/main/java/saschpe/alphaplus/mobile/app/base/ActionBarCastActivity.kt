/*
 * Gives every screen that extends this class a shared toolbar, an optional navigation drawer and a
 * Cast button. A subclass must call initializeToolbar from its onCreate, and onStart throws if it
 * did not. Picking a drawer item only records its id; the drawer listener opens the matching
 * screen once the drawer has finished closing. onResume and onPause add and remove the Cast state
 * and back-stack listeners as a pair. The Cast context comes from onCreate, and the Cast menu item
 * from onCreateOptionsMenu; both stay null when Play services or Cast are unavailable, and then
 * every Cast step is skipped.
 */
package saschpe.alphaplus.mobile.app.base

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.ChannelsActivity
import saschpe.alphaplus.mobile.app.HelpActivity
import saschpe.alphaplus.mobile.app.MediaBrowserActivity
import saschpe.alphaplus.mobile.app.SettingsActivity
import saschpe.alphaplus.mobile.app.ShopActivity
import saschpe.alphaplus.mobile.app.SignInActivity
import saschpe.alphaplus.mobile.customtabs.CustomTabs
import saschpe.alphaplus.mobile.glide.module.GlideApp
import saschpe.alphaplus.mobile.utils.PlayServicesHelper
import saschpe.log4k.Log

abstract class ActionBarCastActivity : AppCompatActivity() {

    /**
     * When any cast device is around, waits one second and then shows the intro overlay, but only
     * if the Cast menu item exists and is visible by then.
     */
    private val castStateListener = CastStateListener { state ->
        Log.debug("state=${CastState.toString(state)}")
        if (state != CastState.NO_DEVICES_AVAILABLE) {
            // The delay gives the menu time to settle; the visibility check runs when the delay
            // ends, not when the state changes.
            Handler().postDelayed({
                if (castMenuItem?.isVisible == true) {
                    showCastIntroOverlay()
                }
            }, 1000)
        }
    }
    /**
     * Passes every drawer event on to the toggle so the hamburger icon animates, and does the
     * navigation only once the drawer has fully closed.
     */
    private val drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerClosed(drawerView: View) {
            drawerToggle?.onDrawerClosed(drawerView)

            // A value of -1 means no item was picked, so closing the drawer by swipe or back does
            // nothing here.
            if (selectedNavItemId >= 0) {
                val options = ActivityOptions.makeCustomAnimation(this@ActionBarCastActivity, R.anim.fade_in, R.anim.fade_out).toBundle()
                val activityClass = when (selectedNavItemId) {
                    R.id.nav_item_browser -> MediaBrowserActivity::class.java
                    R.id.nav_item_channels -> ChannelsActivity::class.java
                    R.id.nav_item_help -> HelpActivity::class.java
                    // News opens in a custom tab instead of an activity, so it gives null and no
                    // activity is started below.
                    R.id.nav_item_news -> {
                        CustomTabs.startSomaFMNews(this@ActionBarCastActivity)
                        null
                    }
                    R.id.nav_item_settings -> SettingsActivity::class.java
                    R.id.nav_item_shop -> ShopActivity::class.java
                    else -> null
                }
                // The selection is handled once, a later close must not navigate again
                selectedNavItemId = -1
                if (activityClass != null) {
                    startActivity(Intent(this@ActionBarCastActivity, activityClass), options)
                }
            }
        }

        override fun onDrawerOpened(drawerView: View) {
            drawerToggle?.onDrawerOpened(drawerView)
        }

        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            drawerToggle?.onDrawerSlide(drawerView, slideOffset)
        }

        override fun onDrawerStateChanged(newState: Int) {
            drawerToggle?.onDrawerStateChanged(newState)
        }
    }
    /**
     * Fragment push and pop switch the toolbar between the drawer icon and the up arrow.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener { this.updateDrawerIndicator() }

    private var navigationView: NavigationView? = null
    private var toolbar: Toolbar? = null
    /**
     * Set only by initializeToolbar and checked in onStart to enforce that call.
     */
    private var toolbarInitialized = false

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private var castContext: CastContext? = null

    private var drawerLayout: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Holds the id of the drawer item tapped while the drawer closes, or -1 when none is pending.
     */
    private var selectedNavItemId = -1

    private var castMenuItem: MenuItem? = null

    /**
     * setSingleTime asks the Cast framework to show this overlay once only, not on every call.
     */
    private fun showCastIntroOverlay() {
        castMenuItem?.let {
            IntroductoryOverlay.Builder(this, it)
                    .setTitleText(R.string.touch_to_cast)
                    .setSingleTime()
                    .build()
                    .show()
        }
    }

    /**
     * Marks the drawer item that matches this activity's own type, subclasses included; other
     * screens leave the checked item as it is.
     */
    private fun checkNavigationItem() {
        when {
            ChannelsActivity::class.java.isAssignableFrom(this::class.java) ->
                navigationView?.setCheckedItem(R.id.nav_item_channels)
            MediaBrowserActivity::class.java.isAssignableFrom(this::class.java) ->
                navigationView?.setCheckedItem(R.id.nav_item_browser)
            ShopActivity::class.java.isAssignableFrom(this::class.java) ->
                navigationView?.setCheckedItem(R.id.nav_item_shop)
        }
    }

    /**
     * Does nothing on screens without a drawer, where initializeToolbar never created a toggle.
     */
    private fun updateDrawerIndicator() {
        if (drawerToggle == null) {
            return
        }

        // With an empty back stack the drawer icon is shown and home-as-up is off; with one or
        // more entries the up arrow replaces it.
        val showBack = supportFragmentManager.backStackEntryCount == 0

        drawerToggle?.isDrawerIndicatorEnabled = showBack
        supportActionBar?.run {
            setDisplayShowHomeEnabled(!showBack)
            setDisplayHomeAsUpEnabled(!showBack)
            setHomeButtonEnabled(!showBack)
        }


        // syncState puts the hamburger icon back after the indicator is enabled again.
        if (showBack) {
            drawerToggle?.syncState()
        }
    }

    /**
     * Rebuilds the header on each resume, so it shows sign-in changes made elsewhere, such as
     * after coming back from the sign-in screen.
     */
    private fun updateNavHeader() {
        navigationView?.apply {
            val headerView = getHeaderView(0)
            if (headerView != null) {
                // Removes the old header first; without this a new header would be stacked on each
                // resume.
                removeHeaderView(headerView)
            }
            LayoutInflater.from(this@ActionBarCastActivity).run {
                val userHeaderView = if (auth.currentUser != null) {
                    val view = inflate(R.layout.nav_header_user, navigationView, false)
                    UserHeaderHolder(view).bindUser(auth.currentUser)
                    view
                } else {
                    val view = inflate(R.layout.nav_header_sign_in, navigationView, false)
                    SignInHolder(view).setSignInListener(this@ActionBarCastActivity)
                    view
                }
                addHeaderView(userHeaderView)
            }
        }
    }

    /**
     * Needs the content view to be set already, since it looks up views by id; a missing toolbar,
     * or a drawer without a navigation view, throws IllegalStateException.
     */
    protected fun initializeToolbar() {
        toolbar = findViewById(R.id.toolbar)
        if (toolbar == null) {
            throw IllegalStateException("Layout is required to include a Toolbar with id 'toolbar'")
        }
        with(toolbar!!) {
            inflateMenu(R.menu.main)
            setSupportActionBar(this)
        }

        drawerLayout = findViewById(R.id.drawer_layout)
        // NOTE: Not every top-level activity will have a drawer layout, check if its there
        if (drawerLayout != null) {
            navigationView = findViewById(R.id.navigation_view)
            if (navigationView == null) {
                throw IllegalStateException("Layout requires a NavigationView with id 'navigation_view'")
            }
            // Changing navigation drawer icon to hamburger
            drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.open_content_drawer, R.string.close_content_drawer)
            with(drawerLayout!!) {
                addDrawerListener(drawerListener)
            }
            with(drawerToggle!!) {
                // In up-arrow mode a tap on the toolbar icon is sent to onBackPressed.
                setToolbarNavigationClickListener { onBackPressed() }
            }
            with(navigationView!!) {
                // Only records the id and closes the drawer; drawerListener.onDrawerClosed starts
                // the screen, so the new screen is not started while the drawer is still
                // animating.
                setNavigationItemSelectedListener { menuItem ->
                    selectedNavItemId = menuItem.itemId
                    // Close the navigation drawer when an item is selected.
                    drawerLayout?.closeDrawers()
                    true
                }
            }
            updateDrawerIndicator()
        }
        toolbarInitialized = true
    }

    /**
     * Back closes an open drawer first, then pops one fragment, and only then leaves the activity.
     */
    override fun onBackPressed() {
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawers()
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if Google Play services is available
        if (PlayServicesHelper.playServicesAreAvailable(this)) {
            Log.debug("Play services are available")
            // If getSharedInstance throws, castContext stays null, so no Cast button is added and
            // no listener is registered.
            try {
                Log.debug("Adding cast context")
                castContext = CastContext.getSharedInstance(this)
            } catch (e: RuntimeException) {
                Log.error("IllegalStateException in CastContext.getSharedInstance()")
            }
        } else {
            Log.warn("Play services not available!")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.main, menu)
        // Set up the Media Router cast button
        if (castContext != null) {
            Log.debug("Adding cast button")
            // The returned item is kept so the state listener can check that it is visible and put
            // the intro overlay on it.
            castMenuItem = CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.cast_menu_item)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toggle handles the home tap while the drawer icon is shown and opens the drawer;
        // otherwise the home tap falls through to back handling.
        if (drawerToggle?.onOptionsItemSelected(item) == true) {
            return true
        }

        if (item?.itemId == android.R.id.home) {
            // This is called when the Home (Up) button is pressed
            // in the action bar.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        castContext?.removeCastStateListener(castStateListener)
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync drawer toggle state after onRestoreInstanceState has occurred.
        drawerToggle?.syncState()
    }

    override fun onResume() {
        super.onResume()
        castContext?.addCastStateListener(castStateListener)
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)
        updateNavHeader()
        checkNavigationItem()
    }

    override fun onStart() {
        super.onStart()
        if (!toolbarInitialized) {
            throw IllegalStateException("You must run super.initializeToolbar at the end of your onCreate method")
        }
    }

    /**
     * Mirrors the title onto the toolbar as well, since the toolbar is set as the support action
     * bar.
     */
    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        toolbar?.title = title
    }

    override fun setTitle(titleId: Int) {
        super.setTitle(titleId)
        toolbar?.setTitle(titleId)
    }

    /**
     * Holds the header shown to signed-out users; its sign-in view opens SignInActivity.
     */
    private class SignInHolder(view: View) {

        private val signInView = view.findViewById<View>(R.id.sign_in)

        private class SignInClickListener(private val activity: Activity) : View.OnClickListener {
            override fun onClick(v: View?) {
                activity.startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        fun setSignInListener(activity: Activity) {
            signInView.setOnClickListener(SignInClickListener(activity))
        }
    }

    /**
     * Fills the header for a signed-in user. The avatar is loaded only when the user has a photo
     * URL, cropped to a circle with the launcher icon as placeholder.
     */
    private class UserHeaderHolder(view: View) {

        private val avatarView = view.findViewById<ImageView>(R.id.avatar)
        private val displayNameView = view.findViewById<TextView>(R.id.display_name)
        private val emailView = view.findViewById<TextView>(R.id.email)

        fun bindUser(user: FirebaseUser?) {
            if (user?.photoUrl != null) {
                GlideApp.with(avatarView)
                        .load(user.photoUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.mipmap.ic_launcher)
                        .into(avatarView)
            }
            // A null name or email gives an empty text view.
            displayNameView.text = user?.displayName
            emailView.text = user?.email
        }
    }
}
