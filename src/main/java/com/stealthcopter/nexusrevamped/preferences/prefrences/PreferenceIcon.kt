package com.stealthcopter.nexusrevamped.preferences.prefrences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.squareup.picasso.Picasso
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.preferences.fragments.onImageViewLaidOut

import java.io.File

/**
 * Stores a file path or colour list until a view is bound, because the view may not exist yet when
 * a setter is called.
 */
class PreferenceIcon(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    private var imageView: ImageView? = null

    private var filePath: String? = null // Stored so it can be applied once bound to viewholder
    private var colors: List<Int>? = null // Stored so it can be applied once bound to viewholder
    private var holderView: View? = null // Container for image view

    init {
        widgetLayoutResource = R.layout.widget_image
    }

    /**
     * After this, the next bind hides the holder because no state remains.
     */
    fun clear() {
        filePath = null
        colors = null
        imageView?.setImageDrawable(null)
        holderView?.visibility = View.GONE
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The cast throws if the widget layout has no ImageView with this id.
        imageView = holder.findViewById(R.id.imageView) as ImageView
        holderView = holder.findViewById(R.id.holderView)

        // Initialise the image view after the view hierarchy has been measured
        // This is so that the image view height is correctly set to that of the parent container
        imageView?.onImageViewLaidOut {
            // If both are set, both run, with the colours applied after the file load starts.
            if (filePath != null) setImageFromPath(filePath!!)
            if (colors != null) setImageColors(colors!!)
            if (filePath == null && colors == null) {
                holderView?.visibility = View.GONE
            }
        }
    }

    /**
     * This is used to restore the state of a colour image view using a list of colors
     *
     */
    fun setImageColors(colors: List<Int>) {

        // Store state for bindViewHolder()
        this.colors = colors

        // Show the image view
        holderView?.visibility = View.VISIBLE

        // Draw the provided colours into the image
        imageView?.let { createWidgetColors(it, colors) }

    }

    /**
     * This is used to restore the state of a image view using a file path
     *
     */
    fun setImageFromPath(filePath: String) {
        // Store state for bindViewHolder()
        this.filePath = filePath

        // Set the image to that of the provided image path
        if (imageView != null) {
            // The path is relative to the app's files directory. Before binding, the path is only
            // stored and is loaded at bind time.
            Picasso.with(context).load(File(context.filesDir, filePath)).into(imageView)
        }

        holderView?.visibility = View.VISIBLE
    }

}
