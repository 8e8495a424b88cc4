/*
 * Keyboard helper for activities.
 */
package saschpe.alphaplus.mobile.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object InputMethodHelper {
    /**
     * Hides the soft keyboard of the activity's window.
     */
    fun hideInputMethod(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The focused view's token is used when a view has focus. Otherwise the decor view's token
        // is used, so the call still names this window.
        val windowToken = activity.currentFocus?.windowToken ?: activity.window.decorView.windowToken
        // Flag 0 asks for no special hide behaviour.
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }
}
