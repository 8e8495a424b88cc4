/*
 * Watcher for the edit text inside the given layout; only the after-change hook does anything, and
 * the other two hooks are left empty on purpose.
 */
package saschpe.alphaplus.mobile.text

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

/**
 * Clears the error of a TextInputLayout as soon as its text is edited.
 */
class TextInputLayoutDisableErrorTextWatcher(private val textInputLayout: TextInputLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // This runs after every edit, even when no error is shown. It turns the error display off
        // rather than only clearing its message, and nothing here turns it back on.
        textInputLayout.isErrorEnabled = false
    }
}
