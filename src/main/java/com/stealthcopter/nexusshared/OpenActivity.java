/*
 * Acts as a launcher shortcut that shows the app name in a toast and opens the system live
 * wallpaper chooser. When the chooser returns with this activity's request code, the activity
 * finishes, so nothing of it stays on the back stack.
 */
package com.stealthcopter.nexusshared;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.stealthcopter.nexusrevamped.R;

public class OpenActivity extends Activity {

    private int requestCode = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Compares with the field, not the parameter of the same name, to tell the chooser's
        // result apart from any other.
        if (requestCode == this.requestCode) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toast.makeText(this, this.getString(R.string.app_name_free), Toast.LENGTH_LONG).show();

        Intent intent = new Intent();

        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);

        startActivityForResult(intent, this.requestCode);
    }

}
