package saschpe.alphaplus.mobile.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

/**
 * A collection of helper methods, all related to displaying Bitmaps.
 */
object BitmapHelper {
    /**
     * Converts a vector drawable resource into a plain Bitmap or null, if supplied resource is not drawable.
     *
     * @param context The calling [Context].
     * @param drawableId The drawable resource id to convert.
     * @return Plain [Bitmap] or null, if drawableId is not drawable.
     */
    fun getBitmapFromVectorDrawable(context: Context, @DrawableRes drawableId: Int): Bitmap? {
        var drawable = AppCompatResources.getDrawable(context, drawableId)
        if (drawable == null) {
            return null
        }
        // Below Lollipop the drawable is wrapped and mutated, so drawing it here does not change
        // state shared with other drawables loaded from the same resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate() as Drawable
        }
        // The bitmap takes the drawable's intrinsic size; a 24x24 drawable gives a 24x24 ARGB_8888
        // bitmap of 24*24*4 = 2304 bytes.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds must span the whole canvas, or the drawable draws into its default empty bounds
        // and the bitmap stays blank.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Loads a vector drawable resource, using [VectorDrawableCompat] below API 23.
     *
     * @param context The calling [Context].
     * @param drawableId The drawable resource id to convert.
     * @return [Drawable] Drawable for vector resource.
     */
    fun getDrawableFromVectorDrawable(context: Context, @DrawableRes drawableId: Int): Drawable? {
        // Below API 23 VectorDrawableCompat parses the vector resource; from M on the platform
        // loader is used. Both are given the theme so themed attributes resolve.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            VectorDrawableCompat.create(context.resources, drawableId, context.theme)
        } else {
            context.resources.getDrawable(drawableId, context.theme)
        }
    }
}
