/*
 * Lets a PreferenceActivity use AppCompat features such as a toolbar set as action bar, by sending
 * content view, menu, title and lifecycle calls to an AppCompatDelegate. Subclasses use
 * supportActionBar and setSupportActionBar here as they would on an AppCompatActivity. Each
 * override only forwards to the delegate, so the delegate always sees the same calls that an
 * AppCompatActivity would make.
 */
package saschpe.alphaplus.mobile.app.base

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar

abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    /**
     * Built lazily on first use, which is delegate.installViewFactory in onCreate; the null
     * callback means no external AppCompat callback is supplied.
     */
    private val delegate by lazy {
        AppCompatDelegate.create(this, null)
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.addContentView(view, params)
    }

    override fun getMenuInflater(): MenuInflater {
        return delegate.menuInflater
    }

    val supportActionBar: ActionBar?
        get() {
            return delegate.supportActionBar
        }

    override fun invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory and delegate must be set up before super.onCreate, so that views
        // inflated from then on get their AppCompat versions.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    /**
     * Copies the title to the delegate so a toolbar set as action bar shows it.
     */
    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        delegate.setTitle(title)
    }

    /**
     * Content goes through the delegate so it is placed inside the AppCompat decor, where the
     * support action bar can sit above it.
     */
    override fun setContentView(@LayoutRes layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    fun setSupportActionBar(toolbar: Toolbar?) {
        delegate.setSupportActionBar(toolbar)
    }

    override fun setContentView(view: View) {
        delegate.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.setContentView(view, params)
    }
}
