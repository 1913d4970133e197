/*
 * Integer SeekBar preference whose dialog shows an optional message, an optional large value
 * readout, the bar, and left and right labels. The constructor reads limits and labels from XML
 * attributes. onSetInitialValue and onCreateDialogView load currentValue from the persisted
 * string. onProgressChanged persists each new position at once and notifies the change listener,
 * so the stored value follows the bar whether or not the dialog is confirmed.
 */
package com.stealthcopter.nexusshared;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferenceSeekBar extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private Context context;

	private String dialogMessage;
	/**
	 * Holds the android:text reference, later stripped of "@" and parsed as a string resource id.
	 */
	private String labelsResourceId;

	private int defaultValue;
	private int maxValue;
	private int minValue;

	private String leftLabel;
	private String rightLabel;

	private Boolean showValue;
	private TextView messageView;
	private TextView valueView;

	private SeekBar seekBar;

	private int currentValue = 0;

	private boolean allowZero;

	/**
	 * Needs non-null attrs and an android:text string reference whose text contains ";", for
	 * example "Low;High", which gives the two end labels.
	 */
	public PreferenceSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;

		// Get Dialog Message
		final String androidns = "http://schemas.android.com/apk/res/android";
		dialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");

		labelsResourceId = attrs.getAttributeValue(androidns, "text");
		labelsResourceId = labelsResourceId.replace("@", "");
		String labels = context.getString(Integer.valueOf(labelsResourceId));
		String[] splitArray = labels.split(";");

		// Used as the fallback whenever the persisted string is read.
		defaultValue = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
		maxValue = attrs.getAttributeIntValue(androidns, "max", 10);
		minValue = attrs.getAttributeIntValue(androidns, "min", 0);
		// showValue and allowZero are unprefixed custom attributes, read with a null namespace.
		showValue = attrs.getAttributeBooleanValue(null, "showValue", false);
		leftLabel = splitArray[0];
		rightLabel = splitArray[1];
		allowZero = attrs.getAttributeBooleanValue(null, "allowZero", false);
	}

	@Override
	protected void onBindDialogView(View v)
	{
		// The base class runs this after onCreateDialogView, so seekBar exists here; the maximum
		// and position are applied again.
		super.onBindDialogView(v);

		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
	}

	@Override
	protected View onCreateDialogView()
	{
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(6, 6, 6, 6);

		messageView = new TextView(context);
		if (dialogMessage != null)
		{
			messageView.setText(dialogMessage);
		}
		mainLayout.addView(messageView);

		if (showValue)
		{
			valueView = new TextView(context);
			valueView.setGravity(Gravity.CENTER_HORIZONTAL);
			valueView.setTextSize(32);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mainLayout.addView(valueView, params);
		}

		seekBar = new SeekBar(context);
		if (shouldPersist())
		{
			// Re-read on each opening, so the bar starts at the last stored value.
			currentValue = Integer.parseInt(getPersistedString("" + defaultValue));
		}

		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
		// The listener is attached after the initial progress is set, so opening the dialog does
		// not persist anything.
		seekBar.setOnSeekBarChangeListener(this);
		mainLayout.addView(seekBar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Labels
		LinearLayout sub = new LinearLayout(context);
		sub.setOrientation(LinearLayout.HORIZONTAL);
		sub.setPadding(6, 6, 6, 6);

		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(12);
		LinearLayout.LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		tv.setGravity(Gravity.LEFT);
		tv.setText(leftLabel);
		sub.addView(tv, p);

		tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(12);
		p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		tv.setGravity(Gravity.RIGHT);
		tv.setText(rightLabel);
		sub.addView(tv, p);

		mainLayout.addView(sub, p);
		return mainLayout;
	}

	/**
	 * The readout shows the raw position before the zero check. For example, position 0 with
	 * allowZero false displays "0" but stores "1".
	 */
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
	{
		String t = String.valueOf(value);
		if (showValue)
		{
			valueView.setText(t);
		}

		// Make sure it's not going to be < 1
		if(!allowZero && value == 0){
			value = 1;
		}

		// Written on every move, independent of how the dialog is later closed.
		if (shouldPersist())
		{
			persistString("" + value);
		}

		// The listener's result is not checked, since the value has already been persisted.
		callChangeListener(value);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		super.onSetInitialValue(restore, defaultValue);
		// Restoring falls back to 0 when the preference does not persist. Otherwise the supplied
		// default must be an Integer for the cast.
		if (restore)
		{
			if (shouldPersist())
			{
				currentValue = Integer.parseInt(getPersistedString("" + this.defaultValue));
			}
			else
			{
				currentValue = 0;
			}
		}
		else
		{
			currentValue = (Integer) defaultValue;
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

}
