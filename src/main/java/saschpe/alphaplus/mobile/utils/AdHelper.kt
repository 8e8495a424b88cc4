/*
 * Builds ad requests that mark each device id listed below as a test device.
 */
package saschpe.alphaplus.mobile.utils

import com.google.android.gms.ads.AdRequest

object AdHelper {

    private val testDeviceIds = arrayOf(
        "B3EEABB8EE11C2BE770B684D95219ECB",
        "6017F914680B8E8A9B332558F8E53245",
        "CB380BC5777E545490CF0D4A435348D7",
        "9CA4DAB4CBDE1E37918CC31E8ADAD3A6",
        "207150B4835EC8F5A5FB253CE003B4BE"
    )

    /**
     * Each read creates a fresh builder, so callers can extend it without changing other requests.
     */
    val defaultAdRequestBuilder: AdRequest.Builder get() {
        val builder = AdRequest.Builder()
        testDeviceIds.forEach {
            builder.addTestDevice(it)
        }
        return builder
    }
}
