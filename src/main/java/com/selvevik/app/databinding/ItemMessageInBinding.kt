// View binding for res/layout/item_message_in.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.selvevik.app.R

/**
 * Binds an incoming message row: a FrameLayout root holding text and time, both fetched once when
 * the binding is made.
 */
class ItemMessageInBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    @JvmField val text: TextView = rootView.findViewById(R.id.text)
    @JvmField val time: TextView = rootView.findViewById(R.id.time)

    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * With no parent, LayoutInflater drops the root's layout_* attributes; a list row keeps
         * them only through the three-argument form.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): ItemMessageInBinding = inflate(inflater, null, false)

        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemMessageInBinding {
            val root = inflater.inflate(R.layout.item_message_in, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * A view whose root is not a FrameLayout throws ClassCastException.
         */
        @JvmStatic fun bind(view: View): ItemMessageInBinding = ItemMessageInBinding(view as FrameLayout)
    }
}
