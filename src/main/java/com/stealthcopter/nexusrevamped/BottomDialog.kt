/*
 * Builds a Material bottom sheet from an inflated layout binding. The title and message are set in
 * init, then chainable methods fill in up to three buttons, checkbox rows and section headers.
 * Each setter returns the dialog itself, and any text that is null or empty hides its view instead
 * of showing a blank one.
 */
package com.stealthcopter.nexusrevamped

import android.content.Context
import android.os.Build
import android.view.WindowManager
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.stealthcopter.nexusrevamped.databinding.DialogBottomSheetBinding

class BottomDialog(
    context: Context,
    title: String? = null,
    message: String? = null
) : BottomSheetDialog(context) {

    /**
     * Inflated at construction before the init block runs, so the setters called from init can
     * already reach its views.
     */
    val binding: DialogBottomSheetBinding = DialogBottomSheetBinding.inflate(layoutInflater)

    init {
        setTitle(title)
        setMessage(message)
        setContentView(binding.root)
    }

    private fun setButton(
        button: MaterialButton,
        text: String?,
        shouldDismiss: Boolean = true,
        clickAction: (() -> Unit)? = null
    ) = apply {
        button.text = text
        button.isVisible = isNotNullOrEmpty(text)
        // The action runs before the optional dismiss; passing shouldDismiss as false keeps the
        // sheet open after the click.
        button.setOnClickListener {
            clickAction?.invoke()
            if (shouldDismiss) dismiss()
        }
    }

    fun addCheckboxSetting(
        text: String,
        isChecked: Boolean,
        clickAction: ((Boolean) -> Unit)
    ) = apply {
        val cb = MaterialCheckBox(context)
        cb.text = text
        cb.isChecked = isChecked
        // The listener ignores its state argument and reads cb.isChecked, so the caller receives a
        // plain checked boolean on each change.
        cb.addOnCheckedStateChangedListener { _, _ ->
            clickAction.invoke(cb.isChecked)
        }
        binding.settingsHolder.addView(cb)
    }

    fun addSection(title: String) = apply {
        val section = TextView(context)
        section.text = title
        // The setTextAppearance overload without a context exists from API 23 (M); older devices
        // need the deprecated overload that takes a context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            section.setTextAppearance(R.style.TextAppearance_AppCompat_Subhead)
        } else {
            section.setTextAppearance(
                context,
                R.style.TextAppearance_AppCompat_Subhead
            )
        }
        val padding =
            context.resources.getDimensionPixelSize(R.dimen.vsmall_padding)
        // Padding is only vertical, so consecutive sections get a gap above and below each header.
        section.setPadding(0, padding, 0, padding)
        binding.settingsHolder.addView(section)
    }

    fun setMessage(message: String?): BottomDialog {
        binding.message.text = message
        binding.message.isVisible = isNotNullOrEmpty(message)
        return this
    }

    fun setNegative(
        text: String,
        shouldDismiss: Boolean = true,
        clickAction: (() -> Unit)? = null
    ) = setButton(binding.btnNegative, text, shouldDismiss, clickAction)

    fun setNeutral(
        text: String,
        shouldDismiss: Boolean = true,
        clickAction: (() -> Unit)? = null
    ) = setButton(binding.btnNeutral, text, shouldDismiss, clickAction)

    fun setPositive(
        text: String,
        shouldDismiss: Boolean = true,
        clickAction: (() -> Unit)? = null
    ) = setButton(binding.btnPositive, text, shouldDismiss, clickAction)

    fun setTitle(title: String?): BottomDialog {
        binding.title.text = title
        binding.title.isVisible = isNotNullOrEmpty(title)
        return this
    }

    companion object {
        /**
         * JvmStatic lets Java callers invoke this as a static method on BottomDialog.
         */
        @JvmStatic
        fun setLayoutInDisplayCutoutMode(
            params: WindowManager.LayoutParams,
            layoutInDisplayCutoutMode: Int,
        ) {
            params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
        }
    }
}

private fun isNotNullOrEmpty(str: String?): Boolean {
    return !str.isNullOrEmpty()
}
