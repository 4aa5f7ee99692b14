// View binding for res/layout/fragment_setup.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.selvevik.app.R

/**
 * Each property is found once with findViewById while the binding is built; a missing id fails
 * there with a NullPointerException from the non-null Kotlin type, and a view of another class
 * fails with a ClassCastException.
 */
class FragmentSetupBinding private constructor(private val rootView: ScrollView) : ViewBinding {
    /**
     * The seven icon_* text views pair by suffix with the seven btn_* buttons that follow.
     */
    @JvmField val iconMic: MaterialTextView = rootView.findViewById(R.id.icon_mic)
    @JvmField val iconCam: MaterialTextView = rootView.findViewById(R.id.icon_cam)
    @JvmField val iconNotif: MaterialTextView = rootView.findViewById(R.id.icon_notif)
    @JvmField val iconBattery: MaterialTextView = rootView.findViewById(R.id.icon_battery)
    @JvmField val iconOverlay: MaterialTextView = rootView.findViewById(R.id.icon_overlay)
    @JvmField val iconStorage: MaterialTextView = rootView.findViewById(R.id.icon_storage)
    @JvmField val iconGeo: MaterialTextView = rootView.findViewById(R.id.icon_geo)
    @JvmField val btnMic: MaterialButton = rootView.findViewById(R.id.btn_mic)
    @JvmField val btnCam: MaterialButton = rootView.findViewById(R.id.btn_cam)
    @JvmField val btnNotif: MaterialButton = rootView.findViewById(R.id.btn_notif)
    @JvmField val btnBattery: MaterialButton = rootView.findViewById(R.id.btn_battery)
    @JvmField val btnOverlay: MaterialButton = rootView.findViewById(R.id.btn_overlay)
    @JvmField val btnStorage: MaterialButton = rootView.findViewById(R.id.btn_storage)
    @JvmField val btnGeo: MaterialButton = rootView.findViewById(R.id.btn_geo)
    /**
     * Unlike the Material widgets above, these two are a plain TextView and a LinearLayout, so the
     * tags in the layout must match those classes.
     */
    @JvmField val tvStorageHint: TextView = rootView.findViewById(R.id.tv_storage_hint)
    @JvmField val itemNotif: LinearLayout = rootView.findViewById(R.id.item_notif)
    @JvmField val btnContinue: MaterialButton = rootView.findViewById(R.id.btn_continue)
    @JvmField val btnRestore: MaterialButton = rootView.findViewById(R.id.btn_restore)

    override fun getRoot(): ScrollView = rootView

    companion object {
        @JvmStatic fun inflate(inflater: LayoutInflater): FragmentSetupBinding = inflate(inflater, null, false)

        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSetupBinding {
            // The inflater never attaches the view itself; the parent only supplies layout
            // parameters, and attaching happens on the next line when it is asked for.
            val root = inflater.inflate(R.layout.fragment_setup, parent, false)
            // With a null parent, attachToParent = true is ignored.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * bind accepts only the layout's ScrollView root; any other view throws ClassCastException
         * before any lookup runs.
         */
        @JvmStatic fun bind(view: View): FragmentSetupBinding = FragmentSetupBinding(view as ScrollView)
    }
}
