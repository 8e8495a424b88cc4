/*
 * Input checks for email, password and user name fields. Each returns true when the value passes.
 */
package saschpe.alphaplus.mobile.utils

import android.util.Patterns

object ValidationHelper {
    /**
     * Firebase refuses passwords shorter than this.
     */
    private const val MIN_PASSWORD_LENGTH = 6

    fun validateEmail(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Length counts UTF-16 chars, so one emoji counts as two.
     */
    fun validatePassword(password: String) = password.length >= MIN_PASSWORD_LENGTH

    /**
     * Empty and whitespace-only names fail.
     */
    fun validateUsername(username: String) = username.isNotBlank()
}
