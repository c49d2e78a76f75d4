// Stand-in for Google Play services' availability check: here the stand-ins are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Always reports Play services as present (SUCCESS), whatever the device has; no error is ever
 * resolvable or shown.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int code) {
        return false;
    }

    public boolean showErrorDialogFragment(Activity activity, int code, int requestCode) {
        return false;
    }

    public String getErrorString(int code) {
        return code == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + code + ")";
    }
}
