/*
 * Tests SignUpActivity under Robolectric against the shared FirebaseAuth instance, signing out
 * after each test. The signUp helper fills in name, email and password on a fresh activity, clicks
 * sign up and drains the main looper. One test checks that a blank name, a malformed email and a
 * short password each mark their own field and that nothing is created. It also checks that the
 * terms text carries two links, handled by LinkMovementMethod, that resolve to HelpActivity. The
 * other test checks that a new account gets its display name and a Gravatar photo URL derived from
 * the email's MD5, and that reusing the email fails with a message.
 */
package saschpe.alphaplus.app

import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.HelpActivity
import saschpe.alphaplus.mobile.app.SignUpActivity
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest {
    private val auth = FirebaseAuth.getInstance()

    @After
    fun signOut() = auth.signOut()

    private fun signUp(name: String, email: String, password: String) =
        Robolectric.buildActivity(SignUpActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.display_name).setText(name)
            findViewById<EditText>(R.id.email).setText(email)
            findViewById<EditText>(R.id.password).setText(password)
            findViewById<View>(R.id.sign_up).performClick()
            ShadowLooper.idleMainLooper()
        }

    @Test
    fun badInputShowsEveryErrorAndTermsLinksOpenHelp() {
        // A single space counts as no display name, so all three fields fail at once.
        val activity = signUp(" ", "x@", "12345")
        mapOf(
            R.id.display_name_layout to R.string.invalid_display_name,
            R.id.email_layout to R.string.invalid_email_address,
            R.id.password_layout to R.string.invalid_password
        ).forEach { (layout, error) ->
            assertEquals(activity.getString(error), activity.findViewById<TextInputLayout>(layout).error)
        }
        assertFalse(activity.isFinishing)
        assertNull(auth.currentUser)

        val terms = activity.findViewById<TextView>(R.id.sign_up_terms)
        assertTrue(terms.movementMethod is LinkMovementMethod)
        val links = (terms.text as Spanned).getSpans(0, terms.text.length, URLSpan::class.java)
        assertEquals(listOf("alphaplayer://about/tos", "alphaplayer://about/privacy"), links.map { it.url })
        // Each span's onClick starts an activity. Resolving that intent through the package
        // manager shows the custom scheme is routed to HelpActivity.
        links.forEach {
            it.onClick(terms)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(HelpActivity::class.java.name, activity.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        }
    }

    @Test
    fun newAccountGetsDisplayNameAndGravatarAndATakenEmailShowsItsMessage() {
        val email = "signup-${System.nanoTime()}@example.com"
        assertTrue(signUp("Ada", email, "secret1").isFinishing)
        val user = auth.currentUser!!
        assertEquals(email, user.email)
        assertEquals("Ada", user.displayName)
        // Hex-encodes the MD5 of the email bytes as two lowercase digits per byte; this string
        // must form the last path segment of the photo URL.
        val md5 = MessageDigest.getInstance("MD5").digest(email.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("https://www.gravatar.com/avatar/$md5", user.photoUrl.toString())

        // Reuses the address registered just above, so only the duplicate check can make this
        // sign-up fail.
        val again = signUp("Bob", email, "secret2")
        assertFalse(again.isFinishing)
        assertTrue(AppHost.screenText(again).contains("An account already exists for this email address."))
    }
}
