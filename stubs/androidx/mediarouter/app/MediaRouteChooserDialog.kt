// Stand-in for androidx.mediarouter's route chooser dialog, whose layouts and themes come from
// AAR resources this build doesn't package: a plain dialog listing the receivers of the stand-in
// Cast framework (CastContext.receivers), one button each; picking one starts a cast session on
// it. Only the members the SDK calls.
package androidx.mediarouter.app

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.mediarouter.media.MediaRouteSelector
import com.google.android.gms.cast.framework.CastContext

class MediaRouteChooserDialog(context: Context) : Dialog(context) {
    var routeSelector: MediaRouteSelector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val castContext = CastContext.getSharedInstance(context)
        val routes = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        castContext.receivers.forEach { device ->
            routes.addView(Button(context).apply {
                text = device.friendlyName
                setOnClickListener {
                    dismiss()
                    castContext.sessionManager.startSession(device)
                }
            })
        }
        setContentView(routes)
    }
}
