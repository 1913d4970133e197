// Stand-in for obfuscated outside code that NexusSettingsActivity calls at its start. Its callers
// reveal nothing of its purpose, so it takes the activity and returns.
package u12bi.uefi;

import android.app.Activity;

public final class pk {
    public static void process(Activity activity) {
    }
}
