/*
 * Static pass-throughs to Context.checkSelfPermission and Activity.requestPermissions, both added
 * in API 23. The private constructor keeps the class from being instantiated.
 */
package compat;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime permission checks and requests, done by the framework's own Context and Activity calls.
 * A request's answer arrives in the activity's onRequestPermissionsResult with the request code
 * given here.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Returns at once; the answer comes later, never from this call.
        activity.requestPermissions(permissions, requestCode);
    }
}
