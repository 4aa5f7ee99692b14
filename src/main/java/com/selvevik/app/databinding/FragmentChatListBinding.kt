// View binding for res/layout/fragment_chat_list.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.selvevik.app.R

/**
 * Binds the chat list layout's search input, recycler and fab_scan button, each found by id once
 * when the binding is built from the FrameLayout root.
 */
class FragmentChatListBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    @JvmField val searchInput: EditText = rootView.findViewById(R.id.search_input)
    @JvmField val recycler: RecyclerView = rootView.findViewById(R.id.recycler)
    @JvmField val fabScan: FloatingActionButton = rootView.findViewById(R.id.fab_scan)

    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * Delegates to the three-argument inflate with a null parent, so the view is created
         * without layout params from a parent.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater): FragmentChatListBinding = inflate(inflater, null, false)

        /**
         * Inflates unattached so the returned view is the layout's root, then adds it to parent
         * only when attachToParent is true and parent is not null.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentChatListBinding {
            val root = inflater.inflate(R.layout.fragment_chat_list, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Throws ClassCastException if the view is not a FrameLayout.
         */
        @JvmStatic fun bind(view: View): FragmentChatListBinding = FragmentChatListBinding(view as FrameLayout)
    }
}
