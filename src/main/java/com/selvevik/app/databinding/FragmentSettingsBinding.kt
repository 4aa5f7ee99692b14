// View binding for res/layout/fragment_settings.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.selvevik.app.R

/**
 * Binds the settings layout's ten views: two text views, five buttons, two switches and the
 * location interval field. Each is looked up by id once in the constructor from the ScrollView
 * root, so the layout must contain every id listed.
 */
class FragmentSettingsBinding private constructor(private val rootView: ScrollView) : ViewBinding {
    @JvmField val tvNickname: TextView = rootView.findViewById(R.id.tv_nickname)
    @JvmField val tvPrivateKey: TextView = rootView.findViewById(R.id.tv_private_key)
    @JvmField val btnCopyKey: MaterialButton = rootView.findViewById(R.id.btn_copy_key)
    @JvmField val btnRestoreHere: MaterialButton = rootView.findViewById(R.id.btn_restore_here)
    @JvmField val switchLocation: SwitchMaterial = rootView.findViewById(R.id.switch_location)
    @JvmField val etLocationInterval: EditText = rootView.findViewById(R.id.et_location_interval)
    @JvmField val switchLog: SwitchMaterial = rootView.findViewById(R.id.switch_log)
    @JvmField val btnSaveSettings: MaterialButton = rootView.findViewById(R.id.btn_save_settings)
    @JvmField val btnViewLog: MaterialButton = rootView.findViewById(R.id.btn_view_log)
    @JvmField val btnLogout: MaterialButton = rootView.findViewById(R.id.btn_logout)

    override fun getRoot(): ScrollView = rootView

    companion object {
        /**
         * Delegates to the three-argument inflate with no parent, so the root gets no layout
         * params from a parent.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): FragmentSettingsBinding = inflate(inflater, null, false)

        /**
         * Inflates with attach false so the returned view is the ScrollView root rather than the
         * parent. It then adds that root to parent only when attachToParent is true and parent is
         * not null.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentSettingsBinding {
            val root = inflater.inflate(R.layout.fragment_settings, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The view must be a ScrollView, or the cast throws ClassCastException.
         */
        @JvmStatic fun bind(view: View): FragmentSettingsBinding = FragmentSettingsBinding(view as ScrollView)
    }
}
