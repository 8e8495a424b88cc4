// Stand-in for Play services' open source licences screen, which can't be had here: a plain list,
// written in code, of the libraries this app uses and their licences.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Open source licenses"
        // Rows here can't be clicked, whereas the library opens each licence's text.
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@OssLicensesMenuActivity, android.R.layout.simple_list_item_1, LIBRARIES)
        })
    }

    private companion object {
        val LIBRARIES = listOf(
            "AndroidX (Apache License 2.0)",
            "Material Components for Android (Apache License 2.0)",
            "Glide (BSD, part MIT and Apache License 2.0)",
            "ExoPlayer (Apache License 2.0)",
            "Ktor (Apache License 2.0)",
            "kotlinx.coroutines, kotlinx.serialization (Apache License 2.0)",
            "Room (Apache License 2.0)",
            "Retrofit (Apache License 2.0)",
            "OkHttp (Apache License 2.0)",
            "Gson (Apache License 2.0)",
            "TapTargetView (Apache License 2.0)",
            "Google Play services (Android Software Development Kit License)"
        )
    }
}
