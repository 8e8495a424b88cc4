/*
 * Exercises SignInActivity under Robolectric against the shared FirebaseAuth instance, which is
 * signed out before and after each test. The type helper builds a fresh activity, fills in email
 * and password, clicks the given button and drains the main looper so the click's outcome is on
 * screen. The tests cover validation errors, a wrong-password message set against a successful
 * sign-in that finishes the screen, and the sign-up button handing the typed credentials to
 * SignUpActivity while the Google controls stay hidden.
 */
package saschpe.alphaplus.app

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import saschpe.alphaplus.AppHost
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.app.SignInActivity
import saschpe.alphaplus.mobile.app.SignUpActivity

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    private val auth = FirebaseAuth.getInstance()

    @Before
    @After
    fun signOut() = auth.signOut()

    private fun type(email: String, password: String, button: Int) =
        Robolectric.buildActivity(SignInActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.email).setText(email)
            findViewById<EditText>(R.id.password).setText(password)
            findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
        }

    @Test
    fun badInputShowsErrors() {
        // The address has no at sign and the five-character password is rejected too, so both
        // layouts show errors and the screen stays open.
        val activity = type("no-address", "12345", R.id.sign_in_with_email)
        assertEquals(activity.getString(R.string.invalid_email_address), activity.findViewById<TextInputLayout>(R.id.email_layout).error)
        assertEquals(activity.getString(R.string.invalid_password), activity.findViewById<TextInputLayout>(R.id.password_layout).error)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun signInClosesAndAFailedOneShowsItsMessage() {
        // The nanosecond suffix keeps this account from colliding with one created by an earlier
        // test or run.
        val email = "signin-${System.nanoTime()}@example.com"
        auth.createUserWithEmailAndPassword(email, "secret1")
        // Signing out after creation makes both sign-in attempts below start with no current user.
        auth.signOut()

        val failed = type(email, "secret2", R.id.sign_in_with_email)
        assertFalse(failed.isFinishing)
        assertTrue(AppHost.screenText(failed).contains("The password is wrong."))

        assertTrue(type(email, "secret1", R.id.sign_in_with_email).isFinishing)
        assertEquals(email, auth.currentUser?.email)
        // Signed in, the screen closes as soon as it starts.
        assertTrue(Robolectric.buildActivity(SignInActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun googleHiddenWithoutPlayServicesAndSignUpOpensPrefilled() {
        val activity = type("new@example.com", "secret1", R.id.sign_up)
        // Play services can't be had here: its error dialog shows, and cancelling it fails the connection.
        ShadowDialog.getLatestDialog().cancel()
        ShadowLooper.idleMainLooper()
        // The Google button and the separators around it are hidden together.
        listOf(R.id.sign_in_with_google, R.id.or, R.id.divider_left, R.id.divider_right).forEach {
            assertEquals(View.GONE, activity.findViewById<View>(it).visibility)
        }

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, intent.component?.className)
        // Building SignUpActivity from the captured intent shows that the typed email and password
        // travel in that intent and prefill its fields.
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get()
        assertEquals("new@example.com", signUp.findViewById<EditText>(R.id.email).text.toString())
        assertEquals("secret1", signUp.findViewById<EditText>(R.id.password).text.toString())
    }
}
