/*
 * Dialog preference that edits two settings: a part scale from 0 to 80 and a speed-scale flag.
 * Both are stored directly under fixed SharedPreferences keys rather than under the preference's
 * own key. onSetInitialValue loads both fields from those keys, the dialog's SeekBar and CheckBox
 * update the fields as they change, and onDialogClosed writes the fields on confirm or reloads
 * them on cancel.
 */
package com.stealthcopter.nexusshared;

import android.content.Context;
import android.content.SharedPreferences;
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

public class PreferenceScale extends DialogPreference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Bar captions taken from the string that the android:text attribute points to.
	 */
	private String leftLabel;
	private String rightLabel;

	/**
	 * Current bar position, also the value written under Setting_Part_Scale.
	 */
	private int partScale = 0;
	private boolean speedScale = false;
	private CheckBox speedCheckBox;

	private Context context;

	private SeekBar scaleSeekBar;

	public PreferenceScale(Context context) {
		this(context, null);
	}

	public PreferenceScale(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		readLabels(context, attrs);
		// Both constructors set the same widget layout for the preference row.
		setWidgetLayoutResource(R.layout.preference_color);
	}

	public PreferenceScale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		readLabels(context, attrs);
		setWidgetLayoutResource(R.layout.preference_color);
	}

	/**
	 * Expects the android:text value in its "@<number>" reference form, strips the "@" and parses
	 * the rest as a string resource id. The string must contain a ";": for example "Small;Large"
	 * gives a left label of "Small" and a right label of "Large".
	 */
	private void readLabels(Context context, AttributeSet attrs)
	{
		if (attrs == null) return;
		final String androidns="http://schemas.android.com/apk/res/android";
		String id = attrs.getAttributeValue(androidns, "text");
		id = id.replace("@","");
		int resId = Integer.valueOf(id);
		String labels = context.getString(resId);
		String[] splitArray = labels.split(";");
		leftLabel = splitArray[0];
		rightLabel = splitArray[1];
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

		scaleSeekBar = new SeekBar(context);
		scaleSeekBar.setId(2);
		// Progress is set before the listener is attached, so loading it does not run
		// onProgressChanged. The maximum is then narrowed to 80, which bounds partScale to 0 to
		// 80.
		scaleSeekBar.setProgress(partScale);
		scaleSeekBar.setOnSeekBarChangeListener(this);
		mainLayout.addView(scaleSeekBar, param);
		scaleSeekBar.setMax(80);
		
		// Labels
		LinearLayout subMain = new LinearLayout(context);
		subMain.setOrientation(LinearLayout.HORIZONTAL);
		subMain.setPadding(6, 6, 6, 6);

		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(12);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		tv.setGravity(Gravity.LEFT);
		tv.setText(leftLabel);
		subMain.addView(tv, p);
		
		tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(12);
		p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		tv.setGravity(Gravity.RIGHT);
		tv.setText(rightLabel);
		subMain.addView(tv, p);

		// p, the last label's params, is reused for the label row and the checkbox.
		mainLayout.addView(subMain, p);

		//******** Speed Scale Checkbox
		speedCheckBox = new CheckBox(context);
		// onClick uses id 3 to recognise this checkbox.
		speedCheckBox.setId(3);
		speedCheckBox.setText(context.getString(R.string.setting_speed_scale));
		speedCheckBox.setChecked(speedScale);
		speedCheckBox.setOnClickListener(this);
		mainLayout.addView(speedCheckBox, p);

		return mainLayout;
	}

	/**
	 * commit() writes synchronously. Both keys are written only when the dialog is confirmed; a
	 * cancel reads them back.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		if (positiveResult)
		{
			SharedPreferences.Editor prefEditor = getPreferenceManager().getSharedPreferences().edit();

			// The part scale is stored as a string, which onSetInitialValue parses back with
			// parseInt.
			prefEditor.putString("Setting_Part_Scale", partScale+"");
			prefEditor.putBoolean("Setting_Speed_Scale", speedScale);

			prefEditor.commit();
		}
		else
		{
			// Reloads both fields from storage, discarding changes made in the dialog.
			onSetInitialValue(true, null);
		}
	}

	/**
	 * Only the bar with id 2 updates partScale.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		try
		{
			switch (seekBar.getId())
			{
				case 2:
					partScale = progress;
					break;
				default:
			}
		}
		catch (NullPointerException e) { }
	}

	/**
	 * Ignores both arguments and always reads the two fixed keys, which lets onDialogClosed reuse
	 * it to revert a cancel. A stored part scale that is not numeric makes parseInt throw.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        speedScale = sp.getBoolean("Setting_Speed_Scale", false);
        String sPart = sp.getString("Setting_Part_Scale", "0");
        partScale = Integer.parseInt(sPart);
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	/**
	 * The checkbox's state is copied into speedScale at once but written only when the dialog is
	 * confirmed.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case 3:
				speedScale = speedCheckBox.isChecked();
				break;
			default:
		}
	}
}
