// Stand-in for the Discogs client library, which can't be had here: only the members this app
// calls, over Retrofit against the Discogs API (base URL from the "discogs.url" system property).
package saschpe.discogs

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import saschpe.discogs.model.database.Search
import saschpe.discogs.model.release.Release

/**
 * Sends [userAgent] with every request and signs it with the consumer [key] and [secret] as
 * query parameters.
 */
class Discogs(private val userAgent: String, private val key: String, private val secret: String) {

    internal interface Api {
        @GET("database/search")
        fun search(@Header("User-Agent") userAgent: String, @QueryMap params: Map<String, String>): Call<Search>

        @GET("releases/{id}")
        fun release(@Header("User-Agent") userAgent: String, @Path("id") id: String,
                    @Query("key") key: String, @Query("secret") secret: String): Call<Release>
    }

    inner class Database {
        fun search(params: Map<String, String>): Call<Search> =
            api.search(userAgent, params + mapOf("key" to key, "secret" to secret))
    }

    inner class Releases {
        fun release(id: String): Call<Release> = api.release(userAgent, id, key, secret)
    }

    private val api: Api = Retrofit.Builder()
        .baseUrl(System.getProperty("discogs.url", "https://api.discogs.com/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)

    val database = Database()

    val release = Releases()
}
