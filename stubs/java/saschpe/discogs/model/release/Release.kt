// Stand-in for the Discogs client library, which can't be had here: the release answer, only the
// fields this app reads.
package saschpe.discogs.model.release

import com.google.gson.annotations.SerializedName

class Release(val images: List<Image>? = null)

class Image(
    val uri: String? = null,
    @SerializedName("resource_url") val resourceUrl: String? = null
)
