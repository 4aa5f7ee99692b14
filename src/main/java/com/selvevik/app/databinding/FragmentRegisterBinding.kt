// View binding for res/layout/fragment_register.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.selvevik.app.R

/**
 * Binds the register layout's nickname field and register button, both looked up by id once in the
 * constructor from the LinearLayout root.
 */
class FragmentRegisterBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    @JvmField val etNickname: EditText = rootView.findViewById(R.id.et_nickname)
    @JvmField val btnRegister: MaterialButton = rootView.findViewById(R.id.btn_register)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Delegates with a null parent and no attaching.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): FragmentRegisterBinding = inflate(inflater, null, false)

        /**
         * The root is inflated unattached, so the binding wraps the layout's own root. It is added
         * to parent only when attachToParent is true and parent is not null.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentRegisterBinding {
            val root = inflater.inflate(R.layout.fragment_register, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Throws ClassCastException if the view is not a LinearLayout.
         */
        @JvmStatic fun bind(view: View): FragmentRegisterBinding = FragmentRegisterBinding(view as LinearLayout)
    }
}
