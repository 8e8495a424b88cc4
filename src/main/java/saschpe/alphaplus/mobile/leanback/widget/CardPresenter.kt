/*
 * Creates focusable, fixed-size image cards and binds a media item's title, subtitle and icon to
 * them. The icon is loaded with Glide, and the load is cleared when the card is unbound.
 */
package saschpe.alphaplus.mobile.leanback.widget

import android.support.v4.media.MediaBrowserCompat
import android.view.ViewGroup

import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.glide.module.GlideApp

/**
 * Shows a [MediaBrowserCompat.MediaItem] as an [ImageCardView]: title, subtitle and channel art.
 */
class CardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            // The width and height are pixels, giving square 240 by 240 images.
            setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Throws if an item of any other type reaches this presenter.
        val description = (item as MediaBrowserCompat.MediaItem).description
        val cardView = viewHolder.view as ImageCardView
        cardView.titleText = description.title
        cardView.contentText = description.subtitle
        // A recycled card may still show an old image, so it is replaced even without an icon URI.
        GlideApp.with(cardView.context).load(description.iconUri).centerCrop()
            .placeholder(R.mipmap.ic_launcher).into(cardView.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        // Cancels a pending load so it cannot land on the card after reuse, then drops the image.
        GlideApp.with(cardView.context).clear(cardView.mainImageView)
        cardView.mainImage = null
    }

    companion object {
        private const val CARD_WIDTH = 240
        private const val CARD_HEIGHT = 240
    }
}
