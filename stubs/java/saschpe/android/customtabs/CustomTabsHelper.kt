// Stand-in for the custom tabs helper library, which can't be had here: only the members this app
// calls.
package saschpe.android.customtabs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object CustomTabsHelper {
    private const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"
    private const val EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE"

    /**
     * Opens a URI somewhere else when no browser can show it in a custom tab.
     */
    interface CustomTabFallback {
        fun openUri(context: Context, uri: Uri)
    }

    /**
     * Names [KeepAliveService] in the intent, so the browser can bind to it and keep the app's
     * process alive while the tab is shown.
     */
    fun addKeepAliveExtra(context: Context, intent: Intent) {
        val keepAliveIntent = Intent().setComponent(
            ComponentName(context.packageName, KeepAliveService::class.java.name)
        )
        intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, keepAliveIntent)
    }

    /**
     * Shows [uri] in a custom tab of an installed browser that supports them, or hands it to
     * [fallback] when there is none.
     */
    fun openCustomTab(context: Context, customTabsIntent: CustomTabsIntent, uri: Uri, fallback: CustomTabFallback?) {
        // Takes the first service found, while the library prefers the default browser and known
        // Chrome packages.
        val packageName = context.packageManager
            .queryIntentServices(Intent(ACTION_CUSTOM_TABS_CONNECTION), 0)
            .firstOrNull()?.serviceInfo?.packageName
        if (packageName == null) {
            fallback?.openUri(context, uri)
        } else {
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.launchUrl(context, uri)
        }
    }
}
