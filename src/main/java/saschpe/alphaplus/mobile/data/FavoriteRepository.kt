/*
 * Wraps FavoriteDao, logging each argument before delegating. The favorites list is fetched once
 * at construction and stays live through Room.
 */
package saschpe.alphaplus.mobile.data

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import saschpe.log4k.Log

class FavoriteRepository(private val favoriteDao: FavoriteDao) {
    val favorites: LiveData<List<Favorite>> = favoriteDao.getAll()

    @WorkerThread
    suspend fun getByName(name: String): Favorite? {
        Log.debug(name)
        return favoriteDao.getByName(name)
    }

    @WorkerThread
    suspend fun insert(favorite: Favorite) {
        Log.debug(favorite.toString())
        favoriteDao.insert(favorite)
    }

    @WorkerThread
    suspend fun delete(favorite: Favorite) {
        Log.debug(favorite.toString())
        favoriteDao.delete(favorite)
    }

    @WorkerThread
    suspend fun deleteByName(name: String) {
        Log.debug(name)
        favoriteDao.deleteByName(name)
    }

    @WorkerThread
    suspend fun toggle(name: String) {
        Log.debug(name)
        val favorite = favoriteDao.getByName(name)
        if (favorite != null) {
            delete(favorite)
        } else {
            insert(Favorite(name = name))
        }
    }
}
