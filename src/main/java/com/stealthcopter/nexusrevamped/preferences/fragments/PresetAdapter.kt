/*
 * Binds a fixed list of ThemeItem entries to RecyclerView rows built from the item_preset layout.
 * Every view holder receives the same callback, which is invoked with a ThemeItem and a
 * ThemeAction.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.stealthcopter.nexusrevamped.databinding.ItemPresetBinding
import com.stealthcopter.nexusrevamped.settings.ThemeAction
import com.stealthcopter.nexusrevamped.settings.ThemeItem

class PresetAdapter(
        private val items: List<ThemeItem>,
        private val onThemeClicked: (ThemeItem, ThemeAction) -> Unit)
    : RecyclerView.Adapter<PresetViewHolder>() {

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        // The position is used directly as an index, so the list must not change without the
        // adapter being notified.
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
        val binding = ItemPresetBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PresetViewHolder(binding, onThemeClicked)
    }
}
