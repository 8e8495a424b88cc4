/*
 * Checks whether Google Play services are usable on the device, returning true only on a SUCCESS
 * status. The context overload just logs a failure. The activity overload may also show the
 * resolution dialog, and records in PreferenceHelper that it was shown so later failures only log.
 */
package saschpe.alphaplus.mobile.utils

import android.app.Activity
import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import saschpe.log4k.Log

object PlayServicesHelper {

    fun playServicesAreAvailable(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val result = googleApiAvailability.isGooglePlayServicesAvailable(context)
        if (result != ConnectionResult.SUCCESS) {
            Log.error("playServicesAreAvailable: This device is not supported.")
            return false
        }
        return true
    }

    fun playServicesAreAvailable(activity: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val result = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            // Show the resolution dialog only once
            if (googleApiAvailability.isUserResolvableError(result) && !PreferenceHelper.playServicesErrorDialogAlreadyDisplayed(activity)) {
                // The flag is set before the dialog is shown, so later calls take the log branch
                // even if this dialog is dismissed.
                PreferenceHelper.setPlayServicesErrorDialogAlreadyDisplayed(activity, true)
                googleApiAvailability.getErrorDialog(activity, result, 9000).show()
            } else {
                Log.error("playServicesAreAvailable: This device is not supported.")
            }
            return false
        }
        return true
    }
}
