// View binding for res/layout/activity_main.xml, in the form the Android Gradle plugin generates.
package com.selvevik.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.selvevik.app.R

/**
 * Binds the main layout's toolbar and its fragment_container FrameLayout, both looked up by id
 * once when the binding is built from the LinearLayout root.
 */
class ActivityMainBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    @JvmField val toolbar: MaterialToolbar = rootView.findViewById(R.id.toolbar)
    @JvmField val fragmentContainer: FrameLayout = rootView.findViewById(R.id.fragment_container)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic fun inflate(inflater: LayoutInflater): ActivityMainBinding = inflate(inflater, null, false)

        /**
         * Inflating with attach false returns the layout's root itself. It is added to parent only
         * when attachToParent is true and parent is not null.
         */
        @JvmStatic fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The view must be a LinearLayout, or the cast throws ClassCastException.
         */
        @JvmStatic fun bind(view: View): ActivityMainBinding = ActivityMainBinding(view as LinearLayout)
    }
}
