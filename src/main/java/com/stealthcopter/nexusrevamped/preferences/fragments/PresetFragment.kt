/*
 * Shows the built-in and saved custom themes in a list, with tab index 0 for presets and any other
 * index for custom themes. Tapping a row applies the theme to the settings and closes the host
 * activity; deleting a custom row removes it and rebuilds the custom list. The save button asks
 * for a name, stores the current preferences as a new custom theme, then switches to the custom
 * tab. `binding` is set in `onCreateView`, and every method that touches it depends on that having
 * run first. The `ImageView` extension runs an action once, after the next layout pass.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.stealthcopter.nexusrevamped.R
import com.stealthcopter.nexusrevamped.databinding.DialogRenameBinding
import com.stealthcopter.nexusrevamped.databinding.FragmentPresetBinding
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.settings.ThemeAction
import com.stealthcopter.nexusrevamped.settings.deleteTheme
import com.stealthcopter.nexusrevamped.settings.loadCustomThemes
import com.stealthcopter.nexusrevamped.settings.loadPresetThemes
import com.stealthcopter.nexusrevamped.settings.loadTheme
import com.stealthcopter.nexusrevamped.settings.saveTheme
import com.stealthcopter.nexusrevamped.ui.TabLayoutListener
import timber.log.Timber

class PresetFragment : Fragment() {
    private lateinit var binding: FragmentPresetBinding

    private val settings = Settings()

    /**
     * Builds a new adapter on every call, replacing the previous list, so reloading is just
     * calling this again with the wanted tab index.
     */
    private fun loadThemes(tab: Int) {
        val themes = if (tab == 0) {
            loadPresetThemes()
        } else {
            loadCustomThemes()
        }
        binding.presetRecyclerView.adapter = PresetAdapter(themes) { theme, action ->
            when (action) {
                ThemeAction.CLICK -> {
                    // Both flags are checked on their own, and each branch uses `!!`, so a preset
                    // item must carry `presetValue` and a custom item must carry `customId`.
                    if (theme.isPreset) {
                        settings.applyPreset(theme.presetValue!!)
                        activity?.finish()
                    }
                    if (theme.isCustom) {
                        // Copies the stored custom theme with this id into the shared preferences
                        // held by `settings`.
                        loadTheme(settings.prefs, theme.customId!!)
                        activity?.finish()
                    }
                }
                ThemeAction.DELETE -> {
                    deleteTheme(theme.customId!!)
                    // The delete button is shown only on custom rows, so the custom list is
                    // rebuilt to drop the removed entry.
                    loadThemes(1)
                }
            }
        }
    }

    private fun saveCurrentTheme(context: Context) {
        // The dialog's own binding is kept in the closure so the typed name can be read when the
        // positive button fires; an empty name is passed on as it is.
        val dialogBinding = DialogRenameBinding.inflate(layoutInflater)
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.save_new_theme_title)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.save_theme) { dialog, _ ->
                saveTheme(settings.prefs, dialogBinding.renameEditText.text.toString())
                // Show the custom tab and reload its list so the newly saved theme shows up.
                binding.presetTabs.getTabAt(1)?.select()
                loadThemes(1)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // `attachToParent` is false because the fragment manager adds the returned root view
        // itself.
        binding = FragmentPresetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All setup is skipped while the fragment has no activity; `it` is that activity, used as
        // the context for the divider, the tab listener and the dialog.
        activity?.let {
            binding.presetRecyclerView.layoutManager = LinearLayoutManager(context)
            binding.presetRecyclerView.addItemDecoration(
                MaterialDividerItemDecoration(
                    it,
                    LinearLayoutManager.VERTICAL
                )
            )

            // Presets load first, matching tab index 0.
            loadThemes(0)

            // `this::loadThemes` fits the listener's `(Int) -> Unit` callback, so a tab change
            // rebuilds the list by index.
            binding.presetTabs.addOnTabSelectedListener(
                TabLayoutListener(
                    it,
                    binding.presetTabs,
                    this::loadThemes
                )
            )

            binding.saveNewThemeFAB.setOnClickListener { _ -> saveCurrentTheme(it) }
        }
    }
}

/**
 * A warning is logged for a view that is not visible, but the listener is still registered. The
 * action runs on the first global layout after this call.
 */
fun ImageView.onImageViewLaidOut(action: () -> Unit) {
    if (visibility != View.VISIBLE) {
        Timber.w("Imageview viewTreeObserver on a non-visible view")
    }
    viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener is removed before the action runs, so the action fires only once, even
            // if it causes another layout.
            viewTreeObserver?.removeOnGlobalLayoutListener(this)
            action()
        }
    })
}
