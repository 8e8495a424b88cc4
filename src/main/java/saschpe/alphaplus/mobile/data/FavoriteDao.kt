/*
 * Room access to the favorites table, mostly keyed by the name column. getAll returns LiveData
 * that Room re-queries whenever the table changes, while the suspend methods each run once.
 */
package saschpe.alphaplus.mobile.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites")
    fun getAll(): LiveData<List<Favorite>>

    @Query("SELECT * FROM favorites WHERE name = :name")
    suspend fun getByName(name: String): Favorite?

    @Insert
    suspend fun insert(favorite: Favorite)

    @Delete
    suspend fun delete(favorite: Favorite)

    /**
     * Removes every row with this name, whereas delete matches a row by its primary key.
     */
    @Query("DELETE FROM favorites WHERE name = :name")
    suspend fun deleteByName(name: String)
}
