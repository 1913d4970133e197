// Stand-in for obfuscated outside code that NexusSettingsActivity calls at its start. Its callers
// reveal nothing of its purpose, so it takes the activity and returns.
package u12b.ueduec;

import android.app.Activity;

public final class bi {
    public static void b(Activity activity) {
    }
}
