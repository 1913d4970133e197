/*
 * Shows a list of preset themes and four user save slots inside a ViewFlipper that two buttons
 * switch between, with a banner ad added above them. onCreate works out the icon size from the
 * screen, loads the preset arrays, installs the list adapter and builds the slot rows from the
 * "NexusRevampedSettings" preferences. Each slot row gets listeners that save to or load from that
 * slot's key. Loading decodes the stored string into preference writes, commits them and closes
 * the activity.
 */
package com.stealthcopter.nexusshared;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.c_2;
import com.stealthcopter.nexusrevamped.R;

public class PresetActivity extends ListActivity implements View.OnClickListener 
{
	public SharedPreferences prefs;
	private ViewFlipper viewFlipper; 
	
	String[] presetTitles;
	String[] presetValues;
	TypedArray presetImages;
	
	int iconSize;
	
	/**
	 * Slot n is stored under index n-1, so only the first four keys hold save slots here.
	 */
	public final static String [] preferenceKeys = {"Save_Slot_1", "Save_Slot_2", "Save_Slot_3", "Save_Slot_4", 
		"date_firstlaunch", "ProVersion", "launch_count", "Tracking", "FirstRun", "Settings_Unlock_Code", "Settings_Unlock_Email", "Setting_SpeedSingle"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		// Scales 128 by the longer screen side over 600 pixels, then caps it at 128. A 480x320
		// screen gives 480/600*128 = 102.4, truncated to 102, while 1280x800 gives 273 and is
		// capped.
		iconSize = (int)((Math.max(metrics.widthPixels, metrics.heightPixels)/600f) * 128);
		if(iconSize > 128)
			iconSize = 128;
		
		prefs  = this.getSharedPreferences("NexusRevampedSettings", MODE_PRIVATE);
		// Must come before setContentView, since Android rejects window features once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Resources res = getResources();
	    presetTitles = res.getStringArray(R.array.preset_titles);
	    presetValues = res.getStringArray(R.array.preset_values);
	    presetImages = res.obtainTypedArray(R.array.preset_images);
	    
		setContentView(R.layout.preference_preset);
		// The preset arrays are read above, so they are already filled when the adapter is created
		// with this activity.
		setListAdapter(new PresetListAdapter(this, this));
		
		// Create a adLayout view and an Ad
        LinearLayout lLay = (LinearLayout)findViewById(R.id.adLayout);
        
        AdView ad = new AdView(this);
		ad.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		ad.setAdSize(AdSize.a);
		ViewGroup.LayoutParams lParam=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		ad.setLayoutParams(lParam);
		c_2 adBuilder = new c_2();
		adBuilder.a(b_2.a);
		ad.a(adBuilder.a());
		lLay.addView(ad);

		// Find the view flipper
		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		
		Button standardButton = (Button)findViewById(R.id.standardButton);
		Button userButton = (Button)findViewById(R.id.userButton);
		
		standardButton.setOnClickListener(this);
		userButton.setOnClickListener(this);

		populateSaveSlots();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.standardButton:
				Log.e("com.stealthcopter.nexus-shared","View flipper 0");
				viewFlipper.setDisplayedChild(0); 
				break;
			case R.id.userButton:
				Log.e("com.stealthcopter.nexus-shared","View flipper 1");
				viewFlipper.setDisplayedChild(1); 
				break;
		}
		// Runs after every click, including the two handled buttons, because break only leaves the
		// switch.
		Log.e("com.stealthcopter.nexus-shared","View flipper ?");

	}
	
	final void populateSaveSlots() {
		
		LinearLayout saveLoadLayout = (LinearLayout)findViewById(R.id.saveLoadLayout);
		// Clearing first lets this method be called again without duplicating rows.
		saveLoadLayout.removeAllViews();
		
		final LayoutInflater inflater = LayoutInflater.from(this);
        for(int i=1;i<5;i++) {

            LinearLayout row = (LinearLayout)inflater.inflate(R.layout.row_save_slots, null);

            TextView nameTextView = (TextView) row.findViewById(R.id.name);
            nameTextView.setText("Slot " + i);

            // action 0 saves to the slot
            row.findViewById(R.id.saveThemeButton).setOnClickListener(new SaveSlotClickListener(this, i, 0));
            
            // check if slot is populated
            if(prefs.getString(preferenceKeys[i-1], "").equals(""))
            	row.findViewById(R.id.loadThemeButton).setVisibility(View.GONE);
            
            // action 1 loads from the slot
            row.findViewById(R.id.loadThemeButton).setOnClickListener(new SaveSlotClickListener(this, i, 1));
            
        	saveLoadLayout.addView(row);
        }
	}

	public final void loadTheme(String key) {
		Log.e("com.stealthcopter.nexus-shared",key);
		
		String savedValues;

		savedValues = prefs.getString(key, "");
		
		// The method carries on after this toast. An empty value splits into one empty entry that
		// matches no tag, so nothing is written, but the loaded toast still shows and the activity
		// finishes.
		if(savedValues.equals("")) {
			showToast("Nothing to load");
		}
		
		SharedPreferences.Editor editor = prefs.edit();

		// Entries are separated by "#" and each has the form "type:key:value". For example,
		// "B:Dark:true#S:Color:red" writes boolean Dark=true and string Color="red", and entries
		// tagged with anything other than B or S are skipped.
		String[] prefsArray= savedValues.split("#");
		
		String[] prefElements;
		
		for(String pref : prefsArray){
			prefElements = pref.split(":");
			
			if(prefElements[0].equals("B"))
				editor.putBoolean(prefElements[1], Boolean.parseBoolean(prefElements[2]) );
			else if ( prefElements[0].equals("S") )
				editor.putString(prefElements[1], prefElements[2] );
		}

		// All writes go through one editor, so this commit applies them together.
		editor.commit();
        showToast(getString(R.string.loaded_theme));
        finish();
	}
	
	public final void showToast(String text){
		Toast.makeText(PresetActivity.this, text, Toast.LENGTH_LONG).show();
	}
}
