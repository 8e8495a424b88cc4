/*
 * Reacts to changed or deleted Wear data items by dispatching on each item's URI path. A PLAY path
 * sends MusicService a media-button intent with a play key-down event, and a CHANNELS path opens
 * ChannelsActivity. Every event in the buffer is handled in order. Deleted items go through the
 * same dispatch as changed ones, and other paths are only logged.
 */
package saschpe.alphaplus.mobile.gms.wearable

import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.WearableListenerService
import saschpe.alphaplus.common.wear.WearMessages
import saschpe.alphaplus.mobile.app.ChannelsActivity
import saschpe.alphaplus.mobile.service.MusicService
import saschpe.log4k.Log

class DataEventWearableListenerService : WearableListenerService() {
    override fun onDataChanged(dataEventBuffer: DataEventBuffer) {
        Log.debug("dataEventBuffer=$dataEventBuffer")

        for (event in dataEventBuffer) {
            val dataItem = event.dataItem

            if (event.type == DataEvent.TYPE_DELETED) {
                Log.debug("DataItem deleted: ${dataItem.uri}")
            } else if (event.type == DataEvent.TYPE_CHANGED) {
                Log.debug("DataItem changed: ${dataItem.uri}")
            }

            Log.debug("URI path: ${dataItem.uri.path}")

            when (dataItem.uri.path) {
                WearMessages.PLAY -> {
                    val intent = Intent(this, MusicService::class.java)
                        .setAction(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
                    // Android O and later restrict starting services from the background, so a
                    // foreground start is used there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent)
                    } else {
                        startService(intent)
                    }
                }
                WearMessages.CHANNELS -> {
                    // NEW_TASK is needed because the activity is started from a service rather
                    // than from an activity.
                    startActivity(
                        Intent(this, ChannelsActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }
}
