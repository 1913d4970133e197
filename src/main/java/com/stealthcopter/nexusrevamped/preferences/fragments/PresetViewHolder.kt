/*
 * Fills one recycled theme row and sends its taps back through `onThemeClicked` as CLICK for the
 * row and DELETE for the delete button. Because rows are reused, each bind resets the icon's
 * visibility, its tint and any pending image load before applying the new theme. Custom themes
 * with a saved background file show that file through Picasso instead of a resource image.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.stealthcopter.nexusrevamped.databinding.ItemPresetBinding
import com.stealthcopter.nexusrevamped.settings.ThemeAction
import com.stealthcopter.nexusrevamped.settings.ThemeItem
import com.stealthcopter.nexusrevamped.settings.getBackgroundImage

class PresetViewHolder(
    private val binding: ItemPresetBinding,
    private val onThemeClicked: (ThemeItem, action: ThemeAction) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(theme: ThemeItem) {
        // A custom row's pending image load must not land on the theme bound now.
        Picasso.with(binding.icon.context).cancelRequest(binding.icon)
        binding.name.text = theme.title
        // This can be overridden below when a custom theme has a background file.
        binding.icon.visibility = if (theme.image != null) View.VISIBLE else View.GONE
        // Clears any tint so the image shows in its own colours.
        binding.icon.imageTintList = null
        // INVISIBLE keeps the button's space in the layout, so preset and custom rows line up the
        // same.
        binding.deleteButton.visibility = if (theme.isCustom) View.VISIBLE else View.INVISIBLE

        theme.image?.let { binding.icon.setImageResource(it) }

        binding.root.setOnClickListener {
            onThemeClicked(theme, ThemeAction.CLICK)
        }

        binding.deleteButton.setOnClickListener {
            onThemeClicked(theme, ThemeAction.DELETE)
        }

        if (theme.isCustom) {
            // When the file exists, the Picasso load replaces whatever resource icon was set above
            // once it finishes.
            val imageFile = getBackgroundImage(theme.customId)
            if (imageFile.exists()) {
                binding.icon.visibility = View.VISIBLE

                Picasso.with(binding.icon.context)
                    .load(imageFile)
                    .into(binding.icon)
            }
        }
    }
}
