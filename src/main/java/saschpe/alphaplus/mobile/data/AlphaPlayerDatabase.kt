/*
 * Room database for the favorites table, shared through one stored instance. Once that instance is
 * set, getDatabase returns it without locking. Until then, it builds one under the companion's
 * lock from the application context, so the database holds no activity reference.
 */
package saschpe.alphaplus.mobile.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Favorite::class], version = 1)
abstract class AlphaPlayerDatabase : RoomDatabase() {
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        @Volatile
        private var instance: AlphaPlayerDatabase? = null

        fun getDatabase(context: Context): AlphaPlayerDatabase {
            return instance ?: synchronized(this) {
                Room.databaseBuilder(
                    context.applicationContext,
                    AlphaPlayerDatabase::class.java,
                    "alpha_player_database"
                ).build()
                    .also { instance = it }
            }
        }
    }
}
