/*
 * Shows a sign-up form with display name, email and password fields and creates a Firebase email
 * account from it. onCreate wires up the fields, the terms text and the button, pre-fills email
 * and password from intent extras, and stores the FirebaseAuth instance in auth. A tap on the
 * button reads the fields into createUser, which runs validateInput first and calls Firebase only
 * if all three fields pass. On success the new user's profile gets the display name and an avatar
 * address and the activity finishes; on failure the error message appears in a snackbar.
 */
package saschpe.alphaplus.mobile.app

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.text.TextInputLayoutDisableErrorTextWatcher
import saschpe.alphaplus.mobile.utils.Crypto
import saschpe.alphaplus.mobile.utils.InputMethodHelper
import saschpe.alphaplus.mobile.utils.ValidationHelper
import saschpe.log4k.Log

class SignUpActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Stays null until onCreate assigns it; because of the safe calls in createUser, a sign-up
     * attempt made before then does nothing.
     */
    private var auth: FirebaseAuth? = null

    private fun createUser(displayName: String, email: String, password: String) {
        Log.debug("email=$email")

        // Validation reads the three fields from the views again rather than using the arguments,
        // and marks each invalid field before returning false.
        if (!validateInput()) {
            return
        }

        // The listener runs once Firebase answers; a task that failed without an exception shows
        // no message at all.
        auth?.createUserWithEmailAndPassword(email, password)
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.user?.let { user ->
                        user.email?.let {
                            // The avatar address is the MD5 hash of the trimmed email inserted
                            // into a fixed avatar URL; a user whose email is null gets no profile
                            // update.
                            val hash = Crypto.md5(it.trim())
                            val profileUpdates = UserProfileChangeRequest.Builder()
                                .setDisplayName(displayName)
                                .setPhotoUri(
                                    Uri.parse(String.format("https://www.gravatar.com/avatar/%s", hash))
                                )
                                .build()
                            user.updateProfile(profileUpdates)
                        }
                    }
                    // The activity closes on success whether or not the profile update above was
                    // sent, and without waiting for its result.
                    finish()
                } else if (task.exception != null) {
                    Log.error("createUserWithEmailAndPassword:", task.exception)
                    Snackbar.make(
                        findViewById<CoordinatorLayout>(R.id.coordinator_layout),
                        task.exception?.message.toString(),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
    }

    private fun validateInput(): Boolean {
        InputMethodHelper.hideInputMethod(this)

        // Each validator runs before its result is combined with the earlier one, so all three
        // fields are checked and marked even after one fails; a valid field has its error area
        // switched off and an invalid one gets its message.
        var isValid = ValidationHelper.validateUsername(findViewById<TextInputEditText>(R.id.display_name).text.toString())
            .also {
                if (!it) {
                    findViewById<TextInputLayout>(R.id.display_name_layout).error =
                        getString(R.string.invalid_display_name)
                } else {
                    findViewById<TextInputLayout>(R.id.display_name_layout).isErrorEnabled =
                        false
                }
            }
        // The non-short-circuit and keeps isValid false once any field has failed; for example, an
        // invalid name followed by a valid email and password still returns false.
        isValid = ValidationHelper.validateEmail(findViewById<TextInputEditText>(R.id.email).text.toString())
            .also {
                if (!it) {
                    findViewById<TextInputLayout>(R.id.email_layout).error =
                        getString(R.string.invalid_email_address)
                } else {
                    findViewById<TextInputLayout>(R.id.email_layout).isErrorEnabled = false
                }
            } and isValid
        isValid = ValidationHelper.validatePassword(findViewById<TextInputEditText>(R.id.password).text.toString())
            .also {
                if (!it) {
                    findViewById<TextInputLayout>(R.id.password_layout).error =
                        getString(R.string.invalid_password)
                } else {
                    findViewById<TextInputLayout>(R.id.password_layout).isErrorEnabled = false
                }
            } and isValid

        return isValid
    }


    /**
     * Only the sign-up button is handled; clicks on any other view id have no effect.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.sign_up -> {
                val displayName = findViewById<TextInputEditText>(R.id.display_name).text.toString()
                val email = findViewById<TextInputEditText>(R.id.email).text.toString()
                val password = findViewById<TextInputEditText>(R.id.password).text.toString()
                createUser(displayName, email, password)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each watcher is given the layout of its own field, so typing in one field affects only
        // that field's error display.
        findViewById<TextInputEditText>(R.id.display_name).addTextChangedListener(
            TextInputLayoutDisableErrorTextWatcher(
                findViewById(R.id.display_name_layout)
            )
        )
        findViewById<TextInputEditText>(R.id.email).addTextChangedListener(
            TextInputLayoutDisableErrorTextWatcher(
                findViewById(R.id.email_layout)
            )
        )
        findViewById<TextInputEditText>(R.id.password).addTextChangedListener(
            TextInputLayoutDisableErrorTextWatcher(
                findViewById(R.id.password_layout)
            )
        )
        findViewById<TextInputLayout>(R.id.password_layout).isPasswordVisibilityToggleEnabled =
            true

        findViewById<Button>(R.id.sign_up).setOnClickListener(this)

        // From Android N on, fromHtml takes a mode flag; older versions only offer the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            findViewById<TextView>(R.id.sign_up_terms).text =
                Html.fromHtml(getString(R.string.sign_up_terms_notice), Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            findViewById<TextView>(R.id.sign_up_terms).text =
                Html.fromHtml(getString(R.string.sign_up_terms_notice))
        }
        // Without a link movement method, the links in the parsed terms text would not respond to
        // taps.
        findViewById<TextView>(R.id.sign_up_terms).movementMethod = LinkMovementMethod()

        // Check intent extras (if any)
        intent?.let {
            findViewById<TextInputEditText>(R.id.email).setText(it.getStringExtra(EXTRA_EMAIL))
            findViewById<TextInputEditText>(R.id.password).setText(it.getStringExtra(EXTRA_PASSWORD))
        }

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()
    }

    /**
     * The toolbar's up arrow behaves like the back button; any other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item?.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Keys for the intent extras that onCreate reads to pre-fill the email and password
         * fields.
         */
        const val EXTRA_EMAIL = "email"
        const val EXTRA_PASSWORD = "password"
    }
}
