// Replacement for androidx.core's ContextCompat (not served by Maven Central): the one call the
// app makes, handed on to the platform's own permission check.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
