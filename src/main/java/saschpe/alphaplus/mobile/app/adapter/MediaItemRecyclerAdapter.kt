/*
 * Shows media items in a RecyclerView as a list or a grid, optionally split into groups with a
 * header row above each group. The headers map holds the adapter position of each header row and
 * its group name, and item rows fill the positions in between, so every position lookup subtracts
 * the headers that come before it. initialize must run first: it groups the items, hands them to
 * the base adapter and keeps copies of them that the filter searches. A filter result replaces
 * both the headers and the items, and binding and span sizes then read the new headers.
 */
package saschpe.alphaplus.mobile.app.adapter

import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.SimpleArrayMap
import androidx.core.util.Pair
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList
import java.util.Locale

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.glide.module.GlideApp
import saschpe.alphaplus.mobile.utils.MediaIDHelper
import saschpe.android.utils.adapter.base.ArrayAdapter

/**
 * Represents media items inside a list.
 */
class MediaItemRecyclerAdapter(context: Context, private var layout: Layout) : ArrayAdapter<MediaBrowserCompat.MediaItem, RecyclerView.ViewHolder>(null), Filterable {
    /**
     * Read only when a row is clicked, so a listener set after binding still takes effect.
     */
    private var onClickListener: ((MediaBrowserCompat.MediaItem) -> Unit)? = null

    /**
     * Key is the adapter position of a header row and value is its group name; an empty map means
     * no header rows at all.
     */
    private var headers: SimpleArrayMap<Int, String>? = SimpleArrayMap(0)
    /**
     * Unfiltered items and headers; both stay null until initialize runs, and the filter returns
     * nothing before then.
     */
    private var originalObjects: List<MediaBrowserCompat.MediaItem>? = null
    private var originalHeaders: SimpleArrayMap<Int, String>? = null
    private val inflater = LayoutInflater.from(context)

    /**
     * Returns position of item inside this adapter, not counting multiple header views.
     *
     * @param pos the item position
     * @return the item position without respecting header views
     */
    private fun toItemPosition(pos: Int): Int {
        // takeWhile stops at the first header at or after pos, so this relies on the keys coming
        // in ascending order. Example: headers {0:A, 3:B} and pos 4 give two headers before it, so
        // item index 2.
        val headerCount = (0 until (headers?.size() ?: 0)).takeWhile {
            (headers?.keyAt(it) ?: 9999) < pos
        }.count()
        return pos - headerCount
    }

    /**
     * Reorders items so that each group sits together, placing groups in the order they first
     * appear, because mutableMapOf keeps insertion order. Items with no media ID or no category go
     * into "All".
     */
    private fun groupByHeader(items: List<MediaBrowserCompat.MediaItem>): Pair<SimpleArrayMap<Int, String>, List<MediaBrowserCompat.MediaItem>> {
        val itemsByGroup = mutableMapOf<String, MutableList<MediaBrowserCompat.MediaItem>>()
        items.forEach { item ->
            val description = item.description
            val group = if (description.mediaId != null) {
                MediaIDHelper.extractBrowseCategoryValueFromMediaID(description.mediaId!!) ?: "All"
            } else {
                "All"
            }
            itemsByGroup.getOrPut(group, { mutableListOf() }).add(item)
        }
        var position = 0
        val headers = SimpleArrayMap<Int, String>(itemsByGroup.size)
        val groupedItems = mutableListOf<MediaBrowserCompat.MediaItem>()
        // Each header sits directly before its items, so the next header is placed one past them.
        // Example: A, B, A gives items [a1, a2, b1] and headers {0:A, 3:B}.
        itemsByGroup.forEach { (group, items) ->
            groupedItems.addAll(items)
            headers.put(position, group)
            position += items.size + 1
        }
        return Pair(headers, groupedItems)
    }

    private fun isHeaderPosition(pos: Int): Boolean {
        return headers?.containsKey(pos) ?: false
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Matching is a case-insensitive substring test on the title or subtitle in the
             * default locale, and an empty constraint restores the full unfiltered state.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                if (originalObjects == null || originalHeaders == null) {
                    return results
                }
                if (TextUtils.isEmpty(constraint)) {
                    results.values = FilterResultsContainer(originalHeaders, originalObjects)
                    results.count = originalHeaders?.size() ?: originalObjects?.size ?: 0
                } else {
                    val text = constraint.toString().toLowerCase(Locale.getDefault())
                    val matchingItems = mutableListOf<MediaBrowserCompat.MediaItem>()
                    originalObjects?.forEach { item ->
                        val itemTitleMatch = item.description.title?.let { title ->
                            title.toString().toLowerCase(Locale.getDefault()).contains(text)
                        } ?: false
                        val itemSubtitleMatch = item.description.subtitle?.let { subtitle ->
                            subtitle.toString().toLowerCase(Locale.getDefault()).contains(text)
                        } ?: false
                        if (itemTitleMatch || itemSubtitleMatch) {
                            matchingItems.add(item)
                        }
                    }
                    // With headers shown, the matches are grouped again, so groups with no matches
                    // lose their header. Without headers, the empty original map is kept.
                    if ((originalHeaders?.size() ?: 0) > 0) {
                        val newGroupedItems = groupByHeader(matchingItems)
                        results.values = FilterResultsContainer(newGroupedItems.first, newGroupedItems.second)
                        results.count = newGroupedItems.first!!.size() + matchingItems.size
                    } else {
                        results.values = FilterResultsContainer(originalHeaders, matchingItems)
                        results.count = matchingItems.size
                    }
                }

                return results
            }

            /**
             * Null values, as returned before initialize, leave the adapter unchanged. The headers
             * are swapped before the items, so both come from the same result.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults?) {
                if (results?.values != null) {
                    val filterResults = results.values as FilterResultsContainer
                    headers = filterResults.headers
                    replaceAll(filterResults.items)
                }
            }
        }
    }

    /**
     * Header rows are extra positions on top of the items that the base adapter holds.
     */
    override fun getItemCount(): Int {
        return super.getItemCount() + (headers?.size() ?: 0)
    }

    /**
     * A header row takes priority over the layout. The ViewType ordinal is used as the view type
     * and is mapped back in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) {
            ViewType.HEADER.ordinal
        } else
            when (layout) {
                Layout.LIST -> ViewType.LIST.ordinal
                Layout.GRID -> ViewType.GRID.ordinal
            }
    }

    /**
     * Makes a header fill a whole grid row, while each item takes one span. It only has an effect
     * once the caller sets it on the grid layout manager.
     */
    fun getSpanSizeLookup(gridLayoutManager: GridLayoutManager): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (isHeaderPosition(position)) {
                    gridLayoutManager.spanCount
                } else {
                    1
                }
            }
        }
    }

    /**
     * When showHeaders is false the headers map is empty, so toItemPosition returns positions
     * unchanged and no header rows are created.
     */
    fun initialize(objects: List<MediaBrowserCompat.MediaItem>, showHeaders: Boolean) {
        var shownItems = objects
        if (showHeaders) {
            val newGroupedItems = groupByHeader(objects)
            headers = newGroupedItems.first
            shownItems = newGroupedItems.second!!
        } else {
            headers = SimpleArrayMap(0)
        }
        replaceAll(shownItems)
        // Copies of the unfiltered state, in the order shown, are kept so that every filter starts
        // from the full set.
        originalObjects = ArrayList(shownItems)
        originalHeaders = SimpleArrayMap(headers)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Headers are looked up directly by adapter position, but items need the position after
        // the headers before them are removed.
        if (isHeaderPosition(position)) {
            (holder as HeaderViewHolder).headerView.text = headers?.get(position)?.toUpperCase(Locale.getDefault())
        } else {
            val itemHolder = holder as ImageViewHolder
            val item = getItem(toItemPosition(position))
            val description = item.description

            // Grid holders show only the image, so the title and subtitle are set only for list
            // rows.
            if (itemHolder is ListItemViewHolder) {
                itemHolder.nameView.text = description.title
                itemHolder.captionView.text = description.subtitle
            }
            val iconUri = description.iconUri
            val iconBitmap = description.iconBitmap
            // A recycled view may still show an old image or wait for one, so both are reset here
            // first, possibly to null. Glide then loads the URI over it.
            GlideApp.with(itemHolder.logoView.context).clear(itemHolder.logoView)
            itemHolder.logoView.setImageBitmap(iconBitmap)
            if (iconUri != null) {
                GlideApp.with(itemHolder.logoView.context).load(iconUri.toString()).centerCrop().placeholder(R.mipmap.ic_launcher).into(itemHolder.logoView)
            }
            // The lambda captures the item bound here, so a click reports the item shown in this
            // row.
            holder.itemView.setOnClickListener {
                onClickListener?.invoke(item)
            }
        }
    }

    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerView: TextView = itemView.findViewById(R.id.header)
    }

    private abstract class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView = itemView.findViewById(R.id.logo)
    }

    private class ListItemViewHolder(itemView: View) : ImageViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.name)
        val captionView: TextView = itemView.findViewById(R.id.caption)
    }

    private class GridItemViewHolder(itemView: View) : ImageViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        /**
         * Any view type that is not one of the known ordinals falls back to a list row.
         */
        return when (ViewType.values().find { it.ordinal == itemViewType }) {
            ViewType.LIST -> ListItemViewHolder(inflater.inflate(R.layout.view_list_media_item, parent, false))
            ViewType.GRID -> GridItemViewHolder(inflater.inflate(R.layout.view_grid_media_item, parent, false))
            ViewType.HEADER -> HeaderViewHolder(inflater.inflate(R.layout.view_list_header, parent, false))
            else -> ListItemViewHolder(inflater.inflate(R.layout.view_list_media_item, parent, false))
        }
    }

    fun setOnClickListener(onClickListener: (MediaBrowserCompat.MediaItem) -> Unit) {
        this.onClickListener = onClickListener
    }

    /**
     * A full refresh is needed because every non-header row changes its view type and so needs a
     * new view holder.
     */
    fun setViewType(viewLayout: Layout) {
        this.layout = viewLayout
        notifyDataSetChanged()
    }

    /**
     * Filter.FilterResults carries a single values object, so the headers and items are bundled
     * together here to be published at once.
     */
    private class FilterResultsContainer(val headers: SimpleArrayMap<Int, String>?,
                                         val items: List<MediaBrowserCompat.MediaItem>?)

    /**
     * The ordinals are the view type numbers shared by getItemViewType and onCreateViewHolder.
     */
    private enum class ViewType {
        LIST, GRID, HEADER
    }

    enum class Layout {
        LIST, GRID
    }
}
