// Stand-in for Firebase Authentication, which can't be had here: only the members this app calls.
package com.google.firebase.auth

class AuthCredential internal constructor(val provider: String)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    /**
     * Both tokens are ignored, unlike Firebase.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(PROVIDER_ID)
}
