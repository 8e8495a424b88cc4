// Stand-in for the Android utils library, which can't be had here: only the members this app calls.
package saschpe.android.utils.adapter.base

import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list of items.
 */
abstract class ArrayAdapter<T, VH : RecyclerView.ViewHolder>(objects: List<T>?) : RecyclerView.Adapter<VH>() {
    private val objects = ArrayList<T>(objects ?: emptyList())

    fun getItem(position: Int): T = objects[position]

    override fun getItemCount(): Int = objects.size

    /**
     * Shows [items] in place of the current ones; null leaves the adapter empty.
     */
    fun replaceAll(items: List<T>?) {
        objects.clear()
        items?.let { objects.addAll(it) }
        notifyDataSetChanged()
    }
}
