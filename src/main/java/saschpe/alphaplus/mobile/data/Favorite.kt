/*
 * Row of the favorites table; leaving id at 0 lets Room assign the next key on insert.
 */
package saschpe.alphaplus.mobile.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class Favorite(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "name") var name: String
)
