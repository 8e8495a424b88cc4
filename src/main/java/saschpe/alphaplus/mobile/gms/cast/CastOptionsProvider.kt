/*
 * Builds the Cast framework configuration for this app. Media notifications and the expanded
 * controller both open FullScreenPlayerActivity, and sessions target the receiver app named by
 * CAST_APP_ID. The framework calls getCastOptions with a context, which the code here does not
 * use.
 */
package saschpe.alphaplus.mobile.gms.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import saschpe.alphaplus.mobile.app.FullScreenPlayerActivity

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val notificationOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(FullScreenPlayerActivity::class.java.name).build()
        val castMediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(FullScreenPlayerActivity::class.java.name)
            .build()

        // Sessions reconnect after interruptions, and ending a session also stops the receiver app
        // on the Cast device.
        return CastOptions.Builder()
            .setCastMediaOptions(castMediaOptions)
            .setEnableReconnectionService(true)
            .setReceiverApplicationId(CAST_APP_ID)
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? {
        // Returning null adds no session providers beyond the Cast session.
        return null
    }

    companion object {
        const val CAST_APP_ID = "YOUR_CAST_APP_ID"
    }
}
