package com.stealthcopter.nexusrevamped.preferences.prefrences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.preferences.fragments.onImageViewLaidOut
import com.stealthcopter.nexusrevamped.settings.Settings

/**
 * A list preference that stores a background texture or colour list and draws it once its view is
 * bound and laid out.
 */
class PreferenceListIcon(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {

    private var imageView: ImageView? = null

    private var bg: Settings.Companion.Background? = null // Stored so it can be applied once bound to viewholder
    private var colors: List<Int>? = null // Stored so it can be applied once bound to viewholder
    private var holderView: View? = null // Container for image view

    init {
        widgetLayoutResource = R.layout.widget_image
    }

    /**
     * All three are cleared because createWidgetResource may put a tiled texture in the background
     * instead of the image.
     */
    fun clear() {
        bg = null
        colors = null
        holderView?.visibility = View.GONE
        imageView?.setImageDrawable(null)
        imageView?.setImageBitmap(null)
        imageView?.background = null
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        imageView = holder.findViewById(R.id.imageView) as ImageView
        holderView = holder.findViewById(R.id.holderView)

        // Initialise the image view after the view hierarchy has been measured
        // This is so that the image view height is correctly set to that of the parent container
        imageView?.onImageViewLaidOut {
            // If both are set, both run; the colour bitmap then replaces a large texture, but a
            // tiled background stays.
            if (bg != null) setImageResource(bg!!)
            if (colors != null) setImageColors(colors!!)
            if (bg == null && colors == null) {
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
     * This is used to restore the state of an image view using a background texture
     *
     */
    fun setImageResource(bg: Settings.Companion.Background) {

        // Store state for bindViewHolder()
        this.bg = bg

        // Show the image view
        holderView?.visibility = View.VISIBLE

        // Set the image to the texture of the provided background
        imageView?.let { createWidgetResource(it, bg) }

    }

}
