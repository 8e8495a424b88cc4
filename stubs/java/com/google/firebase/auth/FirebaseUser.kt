// Stand-in for Firebase Authentication, which can't be had here: only the members this app calls.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val email: String?) {
    var displayName: String? = null
        private set
    var photoUrl: Uri? = null
        private set

    /**
     * Sets the values the request carries; the others stay.
     */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        request.displayName?.let { displayName = it }
        request.photoUri?.let { photoUrl = it }
        // Already complete, whereas Firebase's task finishes after a server round trip.
        return Tasks.forResult(null)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?, val photoUri: Uri?) {
    class Builder {
        private var displayName: String? = null
        private var photoUri: Uri? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun setPhotoUri(photoUri: Uri?) = apply { this.photoUri = photoUri }

        fun build() = UserProfileChangeRequest(displayName, photoUri)
    }
}
