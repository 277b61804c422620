// Plain stand-in for the app's return-to-app ad helper (app-open ads are not rebuilt here): it shows no ad.
package helpers;

import android.app.Activity;

public class ResumeHelper {

    public static void handleResume(Activity activity) {
    }
}
