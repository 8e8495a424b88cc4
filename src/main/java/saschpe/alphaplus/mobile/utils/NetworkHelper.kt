/*
 * Connectivity check through the system's ConnectivityManager.
 */
package saschpe.alphaplus.mobile.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {
    /**
     * True while the active network is connected.
     */
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, and comparing with true turns that
        // into false instead of throwing.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
