// Stand-in for the Android utils library, which can't be had here: only the members this app calls.
package saschpe.android.utils.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [space] pixels between items, across for [RecyclerView.HORIZONTAL] (0) and down for
 * [RecyclerView.VERTICAL] (1): half on each side of every item.
 */
class SpacesItemDecoration(private val space: Int, private val orientation: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = space / 2
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.left = half
            outRect.right = space - half
        } else {
            outRect.top = half
            outRect.bottom = space - half
        }
    }
}
