// Stand-in for the custom tabs helper library, which can't be had here: the service that
// CustomTabsHelper.addKeepAliveExtra names. Binding to it is all it is for; it does nothing.
package saschpe.android.customtabs

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class KeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder = Binder()
}
