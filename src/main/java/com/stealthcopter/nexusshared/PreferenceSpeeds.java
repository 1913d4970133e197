/*
 * Dialog preference choosing a minimum and a maximum speed, each from 0 to 60 on its own bar, plus
 * a single-speed flag. The three values are persisted together as one string such as
 * "20;40;false". onSetInitialValue parses that string into three fields. The two SeekBars and the
 * CheckBox edit the fields while keeping the minimum no higher than the maximum, and
 * onDialogClosed either persists the joined string or reloads the fields on cancel.
 */
package com.stealthcopter.nexusshared;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import com.stealthcopter.nexusrevamped.R;

public class PreferenceSpeeds extends DialogPreference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * These defaults match the values onSetInitialValue falls back to.
	 */
	private int minSpeed = 20;
	private int maxSpeed = 40;
	private boolean singleSpeed = false;
	private CheckBox singleSpeedCheckBox;

	private Context context;

	private SeekBar minSpeedSeekBar;
	private SeekBar maxSpeedSeekBar;

	public PreferenceSpeeds(Context context) {
		this(context, null);
	}

	public PreferenceSpeeds(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setWidgetLayoutResource(R.layout.preference_color);
	}

	public PreferenceSpeeds(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setWidgetLayoutResource(R.layout.preference_color);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
	}

	@Override
	protected View onCreateDialogView()
	{
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(6, 6, 6, 6);

		TextView t = new TextView(context);
		t.setText(context.getString(R.string.max_speed));
		mainLayout.addView(t, param);

		maxSpeedSeekBar = new SeekBar(context);
		maxSpeedSeekBar.setId(2);
		// Progress is set before the listener is attached, so no callback runs. The maximum of 60
		// is applied afterwards, so a larger stored value ends at 60.
		maxSpeedSeekBar.setProgress(maxSpeed);
		maxSpeedSeekBar.setMax(60);
		maxSpeedSeekBar.setOnSeekBarChangeListener(this);
		mainLayout.addView(maxSpeedSeekBar, param);

		t = new TextView(context);
		t.setText(context.getString(R.string.min_speed));
		mainLayout.addView(t, param);

		minSpeedSeekBar = new SeekBar(context);
		minSpeedSeekBar.setId(1);
		minSpeedSeekBar.setProgress(minSpeed);
		minSpeedSeekBar.setMax(60);
		minSpeedSeekBar.setOnSeekBarChangeListener(this);
		mainLayout.addView(minSpeedSeekBar,param);
		// In single-speed mode the minimum bar is disabled and follows the maximum bar.
		minSpeedSeekBar.setEnabled(!singleSpeed);

		singleSpeedCheckBox = new CheckBox(context);
		singleSpeedCheckBox.setId(3);
		singleSpeedCheckBox.setText(context.getString(R.string.single_speed));
		singleSpeedCheckBox.setChecked(singleSpeed);
		singleSpeedCheckBox.setOnClickListener(this);
		mainLayout.addView(singleSpeedCheckBox,param);

		return mainLayout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		if (positiveResult)
		{
			// The field order must match the indexes onSetInitialValue reads: 0 is the minimum, 1
			// the maximum, 2 the flag.
			String newSpeeds = minSpeed + ";" + maxSpeed + ";" + singleSpeed;

			if (callChangeListener(newSpeeds))
			{
				// Dependents are notified only when the new value changes whether they should be
				// disabled.
				boolean wasBlocking = shouldDisableDependents();
				persistString(newSpeeds);
				boolean isBlocking = shouldDisableDependents();

				if (isBlocking != wasBlocking)
				{
					notifyDependencyChange(isBlocking);

				}
			}
		}
		else
		{
			// Reloads the persisted string, discarding changes made in the dialog.
			onSetInitialValue(true, null);
		}
	}

	/**
	 * Moving one bar can move the other, which runs this method again for it. For example, with a
	 * maximum of 40, dragging the minimum to 45 sets the maximum bar to 45, and its callback sets
	 * maxSpeed to 45.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		try
		{
			switch (seekBar.getId())
			{
				case 1:
					minSpeed = progress;
					if (minSpeed > maxSpeed)
					{
						maxSpeedSeekBar.setProgress(progress);
					}
					break;
				case 2:
					maxSpeed = progress;
					if (singleSpeed || minSpeed > maxSpeed)
					{
						minSpeedSeekBar.setProgress(progress);
					}
					break;
				default:
			}
		}
		catch (NullPointerException e) { }
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		Integer tmp = (Integer) defaultValue;

		// The restore fallback "20;40" has only two fields, so reading index 2 throws and all
		// three values reset to their defaults. A non-restore default becomes a single number such
		// as "30", so index 1 throws and the same reset happens.
		String speeds = restoreValue ? getPersistedString("20;40") : String.valueOf(tmp);

		String[] speedArray = speeds.split(";");

		try
		{
			minSpeed = Integer.valueOf(speedArray[0]);
			maxSpeed = Integer.valueOf(speedArray[1]);
			singleSpeed = Boolean.parseBoolean(speedArray[2]);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			minSpeed = 20;
			maxSpeed = 40;
			singleSpeed = false;
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	/**
	 * Checking the box disables the minimum bar and moves it to the maximum, whose callback sets
	 * minSpeed equal to maxSpeed. Unchecking re-enables the bar but keeps its value.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case 3:
				singleSpeed = singleSpeedCheckBox.isChecked();
				minSpeedSeekBar.setEnabled(!singleSpeed);
				if(singleSpeed){
					minSpeedSeekBar.setProgress(maxSpeed);
				}
				break;
			default:
		}
	}

}
