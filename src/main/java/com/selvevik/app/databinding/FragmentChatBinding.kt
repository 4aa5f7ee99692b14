// View binding for res/layout/fragment_chat.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.selvevik.app.R

/**
 * Binds the chat layout's recycler, text input and send button, each resolved by id once in the
 * constructor from the LinearLayout root.
 */
class FragmentChatBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    @JvmField val recycler: RecyclerView = rootView.findViewById(R.id.recycler)
    @JvmField val input: EditText = rootView.findViewById(R.id.input)
    @JvmField val btnSend: ImageButton = rootView.findViewById(R.id.btn_send)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Same as the three-argument inflate with no parent and no attaching.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): FragmentChatBinding = inflate(inflater, null, false)

        /**
         * The root is inflated unattached and then added to parent by hand, only when
         * attachToParent is true and parent is not null.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentChatBinding {
            val root = inflater.inflate(R.layout.fragment_chat, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Any view that is not a LinearLayout makes the cast throw ClassCastException.
         */
        @JvmStatic fun bind(view: View): FragmentChatBinding = FragmentChatBinding(view as LinearLayout)
    }
}
