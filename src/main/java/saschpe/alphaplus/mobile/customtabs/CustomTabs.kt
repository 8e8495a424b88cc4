/*
 * Opens web pages in a Custom Tab styled with the app's primary toolbar colour, a share item, the
 * page title and a back-arrow close icon. Each start call builds a fresh builder through
 * createBuilder, adds slide animations if asked, builds the intent, adds the keep-alive extra and
 * then opens the URL with a WebViewFallback. The three named entry points differ only in their URL
 * and in whether they animate, and only the news page animates.
 */
package saschpe.alphaplus.mobile.customtabs

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.res.ResourcesCompat
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.utils.BitmapHelper
import saschpe.android.customtabs.CustomTabsHelper
import saschpe.android.customtabs.WebViewFallback

object CustomTabs {
    private fun createBuilder(context: Context): CustomTabsIntent.Builder =
        CustomTabsIntent.Builder()
            .addDefaultShareMenuItem()
            .setToolbarColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.primary,
                    null
                )
            )
            .setShowTitle(true)
            .also { builder ->
                BitmapHelper.getBitmapFromVectorDrawable(
                    context,
                    R.drawable.ic_arrow_back
                )?.let {
                    // The close icon is set only when the vector drawable converts to a bitmap; on
                    // null the builder keeps its default icon.
                    builder.setCloseButtonIcon(it)
                }
            }

    fun startPrivacyPolicy(context: Context) =
        startUrl(context, "https://policies.example/privacy-policy")

    fun startSomaFMNews(context: Context) =
        startUrl(context, "https://somafm.com/news/", true)

    fun startTermsOfService(context: Context) =
        startUrl(context, "https://policies.example/terms-of-service")

    fun startUrl(context: Context, url: String, animate: Boolean = false) {
        val builder = createBuilder(context)
        if (animate) {
            builder.setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                .setExitAnimations(context, R.anim.slide_in_left, R.anim.slide_out_right)
        }
        val customTabsIntent = builder.build()
        // The keep-alive extra goes onto the built intent, so this step must come after build()
        // and before the tab opens.
        CustomTabsHelper.addKeepAliveExtra(context, customTabsIntent.intent)
        CustomTabsHelper.openCustomTab(context, customTabsIntent, Uri.parse(url), WebViewFallback())
    }
}
