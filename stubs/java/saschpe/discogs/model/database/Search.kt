// Stand-in for the Discogs client library, which can't be had here: the database search answer,
// only the fields this app reads.
package saschpe.discogs.model.database

class Search(val results: List<Result>? = null)

class Result(
    val id: Long? = null,
    val title: String? = null,
    val uri: String? = null
)
