// View binding for res/layout/item_chat.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.selvevik.app.R

/**
 * Binds one chat row; its four text views are fetched once here, so a row that RecyclerView reuses
 * keeps the same view references.
 */
class ItemChatBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    @JvmField val tvName: TextView = rootView.findViewById(R.id.tv_name)
    @JvmField val tvLastMessage: TextView = rootView.findViewById(R.id.tv_last_message)
    @JvmField val tvTime: TextView = rootView.findViewById(R.id.tv_time)
    @JvmField val tvUnread: TextView = rootView.findViewById(R.id.tv_unread)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic fun inflate(inflater: LayoutInflater): ItemChatBinding = inflate(inflater, null, false)

        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemChatBinding {
            // ChatListAdapter calls this form with its RecyclerView as parent and false, so the
            // row gets its layout parameters but is left for RecyclerView to add.
            val root = inflater.inflate(R.layout.item_chat, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The row's root must be a LinearLayout.
         */
        @JvmStatic fun bind(view: View): ItemChatBinding = ItemChatBinding(view as LinearLayout)
    }
}
