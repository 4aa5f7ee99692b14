// View binding for res/layout/activity_call.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.selvevik.app.R
import org.webrtc.SurfaceViewRenderer

/**
 * Binds the call screen's layout. Each view is looked up by id once, in the constructor, from the
 * FrameLayout root, so the layout must contain every id listed here.
 */
class ActivityCallBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    @JvmField val remoteVideo: SurfaceViewRenderer = rootView.findViewById(R.id.remote_video)
    @JvmField val localVideo: SurfaceViewRenderer = rootView.findViewById(R.id.local_video)
    @JvmField val peerName: TextView = rootView.findViewById(R.id.peer_name)
    @JvmField val callState: TextView = rootView.findViewById(R.id.call_state)
    @JvmField val btnVideo: Button = rootView.findViewById(R.id.btn_video)
    @JvmField val btnSwitchCamera: Button = rootView.findViewById(R.id.btn_switch_camera)
    @JvmField val btnAccept: Button = rootView.findViewById(R.id.btn_accept)
    @JvmField val btnDecline: Button = rootView.findViewById(R.id.btn_decline)
    @JvmField val btnHangup: Button = rootView.findViewById(R.id.btn_hangup)

    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * Inflates with no parent and without attaching, so the root gets no layout params from a
         * parent.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): ActivityCallBinding = inflate(inflater, null, false)

        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityCallBinding {
            // attachToParent is always false here, so inflate returns the layout's own root rather
            // than the parent. The root is then added by hand when asked; a null parent with
            // attachToParent true adds nothing.
            val root = inflater.inflate(R.layout.activity_call, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The view is cast to FrameLayout, so bind throws ClassCastException for a view of any
         * other type.
         */
        @JvmStatic fun bind(view: View): ActivityCallBinding = ActivityCallBinding(view as FrameLayout)
    }
}
