/*
 * Starts the TV vertical grid on the channels-by-name media id with the alphabetic title. It then
 * finishes, so back from the grid does not return to this activity, which shows nothing.
 */
package saschpe.alphaplus.mobile.leanback.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import saschpe.alphaplus.R
import saschpe.alphaplus.mobile.utils.MediaIDHelper

/**
 * The TV start (leanback launcher): opens the alphabetic channel grid and finishes.
 */
class TvLauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, TvVerticalGridActivity::class.java)
                .putExtra("saschpe.alphaplus.MEDIA_ID", MediaIDHelper.MEDIA_ID_CHANNELS_BY_NAME)
                .putExtra("saschpe.alphaplus.BROWSE_TITLE", getString(R.string.alphabetic)))
        finish()
    }
}
