// Replacement for androidx.core's ActivityCompat (not served by Maven Central): the one call the
// app makes, handed on to the platform's own permission request.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
