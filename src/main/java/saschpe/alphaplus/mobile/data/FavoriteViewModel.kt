/*
 * Gives UI code the favorites list plus lookup and toggling by name. Each call runs in
 * viewModelScope, so pending work is cancelled when the ViewModel is cleared. Each ViewModel
 * builds its own repository over the shared database instance.
 */
package saschpe.alphaplus.mobile.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class FavoriteViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: FavoriteRepository = FavoriteRepository(
        AlphaPlayerDatabase.getDatabase(application).favoriteDao()
    )
    val favorites: LiveData<List<Favorite>> = repository.favorites

    /**
     * Callers await the Deferred to get the row for this name, or null when none exists.
     */
    fun getAsync(name: String): Deferred<Favorite?> = viewModelScope.async {
        repository.getByName(name)
    }

    /**
     * Returning the Job lets a caller join it before reading the changed state.
     */
    fun toggle(name: String): Job = viewModelScope.launch {
        repository.toggle(name)
    }
}
