/*
 * Presents the app's settings as numbered preference screens that all share this one activity.
 * showScreen clears the preference hierarchy and inflates the XML for one screen number, then
 * wires click and change listeners for that screen; onBackPressed maps each number back to its
 * parent screen. Every value lives in the SharedPreferences file named in onCreate, and several
 * entries are usable only while the ProVersion flag is true, which the unlock-code check on the
 * upgrade screen can set. Static helpers reset settings while keeping unlock, tracking and
 * save-slot values, and apply numbered presets on top of that reset. onCreate also counts launches
 * and can show the upgrade dialog, which onCreateDialog builds alongside the reset, changelog and
 * licence dialogs.
 */
package com.stealthcopter.nexusshared;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stealthcopter.nexusrevamped.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NexusRevampedSettings extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {

    /**
     * Chooses which link the upgrade screen's Paypal_Upgrade entry opens, and is sent to the
     * tracker in onCreate; with this initial value the market-details link for the current package
     * is used.
     */
    String marketName = "GooglePlay";
    /**
     * Static so that the static resetSettingsKeepUnlock can use it; it is assigned only in
     * onCreate, so those helpers depend on this activity having been created at least once in the
     * process.
     */
    static String packageName;
    /**
     * Number of the screen last passed to showScreen; onBackPressed reads it to decide whether to
     * leave the activity or go back to a parent screen.
     */
    private int currentScreen;
    /**
     * Root preference screen found by key in onCreate; showScreen empties it before each screen's
     * XML is inflated into the hierarchy.
     */
    private PreferenceScreen mainScreen;
    /**
     * Set twice: on the main screen to the Pref_Screen_Upgrade entry, and on screen 4 to
     * Settings_Unlock_Screen, whose dialog the verify handler dismisses after a successful unlock.
     */
    private Preference upgradePreference;
    /**
     * The four colour pickers are kept in fields so the particle-count change listener on screen 9
     * can enable or disable pickers 2 to 4 after the screen has been built.
     */
    PreferenceColorPicker particleColorPicker2;
    PreferenceColorPicker particleColorPicker3;
    PreferenceColorPicker particleColorPicker4;
    private PreferenceColorPicker particleColorPicker1;
    // Tracking
    private com.google.android.apps.analytics.i tracker;
    /**
     * Layout found in onCreate after setContentView; it is not read again in this class.
     */
    public LinearLayout settingsLayout;

    /**
     * Looks up the versionName of the package that owns the given class; returns null when the
     * package manager reports NameNotFoundException, which callers then place straight into
     * strings.
     */
    public static String getVersionName(Context context, Class cls) {
        try {
            ComponentName comp = new ComponentName(context, cls);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    comp.getPackageName(), 0);
            return pinfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes as lowercase hex, 32 characters
     * for the 16 digest bytes; returns an empty string if the MD5 algorithm is unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative Java byte into 0 to 255, so for example byte
                // -1 becomes "ff" rather than a sign-extended value.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values so every byte gives exactly two characters; byte 0x0A
                // gives "a" from toHexString and is stored as "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a raw resource one byte at a time into memory and converts the bytes to a String with
     * the platform default charset; the dialogs feed the result to a WebView as HTML.
     */
    private String readRawResource(int resId) {
        String result = "";
        InputStream inputStream = getResources().openRawResource(resId);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the method returns the initial empty string, so the WebView shows
            // nothing rather than partial text.
            return result;
        }

        result = byteArrayOutputStream.toString();
        return result;
    }

    /**
     * Reads the ProVersion flag from this activity's preference file, defaulting to false when the
     * key has never been written.
     */
    private boolean isProVersion() {
        SharedPreferences sharedPreferences = getPreferenceManager()
                .getSharedPreferences();
        return sharedPreferences.getBoolean("ProVersion", false);
    }

    /**
     * Wipes every key in the preference file while carrying over the unlock email and code,
     * Tracking, ProVersion, FirstRun and the four save slots. The values are read first, the file
     * is cleared and committed, then they are written back, so every other setting falls back to
     * its XML or code default.
     */
    static public void resetSettingsKeepUnlock(SharedPreferences prefs) {
        String email = prefs.getString("Settings_Unlock_Email", "");
        String code = prefs.getString("Settings_Unlock_Code", "");

        Boolean tracking = prefs.getBoolean("Tracking", true);
        // When ProVersion has never been stored, the preserved value is true only if this is
        // running under the pro package; so a pro install keeps pro status through a reset even
        // before the flag was saved.
        Boolean proVersion = prefs.getBoolean("ProVersion",
                packageName.equals("com.stealthcopter.nexusrevampedpro"));
        Boolean firstRun = prefs.getBoolean("FirstRun", true);

        String saveSlot1 = prefs.getString("Save_Slot_1", "");
        String saveSlot2 = prefs.getString("Save_Slot_2", "");
        String saveSlot3 = prefs.getString("Save_Slot_3", "");
        String saveSlot4 = prefs.getString("Save_Slot_4", "");

        // The clear must be committed before the new editor is opened, otherwise the preserved
        // puts would sit in the same edit as the clear.
        prefs.edit().clear().commit();

        SharedPreferences.Editor etz = prefs.edit();
        etz.putString("Save_Slot_1", saveSlot1);
        etz.putString("Save_Slot_2", saveSlot2);
        etz.putString("Save_Slot_3", saveSlot3);
        etz.putString("Save_Slot_4", saveSlot4);

        etz.putString("Settings_Unlock_Email", email).commit();
        etz.putString("Settings_Unlock_Code", code).commit();

        etz.putBoolean("Tracking", tracking).commit();
        etz.putBoolean("ProVersion", proVersion).commit();
        etz.putBoolean("FirstRun", firstRun).commit();
        etz.commit();
    }

    /**
     * Resets settings first and then overwrites background and foreground choices for the given
     * preset index. The index is the position chosen in the presets list, so the entry order in
     * presetsPreferenceEntries must match these cases; for example choosing the fourth entry gives
     * index 3, background "5" and foreground "1". Any index outside 0 to 5 leaves only the reset
     * applied.
     */
    static public void applyPreset(SharedPreferences preferences, int preset) {
        resetSettingsKeepUnlock(preferences);

        switch (preset) {
            case 0:
                preferences.edit().putString("Setting_BG", "0").commit();
                preferences.edit().putString("Setting_FG", "0").commit();
                break;

            case 1:
                preferences.edit().putString("Setting_BG", "0").commit();
                preferences.edit().putString("Setting_FG", "8").commit();
                break;

            case 2:
                preferences.edit().putString("Setting_BG", "0").commit();
                preferences.edit().putString("Setting_FG", "0").commit();
                // Preset 2 differs from preset 0 only by also scaling particles to "80".
                preferences.edit().putString("Setting_Part_Scale", "80").commit();
                break;

            case 3:
                preferences.edit().putString("Setting_BG", "5").commit();
                preferences.edit().putString("Setting_FG", "1").commit();
                break;

            case 4:
                preferences.edit().putString("Setting_BG", "5").commit();
                preferences.edit().putString("Setting_FG", "2").commit();
                break;

            case 5:
                preferences.edit().putString("Setting_BG", "5").commit();
                preferences.edit().putString("Setting_FG", "3").commit();
                break;

            default:
                break;
        }

    }

    /**
     * Opens the URL with whichever app handles ACTION_VIEW for it; if none is installed a toast is
     * shown instead of letting ActivityNotFoundException end the activity.
     */
    public final void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            showToast("No suitable application found");
        }
    }

    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends a page name to the tracker only when the Tracking preference is currently true and a
     * tracker was set up in onCreate; the tracker stays null when tracking was off at creation.
     */
    public final void trackPage(String page) {
        SharedPreferences sharedPreferences = getPreferenceManager()
                .getSharedPreferences();
        if (sharedPreferences.getBoolean("Tracking", true) && tracker != null)
            tracker.a(page);
    }

    /**
     * Rebuilds the displayed settings for one screen number: 0 main, 1 background, 2 foreground, 3
     * about, 4 upgrade, 5 physics, 6 performance, 7 reaction, 8 advanced, 9 custom particle
     * colours, 10 battery, 11 touch. Because the hierarchy is emptied first, findPreference
     * afterwards only sees keys from the newly inflated XML, so each case must look up its entries
     * after addPreferencesFromResource. Any other number leaves the screen empty.
     */
    public final void showScreen(int screen) {
        // Set Preference screen to show
        mainScreen.removeAll();
        // Recorded before the switch so onBackPressed knows the parent even for screens whose case
        // does nothing more than inflate XML.
        currentScreen = screen;

        // Configure screens
        switch (screen) {
            case 0: // Main
                addPreferencesFromResource(R.xml.settings);
                getPreferenceManager().getSharedPreferences();
                upgradePreference = findPreference("Pref_Screen_Upgrade");
                if (upgradePreference != null) {
                    isProVersion();
                    findPreference("About");
                }

                Preference foregroundPreference = findPreference("Pref_Screen_Foreground");
                Preference applyPresetPreference = findPreference("Setting_Preset");
                Preference resetPreference = findPreference("Settings_Reset");
                Preference upgradeScreenPreference = findPreference("Pref_Screen_Upgrade");
                Preference backgroundPreference = findPreference("Pref_Screen_Background");
                Preference physicsPreference = findPreference("Pref_Screen_Physics");
                Preference reactionPreference = findPreference("Pref_Screen_Reaction");
                Preference performancePreference = findPreference("Pref_Screen_Performance");
                Preference advancedPreference = findPreference("Pref_Screen_Advanced");
                Preference aboutPreference = findPreference("About_Dev");
                Preference marketUpgradePreference = findPreference("Market_Upgrade");

                // Make marketUpgrade button go to google play
                marketUpgradePreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            // Returning false from every click listener here tells the preference
                            // framework the click was not consumed, so any default behaviour of
                            // the preference still runs after the handler.
                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                openUrl("market://details?id==" + packageName);
                                return false;
                            }
                        });

                // Presets are pro-only: free users get a toast, pro users get a list dialog whose
                // chosen index goes to applyPreset, after which the main screen is rebuilt so the
                // UI reflects the rewritten values.
                applyPresetPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                if (isProVersion()) {
                                    final CharSequence[] items = getResources()
                                            .getTextArray(
                                                    R.array.presetsPreferenceEntries);

                                    Builder materialDialog = new Builder(
                                            NexusRevampedSettings.this);

                                    materialDialog.setTitle(getResources()
                                            .getString(R.string.setting_preset));
                                    materialDialog
                                            .setItems(
                                                    items,
                                                    new android.content.DialogInterface.OnClickListener() {

                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            applyPreset(
                                                                    getPreferenceManager()
                                                                            .getSharedPreferences(),
                                                                    which);
                                                            // Rebuilding the screen is needed because
                                                            // applyPreset writes straight to SharedPreferences
                                                            // and the preference objects already on screen would
                                                            // otherwise show stale values.
                                                            showScreen(0);
                                                        }
                                                    });
                                    materialDialog.show();
                                } else {
                                    showToast((String) getResources()
                                            .getText(R.string.feature_pro));
                                }
                                return false;
                            }
                        });

                // Make reset button reset settings
                resetPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                // Shows managed dialog 2, the reset confirmation built in
                                // onCreateDialog.
                                showDialog(2);
                                return false;
                            }
                        });

                // Make foreground button go to sub screen
                foregroundPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                setTitle(R.string.setting_fg_base);
                                // Each sub-screen button sets the title and calls showScreen with
                                // that screen's number; onBackPressed returns these screens to the
                                // main screen through its default branch.
                                showScreen(2);
                                return false;
                            }
                        });

                // Make background button go to sub screen
                backgroundPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                setTitle(R.string.setting_bg_base);
                                showScreen(1);
                                return false;
                            }
                        });

                // Make physics button go to sub screen
                physicsPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                setTitle(R.string.setting_phys_base);
                                showScreen(5);
                                return false;
                            }
                        });

                // Make reaction button go to sub screen
                reactionPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                setTitle(R.string.title_reactions);
                                showScreen(7);
                                return false;
                            }
                        });

                // Make performance button go to sub screen
                performancePreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                setTitle(R.string.setting_header_performance);
                                showScreen(6);
                                return false;
                            }
                        });

                // Make advanced button go to sub screen
                advancedPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                setTitle(R.string.setting_header_advanced);
                                showScreen(8);
                                return false;
                            }
                        });

                // Make upgrade button go to sub screen
                if (upgradeScreenPreference != null) {
                    upgradeScreenPreference
                            .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(Preference arg0) {
                                    setTitle(R.string.settings_upgrade);
                                    showScreen(4);
                                    return false;
                                }
                            });
                }

                // Make about button go to sub screen
                aboutPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                setTitle(R.string.title_about);
                                showScreen(3);
                                return false;
                            }
                        });

                // Remove the upgrade entry from the about category
                Preference buyPref = findPreference("Pref_Screen_Upgrade");
                // Looked up again after the listeners are attached and removed from the About
                // category, so the upgrade entry does not appear on the main screen; this cast
                // requires About to be a PreferenceCategory in the settings XML.
                PreferenceCategory cat = (PreferenceCategory) findPreference(
                        "About");
                cat.removePreference(buyPref);
                break;

            // Background screen: the custom-image entry is disabled and prefixed with the pro-only
            // text for free users, and choosing a flat colour switches the background setting back
            // to "0".
            case 1: // Background
                setTitle(R.string.themes_background);
                addPreferencesFromResource(R.xml.background);

                // Custom background preference
                Preference customBGPreference = findPreference("Settings_CustomBG");
                customBGPreference.setEnabled(isProVersion());
                if (!isProVersion()) {
                    customBGPreference.setSummary("" + getString(R.string.proOnly)
                            + customBGPreference.getSummary());
                }
                customBGPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                if (isProVersion()) {
                                    // Opens a chooser for any image; the result returns through
                                    // onActivityResult with request code 1, which stores the
                                    // picked file path and sets the background to "-1".
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                    startActivityForResult(
                                            Intent.createChooser(intent, "Select Picture"),
                                            1);
                                } else {
                                    showToast((String) getResources().getText(
                                            R.string.feature_pro));
                                }
                                return false;
                            }
                        });

                Preference flatColorPref = findPreference("Setting_BG_Color");
                flatColorPref
                        .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                            // Returning true lets the picked colour be saved as usual, while
                            // Setting_BG is forced to "0" so the flat colour takes over from a
                            // custom image that onActivityResult would have marked with "-1".
                            @Override
                            public boolean onPreferenceChange(
                                    Preference preference,
                                    Object newValue) {
                                // change image to automatic
                                getPreferenceManager()
                                        .getSharedPreferences()
                                        .edit()
                                        .putString("Setting_BG",
                                                "0")
                                        .commit();
                                return true;
                            }

                        });

                break;

            case 2: // Foreground
                setTitle(R.string.themes_particles);
                // Foreground screen: the custom-colours entry leads to screen 9 only for pro
                // users, and the saturate-all entry rewrites foreground and particle count.
                addPreferencesFromResource(R.xml.particles);

                // Custom particle preference
                Preference particlePreference = findPreference("CustomPartCols");
                particlePreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                if (isProVersion()) {
                                    setTitle(R.string.setting_fg_custom);
                                    showScreen(9);
                                } else {
                                    showToast((String) getResources().getText(
                                            R.string.feature_pro));
                                }
                                return false;
                            }
                        });
                // Disabling the entry already blocks clicks for free users; the isProVersion check
                // in the listener only matters if the flag changes while this screen is shown.
                particlePreference.setEnabled(isProVersion());
                if (!isProVersion()) {
                    particlePreference.setSummary("" + getString(R.string.proOnly)
                            + particlePreference.getSummary());
                }

                // Saturate All particles preference
                Preference setSaturatePreference = findPreference("Setting_Saturation_All");
                setSaturatePreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                // Sets foreground to "1" and the custom particle count back to
                                // "4"; screen 9 reads that count to decide how many colour pickers
                                // are enabled.
                                getPreferenceManager().getSharedPreferences()
                                        .edit()
                                        .putString("Setting_FG", "1")
                                        .commit();

                                // reset number of particles
                                getPreferenceManager().getSharedPreferences()
                                        .edit()
                                        .putString("Setting_Custom_Particles_No", "4")
                                        .commit();

                                return true;
                            }
                        });

                break;

            case 3: // About
                setTitle(R.string.title_about);
                addPreferencesFromResource(R.xml.about);

                Preference versionPreference = findPreference("VERSION");
                // Title reads "Version <versionName> Pro" or "... Free", using the same ProVersion
                // default as resetSettingsKeepUnlock, so an unstored flag counts as pro only under
                // the pro package.
                versionPreference
                        .setTitle("Version "
                                + getVersionName(NexusRevampedSettings.this,
                                        NexusRevampedSettings.class)
                                + (getPreferenceManager()
                                        .getSharedPreferences()
                                        .getBoolean("ProVersion",
                                                packageName
                                                        .equals("com.stealthcopter.nexusrevampedpro"))
                                        ? " Pro" : " Free"));
                versionPreference.setSummary(getString(R.string.changelog_click));
                versionPreference
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference arg0) {
                                // Dialog 4 shows the changelog HTML from the raw resource in a
                                // WebView.
                                showDialog(4);
                                return false;
                            }
                        });

                findPreference("LICENCE")
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                showDialog(5);
                                return false;
                            }
                        });

                findPreference("EMAIL")
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                            public boolean onPreferenceClick(Preference preference) {
                                // Builds a send intent with the support address and the package
                                // name as subject; the message body is left for the user to write.
                                Intent emailIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[] {
                                            "developer@mail.example"
                                        });
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        packageName);

                                emailIntent.setType("plain/text");

                                startActivity(emailIntent);
                                return false;
                            }
                        });

                findPreference("FACEBOOK")
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                openUrl("http://www.facebook.com/example");
                                return false;
                            }
                        });

                findPreference("TWITTER")
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                openUrl("http://twitter.com/#!/example");
                                return false;
                            }
                        });

                findPreference("WEBSITE")
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                openUrl("http://website.example/");
                                return false;
                            }
                        });

                findPreference("FEEDBACK")
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                openUrl("http://feedback.example/feedback");
                                return false;
                            }
                        });

                break;

            case 4: // Upgrade
                setTitle(R.string.settings_upgrade);
                addPreferencesFromResource(R.xml.upgrade);
                upgradePreference = findPreference("Settings_Unlock_Screen");

                // Opens a store or download page chosen by marketName; for a marketName not listed
                // here the click does nothing.
                findPreference("Paypal_Upgrade")
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                if (marketName.equals("ArmAndroid")) {
                                    openUrl("http://www.armandroid.ir/download/23/nexus-revamped");
                                } else if (marketName.equals("GooglePlay")) {
                                    openUrl("market://details?id=" + packageName);
                                } else if (marketName.equals("AboutDownloads")) {
                                    openUrl("http://www.aboutdownloads.nl/actual-downloads/Android/Wallpaper-downloads/nexus-revamped_free");
                                }
                                return false;
                            }
                        });

                // Requests a lost unlock code by email. A fresh timestamp is saved as "timeStamp"
                // and sent in the email with the stored unlock email, because the verify step
                // hashes exactly that saved timestamp; pressing this again overwrites it, so a
                // code issued for an earlier request will no longer match.
                findPreference("Settings_forgot")
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                Intent emailIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[] {
                                            "developer@mail.example"
                                        });
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        packageName + " - Lost Unlock Code");
                                Editor editor = getPreferenceManager()
                                        .getSharedPreferences().edit();
                                // Milliseconds since the epoch, stored as a decimal string so the
                                // verify handler can concatenate it without reformatting.
                                Long value = System.currentTimeMillis();
                                editor.putString("timeStamp", value.toString());
                                editor.commit();
                                emailIntent
                                        .putExtra(
                                                android.content.Intent.EXTRA_TEXT,
                                                "Can you please send me my unlock code for "
                                                        + packageName
                                                        + "\nMy email on record is : "
                                                        +
                                                        getPreferenceManager()
                                                                .getSharedPreferences()
                                                                .getString("Settings_Unlock_Email",
                                                                        "")
                                                        + "\nTime Submitted : " + value);

                                emailIntent.setType("plain/text");

                                startActivity(emailIntent);
                                return false;
                            }
                        });

                // Verifies an unlock code entirely on the device: the expected code is md5(salt +
                // stored email + stored timeStamp) and is compared with the text typed into the
                // Settings_Unlock_Code dialog.
                Preference unlock = findPreference("Settings_verify");
                unlock.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {

                        SharedPreferences sharedPreferences = getPreferenceManager()
                                .getSharedPreferences();
                        // Empty when the forgot-code request has never been made, in which case
                        // the hash is taken over salt and email alone.
                        String time = sharedPreferences.getString("timeStamp", "");
                        String salt = "UNLOCK_SALT_PLACEHOLDER";
                        String email = sharedPreferences.getString("Settings_Unlock_Email",
                                "");
                        // Reads the typed text from the preference's dialog view, not from saved
                        // preferences, so the value is checked even before that dialog's own value
                        // is stored.
                        EditText code = (EditText) ((DialogPreference) findPreference("Settings_Unlock_Code"))
                                .getDialog().findViewById(R.id.editText);

                        String md5 = md5(salt + email + time);
                        // Input is trimmed but the comparison is case-sensitive, so only lowercase
                        // hex, as produced by md5, can match.
                        boolean match = md5.equals(code.getText().toString().trim());
                        if (match) {
                            // If the email and code match for this unlocker
                            SharedPreferences.Editor prefs = getPreferenceManager()
                                    .getSharedPreferences().edit();
                            // Only the flag is set here; the pro-only entries already built stay
                            // disabled until screens are rebuilt, which is why the toast asks for
                            // a restart.
                            prefs.putBoolean("ProVersion", true);
                            prefs.commit();

                            // upgradePreference was reassigned to Settings_Unlock_Screen in this
                            // case, so that key must be a nested PreferenceScreen for this cast
                            // and its getDialog to work.
                            Dialog d = ((PreferenceScreen) upgradePreference).getDialog();
                            d.dismiss();

                            showToast("Pro version unlocked. Please restart the application.");
                        } else {
                            showToast("No match, please check your code");
                        }

                        return false;
                    }
                });

                break;

            case 5: // Physics
                setTitle(R.string.title_physics_opt);
                addPreferencesFromResource(R.xml.physics);

                // Disable rotation swipe setting if not pro version
                Preference rotation = findPreference("Setting_Rotation");
                // Rotation swipe is pro-only; free users see it disabled with the pro-only text
                // prefixed to its summary.
                rotation.setEnabled(isProVersion());
                if (!isProVersion()) {
                    rotation.setSummary("" + getString(R.string.proOnly)
                            + rotation.getSummary());
                }

                // Changing speed also adjusts particle scale: for example a new value of "4"
                // stores scale "60", "3" stores "70", "2" stores "80", and "1" or lower leaves
                // scale untouched. The new value comes as a String, so the entry values must be
                // integer strings.
                Preference speed = findPreference("Setting_Speed");
                speed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object newValue) {
                        Editor edit = getPreferenceManager().getSharedPreferences()
                                .edit();
                        if (Integer.valueOf((String) newValue) > 3) {
                            edit.putString("Setting_Part_Scale", "60");
                        } else if (Integer.valueOf((String) newValue) > 2) {
                            edit.putString("Setting_Part_Scale", "70");
                        } else if (Integer.valueOf((String) newValue) > 1) {
                            edit.putString("Setting_Part_Scale", "80");
                        }
                        edit.commit();
                        // Returning true lets the new speed itself be saved after the scale edit.
                        return true;
                    }
                });

                break;

            case 6: // Performance
                setTitle(R.string.title_performance);
                addPreferencesFromResource(R.xml.performance);
                break;

            case 7: // Reaction
                setTitle(R.string.title_reactions);
                addPreferencesFromResource(R.xml.reaction);

                // Battery feel prefs
                Preference batterypref = findPreference("Screen_Battery");
                // Battery reaction settings are pro-only; unlike other pro entries, the summary is
                // replaced by the pro-only text rather than prefixed.
                batterypref.setEnabled(isProVersion());
                if (!isProVersion()) {
                    batterypref.setSummary("" + getString(R.string.proOnly));
                }
                batterypref
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                // Screens 10 and 11 are children of this reaction screen, and
                                // onBackPressed sends both back to 7.
                                if (isProVersion()) {
                                    setTitle(R.string.battery);
                                    showScreen(10);
                                } else {
                                    showToast((String) getResources().getText(
                                            R.string.feature_pro));
                                }
                                return false;
                            }
                        });

                // Touch feel prefs
                Preference touchpref = findPreference("Screen_Touch");
                touchpref
                        .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                setTitle(R.string.setting_touch);
                                showScreen(11);
                                return false;
                            }
                        });

                break;

            case 8: // Advanced
                setTitle(R.string.title_advanced);
                addPreferencesFromResource(R.xml.advanced);

                break;

            case 9:// Custom particle colors
                setTitle(R.string.setting_fg_custom);
                addPreferencesFromResource(R.xml.particles_custom);

                // Set visible/enabled of secondary colours depending on
                // current, value
                particleColorPicker1 = (PreferenceColorPicker) findPreference(
                        "Setting_Particle1Color");
                // These listeners accept every change unmodified; they exist so each picker is
                // held in a field for the count listener below.
                particleColorPicker1
                        .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(
                                    Preference preference,
                                    Object newValue) {

                                return true;
                            }
                        });

                particleColorPicker2 = (PreferenceColorPicker) findPreference(
                        "Setting_Particle2Color");
                particleColorPicker2
                        .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(
                                    Preference preference,
                                    Object newValue) {

                                return true;
                            }
                        });

                particleColorPicker3 = (PreferenceColorPicker) findPreference(
                        "Setting_Particle3Color");
                particleColorPicker3
                        .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(
                                    Preference preference,
                                    Object newValue) {

                                return true;
                            }
                        });

                particleColorPicker4 = (PreferenceColorPicker) findPreference(
                        "Setting_Particle4Color");
                particleColorPicker4
                        .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(
                                    Preference preference,
                                    Object newValue) {

                                return true;
                            }
                        });

                // Enable colour pickers according to the number of particles
                Preference numberPreference = findPreference("Setting_Custom_Particles_No");
                // Enables colour pickers to match a newly chosen particle count. The listener must
                // use newValue because the preference is stored only after it returns true; for
                // example "2" enables picker 2 and disables 3 and 4, while "1" disables all three.
                // Picker 1 is never touched.
                numberPreference
                        .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                            @Override
                            public boolean onPreferenceChange(
                                    Preference preference,
                                    Object newValue) {
                                if (Integer.valueOf((String) newValue) > 1) {
                                    particleColorPicker2.setEnabled(true);
                                } else {
                                    particleColorPicker2.setEnabled(false);
                                }

                                if (Integer.valueOf((String) newValue) > 2) {
                                    particleColorPicker3.setEnabled(true);
                                    particleColorPicker4.setEnabled(true);
                                } else {
                                    particleColorPicker3.setEnabled(false);
                                    particleColorPicker4.setEnabled(false);
                                }
                                return true;
                            }
                        });

                // Applies the same enable rules to the stored count when the screen opens; with no
                // stored count the default "4" enables every picker.
                int particles = Integer.valueOf(getPreferenceManager().getSharedPreferences()
                        .getString("Setting_Custom_Particles_No", "4"));

                if (particles > 1) {
                    particleColorPicker2.setEnabled(true);
                } else {
                    particleColorPicker2.setEnabled(false);
                }

                if (particles > 2) {
                    particleColorPicker3.setEnabled(true);
                    particleColorPicker4.setEnabled(true);
                } else {
                    particleColorPicker3.setEnabled(false);
                    particleColorPicker4.setEnabled(false);
                }
                break;

            case 10:// Battery feel
                setTitle(R.string.battery);
                addPreferencesFromResource(R.xml.reaction_batt);
                break;

            case 11:// Touch feel
                setTitle(R.string.setting_touch);
                addPreferencesFromResource(R.xml.reaction_touch);

                break;

            default:
                break;
        }
    }

    /**
     * Handles the image picked from the custom background entry: on success the background is
     * marked as custom with "-1" and the file path of the picked image is looked up through
     * MediaStore and stored under Setting_Background_URI. Cancelled picks and other request codes
     * change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri selectedImageUri = data.getData();

                    // switch background to the custom image
                    getPreferenceManager()
                            .getSharedPreferences()
                            .edit()
                            .putString("Setting_BG", "-1")
                            .commit();

                    SharedPreferences.Editor ed = getPreferenceManager()
                            .getSharedPreferences().edit();

                    // Only the DATA column is requested, since that column holds the file path
                    // stored below.
                    String[] projection = {
                        MediaStore.Images.Media.DATA
                    };

                    Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
                            null);
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // Assumes the query returns at least one row; the path is taken from that
                    // first row.
                    cursor.moveToFirst();
                    String selectedImagePath = cursor.getString(column_index);

                    // store the file path in the shared prefs
                    ed.putString("Setting_Background_URI", selectedImagePath).commit();

                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the main screen leaves the activity; the custom-colours screen returns to
        // foreground (2), battery and touch screens return to reaction (7), and every other screen
        // returns to the main screen with its title restored.
        switch (currentScreen) {
            case 0:
                super.onBackPressed();
                break;
            // Sub-screens return to their parent screen, not the start
            case 9:
                showScreen(2);
                break;
            case 10:
                showScreen(7);
                break;
            case 11:
                showScreen(7);
                break;
            default:
                setTitle(R.string.setting_title);
                showScreen(0);
                break;
        }
    }

    /**
     * Sets up the preference file, root screen, tracker and launch statistics, then shows the main
     * screen. The preference file name must be set before any XML is inflated so values are read
     * from and written to that file, and the settings XML is inflated before the root screen is
     * looked up by key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentScreen = 0;

        getPreferenceManager().setSharedPreferencesName("NexusRevampedSettings");
        addPreferencesFromResource(R.xml.settings);
        setContentView(R.layout.preferences_layout);
        settingsLayout = (LinearLayout) findViewById(R.id.settingslayout);

        // detect free or pro
        ComponentName comp = new ComponentName(NexusRevampedSettings.this,
                NexusRevampedSettings.class);
        // Package name of this component decides free versus pro defaults here and in the static
        // helpers.
        packageName = comp.getPackageName();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                NexusRevampedSettings.this);

        // Google analytics tracker SETUP
        String req;
        // The tracker account id differs between the pro package and any other package name.
        if (packageName.equals("com.stealthcopter.nexusrevampedpro")) {
            req = "UA-XXXXXXXX-4";
        } else {
            req = "UA-XXXXXXXX-3";
        }
        boolean Tracking = getPreferenceManager().getSharedPreferences().getBoolean("Tracking", true);
        // The tracker is created only when Tracking is true at creation; later calls guard on
        // tracker being non-null.
        if (Tracking) {
            tracker = com.google.android.apps.analytics.i.a();

            tracker.a(req, NexusRevampedSettings.this);

            trackPage("/Settings");
            tracker.a(1, "Market", marketName);
            tracker.a(2, "Version", getVersionName(NexusRevampedSettings.this,
                    NexusRevampedSettings.class));
            tracker.a(3, "Phone",
                    android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            tracker.a(4, "Android Version", "" + android.os.Build.VERSION.SDK_INT);
        }

        // Get preferences
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                this);
        mainScreen = (PreferenceScreen) findPreference("NexusRevampedSettings");

        // Setup preferences
        SharedPreferences mPrefs = getPreferenceManager().getSharedPreferences();
        // Builds the main screen, which empties and re-inflates the settings XML added above.
        showScreen(0);
        isProVersion();

        // Increment launch counter
        SharedPreferences.Editor editor = mPrefs.edit();
        // Counts launches of this activity; the first launch stores 1 because the default is 0.
        long launch_count = mPrefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = mPrefs.getLong("date_firstlaunch", 0);
        // Zero means no first-launch time has been saved, so the current time is recorded once and
        // kept on later launches.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least 7 launches and 3 days before opening
        if (!getPreferenceManager().getSharedPreferences().getBoolean(
                "dontshowupgradeagain", false)) {
            // The upgrade dialog appears once both the launch count is at least 7 and 72 hours
            // (259,200,000 ms) have passed since first launch, unless the user ticked the
            // do-not-show box; for example the 7th launch four days after the first shows it, the
            // 10th launch on day two does not.
            if (launch_count >= 7)
                if (System.currentTimeMillis() >= date_firstLaunch + (72 * 60 * 60 * 1000)) {
                    showDialog(6);
                    trackPage("/Extras/Dialog_Upgrade");
                }
        }

        // The counter and first-launch date are committed on every launch, whether or not the
        // dialog was shown.
        editor.commit();

    }

    /**
     * Builds dialogs for showDialog: 2 reset confirmation, 4 changelog, 5 licence, 6 upgrade; any
     * other id yields null. Managed dialogs are created once per id and reused, so text chosen
     * here, such as the pro or free upgrade message, is fixed at first display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Reset dialog
            case 2:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.reset)
                        .setMessage(R.string.reset_settings)
                        .setNegativeButton(R.string.no,
                                new OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        trackPage("/Settings/Reset/No");
                                    }
                                })
                        .setPositiveButton(R.string.yes,
                                new OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Confirming the reset keeps unlock and tracking data,
                                        // then restarts this activity with its original intent so
                                        // every screen is rebuilt from the reset values.
                                        trackPage("/Settings/Reset/Yes");
                                        resetSettingsKeepUnlock(getPreferenceManager()
                                                .getSharedPreferences());

                                        Intent intent = getIntent();
                                        finish();
                                        startActivity(intent);
                                    }
                                }).create();

                break;

            // Changelog dialog
            case 4:
                // Changelog and licence dialogs share the about layout with its close button
                // hidden, so they are dismissed with back or an outside touch.
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_about);
                dialog.setTitle(R.string.changelog);

                Button but = (Button) dialog.findViewById(R.id.closeButton);
                but.setVisibility(View.GONE);

                WebView wv = (WebView) dialog.findViewById(R.id.aboutView);
                // Transparent background lets the dialog's own background show through the HTML.
                wv.setBackgroundColor(0x00000000);
                wv.loadData(readRawResource(R.raw.changelog), "text/html", "utf-8");
                break;

            // Licence dialog
            case 5:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_about);
                dialog.setTitle(R.string.licence_summary);

                Button but2 = (Button) dialog.findViewById(R.id.closeButton);
                but2.setVisibility(View.GONE);

                WebView wv2 = (WebView) dialog.findViewById(R.id.aboutView);
                wv2.setBackgroundColor(0x00000000);
                wv2.loadData(readRawResource(R.raw.licence), "text/html", "utf-8");
                break;

            // Upgrade dialog
            case 6:
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_upgrade);
                dialog.setTitle(R.string.settings_upgrade);
                // Final copy so the button listeners below can dismiss this dialog.
                final Dialog upgradeDialog = dialog;

                TextView upgradeText = (TextView) dialog.findViewById(R.id.upgradeView);
                if (!isProVersion()) {
                    upgradeText.setText(R.string.dialog_upgrade);
                } else {
                    upgradeText.setText(R.string.dialog_upgrade_pro);
                }

                CheckBox dontshowCheckBox = (CheckBox) dialog
                        .findViewById(R.id.dontshowCheckBox);
                dontshowCheckBox
                        .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                            public void onCheckedChanged(CompoundButton buttonView,
                                    boolean isChecked) {

                                boolean Tracking = getPreferenceManager()
                                        .getSharedPreferences().getBoolean("Tracking", true);

                                // The checkbox writes dontshowupgradeagain straight away, which
                                // onCreate checks before showing this dialog again; unticking
                                // clears the flag.
                                if (isChecked) {
                                    getPreferenceManager()
                                            .getSharedPreferences()
                                            .edit()
                                            .putBoolean("dontshowupgradeagain",
                                                    true).commit();
                                    if (Tracking)
                                        trackPage("/Dialog023005A/Checked");
                                } else {
                                    getPreferenceManager()
                                            .getSharedPreferences()
                                            .edit()
                                            .putBoolean("dontshowupgradeagain",
                                                    false).commit();
                                    if (Tracking)
                                        trackPage("/Dialog023005A/Unchecked");
                                }
                            }
                        });

                // The upgrade button is hidden for pro users, and its listener also checks the
                // flag so a pro user never reaches the store link.
                Button upgradeButton = (Button) dialog.findViewById(R.id.upgradeButton);

                // Remove upgrade button from dialog if pro
                if (isProVersion()) {
                    upgradeButton.setVisibility(View.GONE);
                }

                upgradeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (!isProVersion()) {
                            openUrl("market://details?id=com.stealthcopter.nexusrevampedpro");
                        }

                        // Dismiss dialog
                        upgradeDialog.dismiss();

                    }
                });

                Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Dismiss dialog
                        upgradeDialog.dismiss();
                    }
                });

                Button rateButton = (Button) dialog.findViewById(R.id.rateButton);
                // Rate opens the store listing of the package matching the user's version, free or
                // pro, then closes the dialog.
                rateButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!isProVersion()) {
                            openUrl("market://details?id=com.stealthcopter.nexusrevamped");
                        } else {
                            openUrl("market://details?id=com.stealthcopter.nexusrevampedpro");
                        }
                        // Dismiss dialog
                        upgradeDialog.dismiss();
                    }
                });

                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Tracker cleanup runs only when tracking is still on and a tracker was created; the
     * preference listener is removed before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        boolean Tracking = getPreferenceManager().getSharedPreferences().getBoolean("Tracking", true);
        if (Tracking && tracker != null) {
            tracker.b();
            tracker.c();
        }

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Unregisters the preference listener when the activity leaves the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        isProVersion();
    }
}
