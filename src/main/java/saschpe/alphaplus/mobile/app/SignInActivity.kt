/*
 * Runs a sign-in screen with two routes into Firebase authentication: email and password, or a
 * Google account. The email button validates both fields and then signs in directly. The Google
 * button starts Google's sign-in activity, and `onActivityResult` turns the returned ID token into
 * a Firebase credential. Both routes attach the same completion handler, which closes the screen
 * on success or shows the error in a Snackbar. `googleApiClient` is built in `onCreate`, and
 * `onStart` closes the screen at once if a Firebase user already exists.
 */
package saschpe.alphaplus.mobile.app

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.text.TextInputLayoutDisableErrorTextWatcher
import saschpe.alphaplus.mobile.utils.InputMethodHelper
import saschpe.alphaplus.mobile.utils.ValidationHelper
import saschpe.log4k.Log

class SignInActivity : AppCompatActivity() {
    companion object {
        /**
         * Tags the Google sign-in launch so `onActivityResult` can recognise its result among
         * other activity results.
         */
        private const val RC_SIGN_IN = 9001
    }

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Shared by the email and the Google routes. On success `finish()` returns to the previous
     * screen. On failure the exception is logged and its message shown. A failed task whose
     * exception is null produces no feedback at all.
     */
    private val signInCompleteHandler: (Task<AuthResult>) -> Unit = { onCompleteTask ->
        onCompleteTask.also {
            if (it.isSuccessful) {
                // Successfully signed in
                finish()
            } else if (it.exception != null) {
                // Sign in failed
                Log.error("bad luck", it.exception)
                it.exception?.let { exception ->
                    Snackbar.make(findViewById(R.id.coordinator_layout), exception.message.toString(), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Assigned at the end of `onCreate`. The Google button reads it only inside its click
     * listener, so it is initialised before any click can arrive.
     */
    private lateinit var googleApiClient: GoogleApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        // The toolbar becomes the action bar, so the home-as-up arrow set next appears on it and
        // is delivered to `onOptionsItemSelected`.
        findViewById<Toolbar>(R.id.toolbar).also(::setSupportActionBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Attach input field error disabler
        findViewById<TextInputEditText>(R.id.email).addTextChangedListener(TextInputLayoutDisableErrorTextWatcher(findViewById(R.id.email_layout)))
        findViewById<TextInputLayout>(R.id.password_layout).isPasswordVisibilityToggleEnabled = true
        findViewById<TextInputEditText>(R.id.password).addTextChangedListener(TextInputLayoutDisableErrorTextWatcher(findViewById(R.id.password_layout)))

        // Sign in with email button
        findViewById<Button>(R.id.sign_in_with_email).setOnClickListener {
            // Fields are read when the button is clicked, so the latest typed text is used.
            val email = findViewById<TextInputEditText>(R.id.email).text.toString()
            val password = findViewById<TextInputEditText>(R.id.password).text.toString()

            signInWithEmail(email, password)
        }

        // Call sign up activity with email and password arguments
        findViewById<TextView>(R.id.sign_up).setOnClickListener {
            // The text is forwarded even when empty or invalid, because no validation runs before
            // opening sign-up.
            val email = findViewById<TextInputEditText>(R.id.email).text.toString()
            val password = findViewById<TextInputEditText>(R.id.password).text.toString()

            openSignUp(email, password)
        }

        // Sign in with Google button
        findViewById<Button>(R.id.sign_in_with_google).setOnClickListener {
            // The intent comes from the client's configured options (ID token and email). Its
            // result arrives in `onActivityResult`, matched by `RC_SIGN_IN`.
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), RC_SIGN_IN)
        }

        // Setup Google APIs
        val googleSignInOptions: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // `enableAutoManage` ties connecting and disconnecting the client to this activity's
        // lifecycle. If the connection fails, the Google button, both dividers and the "or" label
        // are hidden, leaving only email sign-in.
        googleApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this, object : GoogleApiClient.OnConnectionFailedListener { // Callback for handling connection failures
                override fun onConnectionFailed(connectionResult: ConnectionResult) {
                    Log.debug("connectionResult=$connectionResult")
                    // Hide the Google sign in option
                    findViewById<View>(R.id.divider_left).visibility = View.GONE
                    findViewById<TextView>(R.id.or).visibility = View.GONE
                    findViewById<View>(R.id.divider_right).visibility = View.GONE
                    findViewById<Button>(R.id.sign_in_with_google).visibility = View.GONE
                }
            })
            .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
            .build()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves exactly like the system back button.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, not just creation, so an existing Firebase session skips this
        // screen.
        if (auth.currentUser != null) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            // A null result, or a request code other than `RC_SIGN_IN`, is ignored silently. On
            // failure the Snackbar appears only if the status carries a message.
            val result: GoogleSignInResult? = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            result?.also {
                if (it.isSuccess) {
                    // Google Sign-In was successful, authenticate with Firebase
                    firebaseAuthWithGoogle(it.signInAccount)
                } else {
                    // Google Sign-In failed, update UI appropriately
                    Log.error("onActivityResult: Error!")
                    it.status.statusMessage?.let { message ->
                        Snackbar.make(findViewById(R.id.coordinator_layout), message, Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun firebaseAuthWithGoogle(account: GoogleSignInAccount?) {
        Log.debug("account.id=" + account?.id)

        // Only the Google ID token is passed, with no access token. A null account yields a null
        // token.
        val credential: AuthCredential = GoogleAuthProvider.getCredential(account?.idToken, null)

        // Passing the activity scopes the listener to it, so it is removed when the activity
        // stops.
        auth.signInWithCredential(credential).also {
            it.addOnCompleteListener(this, signInCompleteHandler)
        }
    }

    private fun signInWithEmail(email: String, password: String) {
        Log.debug("email=$email")

        // The `email` and `password` parameters are not what gets checked, since `validateInputs`
        // re-reads the fields. Invalid input returns before any network call, with the field
        // errors already shown.
        if (!validateInputs()) {
            return
        }

        auth.signInWithEmailAndPassword(email, password).also {
            it.addOnCompleteListener(this, signInCompleteHandler)
        }
    }

    /**
     * The values travel as intent extras under the `SignUpActivity` keys, so that screen can
     * prefill them.
     */
    private fun openSignUp(email: String, password: String) {
        startActivity(
            Intent(this, SignUpActivity::class.java)
                .putExtra(SignUpActivity.EXTRA_EMAIL, email)
                .putExtra(SignUpActivity.EXTRA_PASSWORD, password)
        )
    }

    /**
     * Both checks always run, so two invalid fields show two errors at once. The result is true
     * only if every field passed.
     */
    private fun validateInputs(): Boolean {
        InputMethodHelper.hideInputMethod(this)
        var isValid = true

        // Validate "email" field
        findViewById<TextInputEditText>(R.id.email).text.toString().also {
            if (!ValidationHelper.validateEmail(it)) {
                findViewById<TextInputLayout>(R.id.email_layout).error = getString(R.string.invalid_email_address)
                isValid = false
            } else {
                // Disabling the error removes any message left from an earlier failed attempt on
                // this field.
                findViewById<TextInputLayout>(R.id.email_layout).isErrorEnabled = false
            }
        }
        // Validate "password" field
        findViewById<TextInputEditText>(R.id.password).text.toString().also {
            if (!ValidationHelper.validatePassword(it)) {
                findViewById<TextInputLayout>(R.id.password_layout).error = getString(R.string.invalid_password)
                isValid = false
            } else {
                findViewById<TextInputLayout>(R.id.password_layout).isErrorEnabled = false
            }
        }

        return isValid
    }
}
