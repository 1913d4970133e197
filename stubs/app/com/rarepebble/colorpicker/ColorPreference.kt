// Stand-in for com.rarepebble:colorpicker's ColorPreference, which is not served here. It stores
// an int colour (its default from the XML, as "#AARRGGBB") and picks a new one in a small dialog of
// red, green and blue sliders over a swatch; OK hands the colour to the change listener and, when
// accepted, stores it.
package com.rarepebble.colorpicker

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.preference.DialogPreference
import androidx.preference.PreferenceFragmentCompat

class ColorPreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs) {

    var color = Color.BLACK
        private set

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? =
        a.getString(index)?.let { Color.parseColor(it) }

    override fun onSetInitialValue(defaultValue: Any?) {
        color = getPersistedInt(defaultValue as? Int ?: color)
    }

    fun showDialog(fragment: PreferenceFragmentCompat, requestCode: Int) {
        val context = fragment.requireContext()
        val swatch = View(context)
        val sliders = listOf(Color.red(color), Color.green(color), Color.blue(color)).map { value ->
            SeekBar(context).apply {
                max = 255
                progress = value
            }
        }
        fun chosen() = Color.rgb(sliders[0].progress, sliders[1].progress, sliders[2].progress)
        swatch.setBackgroundColor(chosen())
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) =
                swatch.setBackgroundColor(chosen())

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, 96)
        sliders.forEach {
            it.setOnSeekBarChangeListener(listener)
            layout.addView(it)
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newColor = chosen()
                if (callChangeListener(newColor)) {
                    color = newColor
                    persistInt(newColor)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
