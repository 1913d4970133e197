/*
 * Color-choosing preference that shows the saved color as a swatch in its row and edits it in a
 * custom dialog. showDialog builds its own Dialog around the view from onCreateDialogView, which
 * holds a ColorPickerView, an optional alpha SeekBar and Ok/Cancel buttons. selectedColor is the
 * shared working value: onSetInitialValue loads it, applyColor (also run by the alpha bar)
 * rewrites it while the dialog is open, and onDialogClosed either persists it as a decimal string
 * and refreshes the swatch or restores the copy taken in colorBeforeDialog when the dialog opened.
 */
package com.stealthcopter.nexusshared;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferenceColorPicker extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Created anew each time the dialog view is built; onDialogClosed reads the chosen color from
	 * it.
	 */
	ColorPickerView colorPicker;
	/**
	 * Working ARGB value. A value of 0 is treated as unset when the dialog opens and replaced by
	 * white.
	 */
	int selectedColor;
	/**
	 * Snapshot of selectedColor taken as the dialog view is built, restored when the dialog is
	 * cancelled.
	 */
	private int colorBeforeDialog;
	private TextView colorPreview;

	private Dialog dialog;
	private SeekBar alphaSeekBar;

	/**
	 * When false, alphaSeekBar is never created and every color this class stores is forced to
	 * alpha 0xff.
	 */
	private boolean showAlpha = false;
    private String dialogTitle = "Dialog Title";
    private String negativeButtonText = "Cancel";
    private String positiveButtonText = "Ok";

	private int borderThemeColor = Color.DKGRAY;
	private String transparencyText = "Transparency";

	public PreferenceColorPicker(Context context) {
		this(context, null);
	}

	public PreferenceColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public PreferenceColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Standard attributes are read through a TypedArray whose indexes 0 to 2 follow the order of
	 * the requested array. The title takes the attribute as it is, while the button texts keep
	 * their defaults when the attribute is missing. Custom attributes are read with a null
	 * namespace, so they are matched by their unprefixed names.
	 */
	private void readAttributes(Context context, AttributeSet attrs)
	{
		if(attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.dialogTitle, android.R.attr.negativeButtonText,
							android.R.attr.positiveButtonText });
			dialogTitle = a.getString(0);
			negativeButtonText = a.getString(1) == null ? negativeButtonText : a.getString(1);
			positiveButtonText = a.getString(2) == null ? positiveButtonText : a.getString(2);
			a.recycle();
			showAlpha = attrs.getAttributeBooleanValue(null, "showAlpha", showAlpha);
			transparencyText = attrs.getAttributeValue(null, "transparencyText");
			if(transparencyText == null) transparencyText = "Transparency";
			borderThemeColor = attrs.getAttributeIntValue(null, "borderThemeColor", borderThemeColor);
		}
	}

	// Update current color swatch when color is changed
	private void updatePreview(int color)
	{
		if (colorPreview != null)
		{
			colorPreview.setBackgroundColor(color);
			colorPreview.setTextColor(ColorPickerView.getContrastColor(color));
			// The blank text gives the wrap_content swatch a visible width so its background color
			// shows.
			colorPreview.setText("         ");
		}
	}

	/**
	 * Keeps the red, green and blue of the given color and takes alpha from the alpha bar when it
	 * is shown, or 0xff otherwise. For example, 0x80FF0000 with showAlpha false becomes
	 * 0xFFFF0000. With showAlpha true the dialog view must already exist, because alphaSeekBar is
	 * created there.
	 */
	public final void applyColor(int color)
	{
		if (showAlpha)
		{
			selectedColor = Color.argb(alphaSeekBar.getProgress(), Color.red(color),
					Color.green(color), Color.blue(color));
		}
		else
		{
			selectedColor = Color.argb(0xff, Color.red(color), Color.green(color),
					Color.blue(color));
		}
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		// The widget frame is cleared on every bind so a rebound row gets exactly one swatch, and
		// colorPreview always points at the newest one.
		LinearLayout topLayout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
		topLayout.removeAllViews();

		colorPreview = new TextView(getContext());
		int width = LayoutParams.WRAP_CONTENT;
		int height = LayoutParams.WRAP_CONTENT;
		LayoutParams l = new LayoutParams(width, height);
		l.setMargins(0, 0, 6, 0);

		colorPreview.setLayoutParams(l);
		colorPreview.setPadding(5, 5, 5, 5);
		colorPreview.setGravity(Gravity.CENTER_VERTICAL);
		colorPreview.setFocusable(false);
		colorPreview.setClickable(false);
		topLayout.addView(colorPreview);
		updatePreview(selectedColor);

	}

	@Override
	protected View onCreateDialogView()
	{
		// Fall back to white when no initial color was set
		if (selectedColor == 0)
		    selectedColor = Color.WHITE;
		// The snapshot is taken after the white fallback, so a cancel restores white rather than
		// 0.
		colorBeforeDialog = selectedColor;

		Context c = getContext();
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout mainLayout = new LinearLayout(c);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(param);
		mainLayout.setPadding(6, 6, 6, 6);
		LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		subLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		colorPicker = new ColorPickerView(c, this);
		colorPicker.setThemeBorderColor(borderThemeColor);

		// The picker, the transparency label and the button row share this LayoutParams object, so
		// the topMargin set on it further down also applies to the views that were added with it
		// earlier.
		LinearLayout.LayoutParams aj = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mainLayout.addView(colorPicker, aj);

		if (showAlpha)
		{
			TextView t = new TextView(c);
            t.setText(transparencyText);
			mainLayout.addView(t, aj);

			alphaSeekBar = new SeekBar(c);
			// onProgressChanged uses id 1 to recognise this bar.
			alphaSeekBar.setId(1);
			alphaSeekBar.setOnSeekBarChangeListener(this);
			mainLayout.addView(alphaSeekBar, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The maximum is set before the progress so that an alpha above the default maximum,
			// such as 255, is not clamped. A maximum of 0xff lets progress map directly onto the
			// alpha byte.
			alphaSeekBar.setMax(0xff);
			alphaSeekBar.setProgress(Color.alpha(selectedColor));
		}
		else
		{
			colorPicker.setAlpha(0xff);
		}
		colorPicker.setColor(selectedColor);
		colorPicker.setEnabled(true);
		colorPicker.setAlpha(Color.alpha(selectedColor));

		// Ok and cancel buttons in a horizontal layout
		LinearLayout buttonLayout = new LinearLayout(c);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		aj.topMargin = 5;
		buttonLayout.setLayoutParams(aj);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1.0F;
		params.setMargins(4, 4, 4, 4);

		Button okButton = new Button(c);
		okButton.setText(positiveButtonText);
		okButton.setLayoutParams(params);
		// Both click listeners are given this preference.
		okButton.setOnClickListener(new PositiveClickListener(this));
		buttonLayout.addView(okButton);

		Button cancelButton = new Button(c);
		cancelButton.setText(negativeButtonText);
		cancelButton.setLayoutParams(params);
		cancelButton.setOnClickListener(new NegativeClickListener(this));
		buttonLayout.addView(cancelButton);
		mainLayout.addView(buttonLayout);

		// check screen height and if small wrap the view in a scroller
		View returnLayout;

		DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int deviceHeight = displayMetrics.heightPixels;

		// Screens shorter than 500 pixels get the layout inside a ScrollView, so the buttons can
		// still be reached.
		if(deviceHeight < 500)
		{
			ScrollView scroller = new ScrollView(c);
			scroller.addView(mainLayout);
			returnLayout = scroller;
		}
		else
		{
			returnLayout = mainLayout;
		}

		return returnLayout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		if (positiveResult)
		{
			// The value is boxed because callChangeListener takes an Object. The listener sees the
			// picker's color before the alpha from the bar is merged in.
			Integer color = new Integer(colorPicker.getColor());
			if (callChangeListener(color))
			{
				int c = color.intValue();
				// The same alpha merge as applyColor, so the stored color is opaque unless the
				// alpha bar is shown.
				selectedColor = showAlpha ? Color.argb(alphaSeekBar.getProgress(), Color.red(c), Color.green(c), Color.blue(c)) : Color.argb(0xff, Color.red(c), Color.green(c), Color.blue(c));

				updatePreview(selectedColor);
				boolean wasBlocking = shouldDisableDependents();
				// Stored as a signed decimal string. For example, opaque white 0xFFFFFFFF is the
				// int -1 and is stored as "-1", which onSetInitialValue reads back with parseInt.
				persistString(selectedColor + "");
				boolean isBlocking = shouldDisableDependents();
				// Dependent preferences are notified only when the persisted value flips their
				// disabled state.
				if (isBlocking != wasBlocking)
				{
					notifyDependencyChange(isBlocking);
				}
			}
		}
		else
		{
			// Cancelling discards any changes applyColor made while the dialog was open.
			selectedColor = colorBeforeDialog;
		}
		
		// dialog is set by showDialog, so it is null if the dialog was never shown through this
		// class.
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}

	/**
	 * Any progress change passes the new alpha to the picker. Only user drags also fold it into
	 * selectedColor through applyColor, which reads the bar's current progress.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		switch (seekBar.getId())
		{
			case 1:
				colorPicker.setAlpha(progress);
				if (fromUser)
				{
					applyColor(selectedColor);
					colorPicker.setAlpha(progress);
				}
				break;
			default:
		}
	}

	/**
	 * The restore path parses the persisted decimal string, using the current selectedColor as the
	 * fallback string. Otherwise the default is expected to be a color string for
	 * Color.parseColor, such as "#FF0000". Any exception, including a malformed string or a
	 * default that is not a String, leaves the color white.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		try
		{
			String defaultColorString = (String) defaultValue;
			selectedColor = restoreValue ? Integer.parseInt(getPersistedString(selectedColor + "")) : Color.parseColor(defaultColorString);
		}
		catch (Exception e)
		{
			selectedColor = Color.WHITE;
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	/**
	 * These setters fill this class's own fields, which showDialog and onCreateDialogView read, so
	 * a new text takes effect the next time the dialog opens. Resource ids are resolved to strings
	 * at once.
	 */
	@Override
	public void setDialogTitle(int dialogTitleResId)
	{
		this.dialogTitle = this.getContext().getString(dialogTitleResId);
	}

	@Override
	public void setDialogTitle(CharSequence dialogTitle)
	{
		this.dialogTitle = (String) dialogTitle;
	}

	@Override
	public void setNegativeButtonText(CharSequence negativeButtonText)
	{
		this.negativeButtonText = (String) negativeButtonText;
	}

	@Override
	public void setNegativeButtonText(int negativeButtonTextResId)
	{
		this.negativeButtonText = this.getContext().getString(negativeButtonTextResId);
	}

	@Override
	public void setPositiveButtonText(CharSequence positiveButtonText)
	{
		this.positiveButtonText = (String) positiveButtonText;
	}

	@Override
	public void setPositiveButtonText(int positiveButtonTextResId)
	{
		this.positiveButtonText = this.getContext().getString(positiveButtonTextResId);
	}

	/**
	 * Builds a plain Dialog instead of using the base class's builder, and does not use the saved
	 * state. The window asks for dithering and a 32-bit RGBA format. Registering this preference
	 * as the dismiss listener passes dismissal to DialogPreference's onDismiss handling.
	 */
	@Override
	protected void showDialog(Bundle state)
	{
		Context context = this.getContext();
		dialog = new Dialog(context);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER,
				WindowManager.LayoutParams.FLAG_DITHER);
		dialog.getWindow().setFormat(PixelFormat.RGBA_8888);
		dialog.setContentView(onCreateDialogView());
		dialog.setTitle(dialogTitle);
		dialog.setOnDismissListener(this);
		dialog.show();
	}
}
