/*
 * Declares the app's Glide module, with manifest module parsing turned off.
 */
package saschpe.alphaplus.mobile.glide.module

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {
    override fun isManifestParsingEnabled(): Boolean = false
}
